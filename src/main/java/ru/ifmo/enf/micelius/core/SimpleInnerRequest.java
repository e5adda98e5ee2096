/*
 * Adapter that forwards each InnerRequest query to the wrapped HttpRequest and adds a user fixed
 * at construction. Nothing is cached, so every call reads the underlying request.
 */
package ru.ifmo.enf.micelius.core;

import java.util.Map;

import ru.ifmo.enf.micelius.auth.base.User;
import ru.ifmo.enf.micelius.server.HttpRequest;

public class SimpleInnerRequest implements InnerRequest {
    private final HttpRequest httpRequest;
    /**
     * Supplied by the caller, such as DefaultBoletSupport, and may be null when no user was given.
     */
    private final User user;

    public SimpleInnerRequest(HttpRequest httpRequest, User user) {
        this.httpRequest = httpRequest;
        this.user = user;
    }

    @Override
    public String getRemoteAddress() {
        return httpRequest.getRemoteAddr();
    }

    @Override
    public String getRequestURL() {
        return httpRequest.getRequestURL();
    }

    @Override
    public String getPath() {
        return httpRequest.getPath();
    }

    @Override
    public String getQueryString() {
        return httpRequest.getQueryString();
    }

    @Override
    public String getParameter(String name) {
        return httpRequest.getParameter(name);
    }

    @Override
    public int getIntParameter(String name, int def) {
        // The result for a missing or non-integer value is decided by HttpRequest, not here.
        return httpRequest.getIntParameter(name, def);
    }

    @Override
    public Map<String, String> getAllParameters() {
        return httpRequest.getAllParameters();
    }

    @Override
    public User getUser() {
        return user;
    }
}
