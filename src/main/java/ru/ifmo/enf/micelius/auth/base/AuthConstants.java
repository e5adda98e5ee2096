/*
 * Enum whose constants each carry a lowercase string used as request parameter names or JSON keys.
 */
package ru.ifmo.enf.micelius.auth.base;

public enum AuthConstants {
    USER_LOGIN("user_login"),
    USER_INFO ("user_info" ),
    USER_NAME ("user_name" ),
    USER_PASS ("user_pass" ),
    USER_ID   ("user_id"   ),
    ADD_USER  ("add_user"  ),
    AUTH_USER   ("auth_user"   ),
    LOGOUT_USER ("logout_user" );

    private final String value;

    AuthConstants(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returning the stored string lets concatenation emit user_id rather than USER_ID.
        return value;
    }
}
