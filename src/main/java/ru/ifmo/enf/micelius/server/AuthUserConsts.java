/*
 * Maps each constant to a fixed string that toString returns, so callers use these as request
 * parameter keys, action names and a descriptor path.
 */
package ru.ifmo.enf.micelius.server;

public enum AuthUserConsts {

    lOG_OUT_USER("log_out"),
    AUTH_USER("auth_user"),
    ADD_USER("add_user"),
    USER_LOGIN("user_login"),
    USER_NAME("user_name"),
    USER_PASS("user_pass"),
    REFRESH_TO_AUTH("/auth/auth.xml");

    private final String value;

    AuthUserConsts(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
