package ru.ifmo.enf.micelius.server;

import java.io.IOException;

/**
 * The RequestHandler consider requests and result as response.
 *
 */
public interface RequestHandler {

    /**
     * Handle the request and write response. In the process of continuing work
     * through the stream response, and as it ends we call close() method.
     *
     * @param request considered request.
     * @param response writing response
     * @throws IOException
     */
    public void handle(HttpRequest request, HttpResponse response) throws IOException;
}
