package ru.ifmo.enf.micelius.server.header;

/**
 * The HttpHeader is the head of an http response: the status line and its elements.
 *
 */
public interface HttpHeader {

    /**
     * Adds an element, written after the ones added before it.
     *
     * @param element header element.
     */
    public void addHeaderElement(HeaderElement element);

    /**
     * Returns the head as it is sent: the status line, the elements and the blank line.
     *
     * @return the head of the response.
     */
    public String toHttpHeaderString();
}
