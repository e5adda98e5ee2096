/*
 * Logs a user out by replacing the auth cookie with the value "null" and sending an HTML header
 * that refreshes at once to the auth target. No body is written.
 */
package ru.ifmo.enf.micelius.server;

import java.io.IOException;

import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.server.header.HeaderElement;

public class LogOutHandler implements RequestHandler {


    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        response.getHeader().addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE, HeaderElement.Value.TEXT_HTML));

        Cookie cookie = new Cookie(AuthInterface.COOKIE_NAME,"null");
        // Path "/" makes the replacement cover the whole site.
        cookie.setAttribute(Cookie.CookieAttributes.PATH, "/");
        response.addCookie(cookie);


        response.getHeader().addHeaderElement(new HeaderElement(HeaderElement.Type.REFRESH, "0" + " ;" + AuthUserConsts.REFRESH_TO_AUTH.toString()));
        response.sendHeader();
    }
}
