/*
 * Authentication contract: login and registration receive the response so an implementation can
 * write to it, and getUser reads the user back from a later request; COOKIE_NAME names the cookie
 * LogOutUser overwrites.
 */
package ru.ifmo.enf.micelius.auth.base;

import ru.ifmo.enf.micelius.auth.InnerUser;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;

public interface AuthInterface {
    String COOKIE_NAME = "micelius-auth";

    /** Do an authentication
     * */
    InnerUser doAuth(String login, String password, HttpResponse response);

    /** Do an registration
     * */
    InnerUser addUser(String login, String name, String password, HttpResponse response);

    /** Get User by HttpRequest
     * */
    InnerUser getUser(HttpRequest request);
}
