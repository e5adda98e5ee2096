/*
 * Read-only view of a user: numeric id, login and name.
 */
package ru.ifmo.enf.micelius.auth.base;

public interface User {
    long getId();
    String getLogin();
    String getName();
}
