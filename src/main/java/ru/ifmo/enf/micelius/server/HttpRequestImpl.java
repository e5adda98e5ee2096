package ru.ifmo.enf.micelius.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The NullPointerException doesn't control, because exception can only accept
 * from parseRequest method, in addition, parseRequest throws the request. Thus,
 * there is no NPE.
 *
 */
public class HttpRequestImpl implements HttpRequest {

    /**
     * The input stream related with the request.
     */
    private final InputStream stream;

    private final String remoteAddr;

    private final HttpRequestType type;

    /**
     * The url of request.
     */
    private final String url;

    /**
     * The path of file.
     */
    private final String path;

    private final String queryString;

    /**
     * Request parameters.
     */
    private final Map<String, String> parameters;

    /**
     * Request header
     */
    private final Map<String, String> headers;

    /**
     * Request cookies
     */
    private final List<Cookie> cookies;

    /**
     * User number identifier.
     */
    private long userId;

    /**
     * Creates new request, specified all components of request.
     *
     * @param stream the input stream related with the request.
     * @param url the url of request.
     * @param path the path of file.
     * @param queryString query string.
     *
     */
    public HttpRequestImpl(InputStream stream, String remoteAddr, HttpRequestType type, String url, String path,
            String queryString, Map<String, String> parameters, Map<String, String> headers, List<Cookie> cookies) {
        this.stream = stream;
        this.remoteAddr = remoteAddr;
        this.type = type;
        this.url = url;
        this.path = path;
        this.queryString = queryString;
        this.parameters = parameters;
        this.headers = headers;
        this.cookies = cookies;
    }

    /**
     * The parser reads the head and body through a buffered reader on this same stream, so data it
     * already consumed cannot be read here again.
     */
    public InputStream getStream() {
        return stream;
    }

    @Override
    public String getRemoteAddr() {
        return remoteAddr;
    }

    @Override
    public HttpRequestType getType() {
        return type;
    }

    @Override
    public String getRequestURL() {
        return url;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getParameter(String name) {
        // Null when the parameter is absent or was sent without a '=' value.
        return (parameters != null && parameters.containsKey(name)) ? parameters.get(name) : null;
    }

    @Override
    public int getIntParameter(String name, int defaultValue) {
        try {
            // A missing parameter reaches parseInt as null. Like '12a' or '99999999999', it ends
            // in defaultValue.
            return Integer.parseInt(getParameter(name));
        } catch (NumberFormatException ex) {
            return defaultValue;
        } catch (NullPointerException ex) {
            return defaultValue;
        }
    }

    @Override
    public Map<String, String> getAllParameters() {
        // Read-only view, so handlers cannot change the parsed parameters.
        return parameters == null ? Collections.emptyMap() : Collections.unmodifiableMap(parameters);
    }

    @Override
    public String getHeader(String headerType) {
        return (headers != null && headers.containsKey(headerType)) ? headers.get(headerType) : null;
    }

    @Override
    public Cookie getCookie(String name) {
        // Returns the first cookie with this name and ignores later duplicates.
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) {
                return cookie;
            }
        }

        return null;
    }

    @Override
    public List<Cookie> getCookies() {
        return cookies == null ? Collections.emptyList() : Collections.unmodifiableList(cookies);
    }

    /**
     * Sets the user id of this request.
     *
     * @param id user id.
     */
    public void setUserId(long id) {
        // The constructor does not set this value, so it stays 0 until this is called.
        this.userId = id;
    }

    /**
     * Returns user id.
     *
     * @return user id.
     */
    public long getUserId() {
        return this.userId;
    }

    @Override
    public void close() {
        try {
            // Close failures are swallowed so that closing the response still runs afterwards.
            stream.close();
        } catch (IOException ex) {
        }
    }
}
