package ru.ifmo.enf.micelius.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * The HttpRequestParser creates a new request from the input stream corrected
 * one.
 *
 */
public interface HttpRequestParser {

    /**
     * Creates a new request of specified input stream from the stream.
     *
     * @param stream specified stream.
     * @param remoteAddr Remote IP address
     * @return the request of specified input stream from the stream.
     * @throws IOException if there are some difficulties with the input stream.
     */
    public HttpRequest parseRequest(InputStream stream, String remoteAddr) throws IOException;

}
