/*
 * Returns only the current user's id as a one-field JSON object, resolving the user from the
 * request through the AuthInterface.
 */
package ru.ifmo.enf.micelius.auth.handler;

import java.io.IOException;

import ru.ifmo.enf.micelius.auth.AuthHandler;
import ru.ifmo.enf.micelius.auth.SimpleUser;
import ru.ifmo.enf.micelius.auth.base.AuthConstants;
import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.auth.base.User;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;
import ru.ifmo.enf.micelius.server.header.HeaderElement;

public class GetUserId extends AuthHandler {
    public GetUserId(AuthInterface ai) {
        super(ai);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        User user = authInterface.getUser(request);

        response.getHeader().addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE,
                HeaderElement.Value.APPLICATION_JSON));
        response.sendHeader();

        // The JSON is built by hand: USER_ID prints as user_id through toString, so an id of 42
        // yields {"user_id":42}.
        String jsonUser = "{\"" + AuthConstants.USER_ID + "\":" + new SimpleUser(user).getId() + "}";
        response.write(jsonUser.getBytes());
    }
}
