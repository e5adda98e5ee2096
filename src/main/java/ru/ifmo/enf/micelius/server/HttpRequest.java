package ru.ifmo.enf.micelius.server;

import java.util.List;
import java.util.Map;

/**
 * The HttpRequest declared request that from the browser.
 *
 */
public interface HttpRequest {

    /**
     * Client IP address as passed to the parser.
     */
    public String getRemoteAddr();

    /**
     * With HttpRequestParserImpl this is null for any method other than GET or POST.
     */
    public HttpRequestType getType();

    /**
     * Returns the url of request.
     *
     * @return the url of request.
     */
    public String getRequestURL();

    /**
     * Returns the path of file.
     *
     * @return the path of file.
     */
    public String getPath();

    /**
     * Raw text after the first '?' of the request target, or null when there is none.
     */
    public String getQueryString();

    /**
     * Returns parameter with specified name.
     *
     * @param name specified name.
     * @return parameter with specified name.
     */
    public String getParameter(String name);

    /**
     * Returns parameter with specified name and return default value if does not
     * exist.
     *
     * @param name specified name.
     * @param defaultValue default value.
     * @return parameter with specified name.
     */
    public int getIntParameter(String name, int defaultValue);

    /**
     * Returns unmodifiable map which contains all parameters.
     *
     * @return unmodifiable map which contains all parameters.
     */
    public Map<String, String> getAllParameters();

    public String getHeader(String headerType);

    public Cookie getCookie(String name);

    public List<Cookie> getCookies();

    /**
     * Closes the input stream the request was parsed from.
     */
    public void close();
}
