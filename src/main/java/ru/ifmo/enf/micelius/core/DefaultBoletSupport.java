/*
 * Default adapter: requests carry a user parsed from a JSON parameter, and responses are backed by
 * SimpleInnerResponse.
 */
package ru.ifmo.enf.micelius.core;

import com.google.gson.Gson;

import ru.ifmo.enf.micelius.auth.SimpleUser;
import ru.ifmo.enf.micelius.auth.base.User;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;

public class DefaultBoletSupport implements BoletSupport {
    @Override
    public InnerRequest createRequest(HttpRequest request) {
        // Gson returns null for a null or empty user_in_json value, so the request then carries no
        // user.
        User user = new Gson().fromJson(request.getParameter("user_in_json"), SimpleUser.class);
        return new SimpleInnerRequest(request, user);
    }

    @Override
    public InnerResponse createResponse(HttpResponse response) {
        return new SimpleInnerResponse(response);
    }
}
