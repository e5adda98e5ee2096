/*
 * Resolves the current user from the request through the AuthInterface and writes it back, wrapped
 * in SimpleUser, as a JSON body after a JSON content-type header.
 */
package ru.ifmo.enf.micelius.auth.handler;

import com.google.gson.Gson;

import java.io.IOException;

import ru.ifmo.enf.micelius.auth.AuthHandler;
import ru.ifmo.enf.micelius.auth.InnerUser;
import ru.ifmo.enf.micelius.auth.SimpleUser;
import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;
import ru.ifmo.enf.micelius.server.header.HeaderElement;

public class GetUserInfo extends AuthHandler {
    public GetUserInfo(AuthInterface ai) {
        super(ai);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        InnerUser user = authInterface.getUser(request);

        response.getHeader().addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE,
                HeaderElement.Value.APPLICATION_JSON));
        // The header, with its content type, is sent before the body is written.
        response.sendHeader();
        response.write(new Gson().toJson(new SimpleUser(user)).getBytes());
    }
}
