/*
 * Satisfies UserInterface without any storage: addUser and getUser return null, and checkUserExist
 * and updateUser return false, whatever the input.
 */
package ru.ifmo.enf.micelius.auth;

import ru.ifmo.enf.micelius.auth.base.UserInterface;

public class MongoDBUI implements UserInterface {

    public MongoDBUI() {
    }

    @Override
    public InnerUser addUser(String login, String name, String passHash, String passAdd) {

        return null;
    }

    public boolean checkUserExist(String login) {

        return false;
    }

    @Override
    public boolean updateUser(InnerUser user) {

        return false;
    }

    @Override
    public InnerUser getUser(String login) {

        return null;
    }

}
