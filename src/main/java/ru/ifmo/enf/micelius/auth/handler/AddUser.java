/*
 * Handles registration: it reads the login, name and password parameters and asks the
 * AuthInterface to create the user, passing the response so the implementation can add to it. It
 * then writes the new user, wrapped in SimpleUser, as JSON, or answers 417 with no body when a
 * parameter is missing.
 */
package ru.ifmo.enf.micelius.auth.handler;

import com.google.gson.Gson;

import java.io.IOException;

import ru.ifmo.enf.micelius.auth.AuthHandler;
import ru.ifmo.enf.micelius.auth.SimpleUser;
import ru.ifmo.enf.micelius.auth.base.AuthConstants;
import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;
import ru.ifmo.enf.micelius.server.header.HeaderElement;
import ru.ifmo.enf.micelius.server.header.MultiHeader;

public class AddUser extends AuthHandler {
    public AddUser(AuthInterface ai) {
        super(ai);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        String login = request.getParameter(AuthConstants.USER_LOGIN.toString());
        String name = request.getParameter(AuthConstants.USER_NAME.toString());
        String pass = request.getParameter(AuthConstants.USER_PASS.toString());

        // All three parameters are required; an empty string still passes this check.
        if(login != null && name != null && pass != null){
            SimpleUser user = new SimpleUser(authInterface.addUser(login, name, pass, response));

            // The content type is added before sendHeader, and the body is written only after it,
            // so the header precedes the body.
            response.getHeader().addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE,
                    HeaderElement.Value.APPLICATION_JSON));
            response.sendHeader();
            response.write(new Gson().toJson(user).getBytes());
        } else {
            // Replacing the whole header sets status 417; no body follows.
            response.setHeader(new MultiHeader(417, "Expectation Failed"));
            response.sendHeader();
        }
    }
}
