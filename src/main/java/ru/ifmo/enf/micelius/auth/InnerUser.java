/*
 * Holds a stored user together with the password hash and the extra value mixed into that hash. It
 * writes them as one line of key::value pairs joined by ",,", which LocalFileStorageUI parses back
 * field by field.
 */
package ru.ifmo.enf.micelius.auth;

import ru.ifmo.enf.micelius.auth.base.User;

public class InnerUser implements User {

    private final long id;
    private String login;
    private String name;
    private String passHash;
    private String passAdd;

    /**
     * Keys and separators are public so the file reader parses with the same strings this writer
     * uses; changing one makes records already on disk fail to parse.
     */
    public static final String USER_ID = "USER_ID";
    public static final String USER_LOGIN = "USER_LOGIN";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_PASS_HASH = "USER_PASS_HASH";
    public static final String USER_PASS_ADD = "USER_PASS_ADD";
    public static final String VALUE_SEPARATOR = "::";
    public static final String DATA_SEPARATOR = ",,";

    public InnerUser(long id, String login, String name, String passHash, String passAdd) {
        this.id = id;
        this.login = login;
        this.name = name;
        this.passHash = passHash;
        this.passAdd = passAdd;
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

    public String getPassHash() {
        return passHash;
    }

    public String getPassAdd() {
        return passAdd;
    }

    /**
     * Example: id 7, login bob, name Bob, hash h, add s gives
     * USER_ID::7,,USER_LOGIN::bob,,USER_NAME::Bob,,USER_PASS_HASH::h,,USER_PASS_ADD::s, with no
     * separator after the last pair.
     */
    public String toString(){
        StringBuilder result = new StringBuilder();

        result.append(USER_ID).append(VALUE_SEPARATOR).append(id).append(DATA_SEPARATOR);
        result.append(USER_LOGIN).append(VALUE_SEPARATOR).append(login).append(DATA_SEPARATOR);
        result.append(USER_NAME).append(VALUE_SEPARATOR).append(name).append(DATA_SEPARATOR);
        result.append(USER_PASS_HASH).append(VALUE_SEPARATOR).append(passHash).append(DATA_SEPARATOR);
        result.append(USER_PASS_ADD).append(VALUE_SEPARATOR).append(passAdd);

        return result.toString();
    }
}
