/*
 * Collects header elements in the order they are added and renders the whole response head on
 * demand: the status line, one line per element, then an empty line.
 */
package ru.ifmo.enf.micelius.server.header;

import java.util.ArrayList;
import java.util.List;

/**
 * The MultiHeader holds a status code with its reason and any number of elements.
 *
 */
public class MultiHeader implements HttpHeader {

    private static final String CRLF = "\r\n";

    private final int code;
    private final String reason;
    private final List<HeaderElement> elements = new ArrayList<>();

    public MultiHeader(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    @Override
    public void addHeaderElement(HeaderElement element) {
        elements.add(element);
    }

    @Override
    public String toHttpHeaderString() {
        StringBuilder result = new StringBuilder();
        // For code 404 and reason "Not Found" the first line reads "HTTP/1.1 404 Not Found"
        // followed by CRLF.
        result.append("HTTP/1.1 ").append(code).append(' ').append(reason).append(CRLF);
        for (HeaderElement element : elements) {
            result.append(element).append(CRLF);
        }
        // This extra CRLF makes the blank line that ends the head; a client reads everything after
        // it as the body.
        return result.append(CRLF).toString();
    }
}
