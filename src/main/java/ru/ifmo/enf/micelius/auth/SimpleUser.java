/*
 * Carries a user's id, login and name without the password fields, and writes them in InnerUser's
 * key::value format minus its last two pairs.
 */
package ru.ifmo.enf.micelius.auth;

import ru.ifmo.enf.micelius.auth.base.User;

public class SimpleUser implements User {

    private final long id;
    private String login;
    private String name;

    public static final String USER_ID = "USER_ID";
    public static final String USER_LOGIN = "USER_LOGIN";
    public static final String USER_NAME = "USER_NAME";
    public static final String VALUE_SEPARATOR = "::";
    public static final String DATA_SEPARATOR = ",,";

    public SimpleUser(long id, String login, String name) {
        this.id = id;
        this.login = login;
        this.name = name;
    }

    /**
     * A null user yields id -1 and null login and name rather than an exception.
     */
    public SimpleUser(User user) {
        if (user != null) {
            this.id = user.getId();
            this.login = user.getLogin();
            this.name = user.getName();

        } else {
            this.id = -1;
            this.login = null;
            this.name = null;
        }
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The output lacks both password keys, so LocalFileStorageUI's loadUser returns null for it;
     * it is not a storable record.
     */
    public String toString(){
        StringBuilder result = new StringBuilder();

        // Example: id 7, login bob, name Bob gives USER_ID::7,,USER_LOGIN::bob,,USER_NAME::Bob.
        result.append(USER_ID).append(VALUE_SEPARATOR).append(id).append(DATA_SEPARATOR);
        result.append(USER_LOGIN).append(VALUE_SEPARATOR).append(login).append(DATA_SEPARATOR);
        result.append(USER_NAME).append(VALUE_SEPARATOR).append(name);

        return result.toString();
    }
}
