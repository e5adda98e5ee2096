/*
 * Turns one header line into text: an element keeps a name and a value and prints them as "name:
 * value". The nested Type and Value enums hold fixed spellings of common names and values and give
 * them out through toString, which the second and third constructors read.
 */
package ru.ifmo.enf.micelius.server.header;

/**
 * One line of an http header: a name and its value.
 *
 */
public class HeaderElement {

    public static enum Type {
        REFRESH("Refresh"),
        CONTENT_TYPE("Content-Type");

        private final String text;

        Type(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public static enum Value {
        TEXT_HTML("text/html"),
        APPLICATION_JSON("application/json");

        private final String text;

        Value(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final String name;
    private final String value;

    public HeaderElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public HeaderElement(Type type, String value) {
        this(type.toString(), value);
    }

    public HeaderElement(Type type, Value value) {
        this(type.toString(), value.toString());
    }

    @Override
    public String toString() {
        // No line end is added here; MultiHeader appends CRLF after each element. For example,
        // CONTENT_TYPE with APPLICATION_JSON prints "Content-Type: application/json".
        return name + ": " + value;
    }
}
