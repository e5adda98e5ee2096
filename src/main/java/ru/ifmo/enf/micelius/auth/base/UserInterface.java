package ru.ifmo.enf.micelius.auth.base;

import ru.ifmo.enf.micelius.auth.InnerUser;

public interface UserInterface {
    /** Add new user
     * */
    InnerUser addUser(String login, String name, String passHash, String passAdd) throws UIException;

    /** Update user
     * */
    boolean updateUser(InnerUser user);

    /** Get user by login
     * */
    InnerUser getUser(String login);
}
