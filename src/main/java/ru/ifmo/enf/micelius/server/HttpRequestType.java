package ru.ifmo.enf.micelius.server;

/**
 * The HttpRequestType enum determines different types of request for server.
 *
 */
public enum HttpRequestType {

    /**
     * Only these methods are recognised by the parser; any other request line leaves the type
     * null.
     */
    GET,
    POST
}
