package ru.ifmo.enf.micelius.core;

import java.util.Map;

import ru.ifmo.enf.micelius.auth.base.User;

public interface InnerRequest {
    /** Get remote address
     * */
    String getRemoteAddress();

    /** Get request url
     * */
    String getRequestURL();

    /** Get path
     * */
    String getPath();

    /** Get query string
     * */
    String getQueryString();

    /** Get parameter by name
     *
     * @param name name of parameter
     *
     * @return parameter
     * */
    String getParameter(String name);

    /** Get int parameter by name
     *
     * @param name name of the parameter that must be int
     * @param def default value
     *
     * @return parameter or default value
     * */
    int getIntParameter(String name, int def);

    /**Get all parameters
     * */
    Map<String, String> getAllParameters();

    /** Get User
     * */
    User getUser();
}
