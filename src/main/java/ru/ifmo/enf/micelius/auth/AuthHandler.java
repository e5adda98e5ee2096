/*
 * Routes authentication requests by path to one of five command handlers. Each handler is built
 * fresh for every request around the shared AuthInterface, then given the same request and
 * response; the log-out handler is the one built without it.
 */
package ru.ifmo.enf.micelius.auth;

import java.io.IOException;

import ru.ifmo.enf.micelius.auth.base.AuthConstants;
import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.auth.handler.AddUser;
import ru.ifmo.enf.micelius.auth.handler.AuthUser;
import ru.ifmo.enf.micelius.auth.handler.GetUserId;
import ru.ifmo.enf.micelius.auth.handler.GetUserInfo;
import ru.ifmo.enf.micelius.auth.handler.LogOutUser;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;
import ru.ifmo.enf.micelius.server.RequestHandler;

public class AuthHandler implements RequestHandler {

    /**
     * Passed on to every command handler except the log-out one.
     */
    protected final AuthInterface authInterface;

    public AuthHandler(AuthInterface authInterface) {
        this.authInterface = authInterface;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {

        //get command
        String command = request.getPath().replace("/","");

        //create real handler
        RequestHandler handler;
        // The command is the path with every slash removed, not only the leading one, so "/x/y/"
        // and "/xy" both yield "xy" before these comparisons.
        if (command.equals(AuthConstants.ADD_USER.toString())) {
            handler = new AddUser(authInterface);
        } else if (command.equals(AuthConstants.AUTH_USER.toString())) {
            handler = new AuthUser(authInterface);
        } else if (command.equals(AuthConstants.USER_ID.toString())) {
            handler = new GetUserId(authInterface);
        } else if (command.equals(AuthConstants.USER_INFO.toString())) {
            handler = new GetUserInfo(authInterface);
        } else if (command.equals(AuthConstants.LOGOUT_USER.toString())) {
            handler = new LogOutUser();
        } else {
            // An unknown command returns without writing anything to the response.
            return;
        }
        
        //call real handler
        handler.handle(request, response);
    }
}
