/*
 * Unchecked exception tagged with a Type so callers can tell an internal failure from a duplicate;
 * the message is optional.
 */
package ru.ifmo.enf.micelius.auth.base;

public class UIException extends RuntimeException {
    private final Type type;

    public UIException(Type type) {
        super();

        this.type = type;
    }

    public UIException(String message, Type type) {
        super(message);

        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        INNER_ERROR,
        ALREADY_EXISTS
    }
}
