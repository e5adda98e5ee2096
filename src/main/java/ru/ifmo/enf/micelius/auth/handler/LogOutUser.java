/*
 * Ends a session by sending the auth cookie with the value "null" on path / and a 204 No Content
 * status; unlike the other auth handlers it needs no AuthInterface.
 */
package ru.ifmo.enf.micelius.auth.handler;

import java.io.IOException;

import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.server.Cookie;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;
import ru.ifmo.enf.micelius.server.RequestHandler;
import ru.ifmo.enf.micelius.server.header.MultiHeader;

public class LogOutUser implements RequestHandler {
    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        Cookie cookie = new Cookie(AuthInterface.COOKIE_NAME, "null");
        // Path / scopes the replacement cookie to every path on the host.
        cookie.setAttribute(Cookie.CookieAttributes.PATH, "/");

        response.addCookie(cookie);
        response.setHeader(new MultiHeader(204, "No Content"));
        response.sendHeader();
    }
}
