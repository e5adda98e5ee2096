/*
 * Factory that adapts server-level HTTP request and response objects into the InnerRequest and
 * InnerResponse passed to Bolets.
 */
package ru.ifmo.enf.micelius.core;

import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;

public interface BoletSupport {
    /** Create InnerRequest
     * */
    InnerRequest createRequest(HttpRequest request);

    /** Create InnerResponse
     * */
    InnerResponse createResponse(HttpResponse response);
}
