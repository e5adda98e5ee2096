package ru.ifmo.enf.micelius.server;

import com.google.gson.Gson;

import java.io.IOException;

import ru.ifmo.enf.micelius.auth.SimpleUser;
import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.server.header.HeaderElement;
import ru.ifmo.enf.micelius.server.header.MultiHeader;

/**
 * Authenticates with the login and password parameters through AuthInterface and writes the
 * resulting SimpleUser as JSON under a text/html content type; if either parameter is missing,
 * only a 417 header is written.
 */
class AuthUserHandler implements RequestHandler {

    private final AuthInterface authInterface;

    AuthUserHandler(AuthInterface authInterface) {
        this.authInterface = authInterface;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {


        String login = request.getParameter(AuthUserConsts.USER_LOGIN.toString());
        String pass = request.getParameter(AuthUserConsts.USER_PASS.toString());

        if (login != null && pass != null) {

            // The response is handed to doAuth as well, and its result is wrapped in SimpleUser
            // before serialization.
            SimpleUser user = new SimpleUser(authInterface.doAuth(login, pass, response));

            response.getHeader().
                    addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE,
                            HeaderElement.Value.TEXT_HTML));
            response.sendHeader();

            response.write(new Gson().toJson(user).getBytes());
        } else {
            response.write(new MultiHeader(417, "Expectation Failed")
                    .toHttpHeaderString().getBytes());
        }
    }
}
