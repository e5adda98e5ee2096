package ru.ifmo.enf.micelius.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Parses one GET or POST request: the request line, headers up to the first blank line, then a
 * body sized by Content-Length.
 */
public class HttpRequestParserImpl implements HttpRequestParser {

    private static final Logger log = Logger.getLogger(HttpRequestParserImpl.class);

    @Override
    public HttpRequest parseRequest(InputStream stream, String remoteAddr) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, STREAM_CHARSET));

        String str = null;

        String requestLine = null;
        String queryString = null;
        String path = null;
        String url = null;
        HttpRequestType type = null;

        Map<String, String> parameters = new HashMap<>();
        Map<String, String> headers = new HashMap<>();

        // Parse head
        while ((str = reader.readLine()) != null && str.length() > 0) {
            // Parsing input line
            if (requestLine == null) {
                // The first line is the request line. Any other method leaves both type and path
                // null.
                requestLine = str;

                // Define request type
                if (requestLine.startsWith("GET")) {
                    type = HttpRequestType.GET;
                    Matcher getMatcher = REQUEST_PATTERN_GET.matcher(requestLine);
                    if (getMatcher.matches()) {
                        path = getMatcher.group(1);
                    }
                } else if (requestLine.startsWith("POST")) {
                    type = HttpRequestType.POST;
                    Matcher postMatcher = REQUEST_PATTERN_POST.matcher(requestLine);
                    if (postMatcher.matches()) {
                        path = postMatcher.group(1);
                    }
                }

                if (path != null) {
                    // Parsing request
                    if (url == null) {
                        // url keeps the full target including the query, as it came; path loses
                        // the query below.
                        url = path;
                    }

                    if (path.contains("?")) {
                        // Only the text between the first and second '?' becomes the query. For
                        // example, '/a?x=1?y' gives the query 'x=1'.
                        String[] paths = path.split("\\?");
                        path = paths[0];
                        // Query string, as it came; its parameters are decoded one by one
                        if (paths.length > 1) {
                            queryString = paths[1];

                            Map<String, String> requestParams = getQueryMap(paths[1]);

                            parameters.putAll(requestParams);
                        }
                    }
                    // The path and the header values arrive decoded. For example, '/a%20b'
                    // becomes '/a b'.
                    path = decode(path);
                }

            } else {
                // GET Headers
                Matcher headersMatcher = HEADER_PATTERN.matcher(decode(str));

                if (headersMatcher.matches()) {
                    // Names and values are trimmed, and a repeated header keeps its last value.
                    headers.put(headersMatcher.group(1).trim(), headersMatcher.group(2).trim());
                }
            }
        }

        // GET cookies
        List<Cookie> cookies = parseCookies(headers.get("Cookie"));

        // Checked after the loop, so a stream that ends before any line gives an IOException.
        if (requestLine == null) {
            throw new IOException("Empty stream");
        }

        // Read the request body: form parameters or user encoded in json
        try {
            // A body is read only when Content-Type is present. A missing Content-Length then
            // makes parseInt(null) throw NumberFormatException, and the body is skipped.
            if (headers.get("Content-Type") != null) {
                int length = Integer.parseInt(headers.get("Content-Length"));
                if (length < 0) {
                    throw new NumberFormatException("Negative Content-Length: " + length);
                }
                String body = readBody(reader, length);
                // A short body is only logged and is still parsed.
                if (body.length() != length) {
                    log.error("Content-Length != reader.read(buf,0,length)");
                }

                String decodedBody = decode(body);

                if (headers.get("Content-Type").contains("application/x-www-form-urlencoded")) {
                    // Body parameters overwrite query parameters that have the same name.
                    parameters.putAll(getQueryMap(body));
                } else {
                    // The content type must equal 'user_in_json', ignoring case. The decoded body
                    // is stored under that same parameter name.
                    if (headers.get("Content-Type").equalsIgnoreCase("user_in_json")) {
                        parameters.put("user_in_json", decodedBody);
                    }
                }

            }
        } catch (NullPointerException e) {
            // No usable body with this request
        } catch (NumberFormatException e) {
            // incorrect length
        }

        return new HttpRequestImpl(stream, remoteAddr, type, url, path, queryString, parameters, headers, cookies);
    }

    /**
     * Reads at most length chars. It stops early at end of stream or when no more input is ready,
     * so a body still in transit can come back short. Length is counted in chars after UTF-8
     * decoding, while Content-Length counts bytes.
     */
    private static String readBody(BufferedReader reader, int length) throws IOException {
        StringBuilder body = new StringBuilder();
        // The buffer is capped at 8192 chars so a large declared length is not allocated at once.
        // A length of 0 reads nothing.
        char[] chunk = new char[Math.min(length, 8192)];
        int total = 0;
        while (total < length) {
            int read = reader.read(chunk, 0, Math.min(chunk.length, length - total));
            if (read <= 0) {
                break;
            }
            body.append(chunk, 0, read);
            total += read;
            if (!reader.ready()) {
                break;
            }
        }
        return body.toString();
    }

    /**
     * 'a=1&b' gives {a=1, b=null}. 'a=1=2' splits into three parts and maps a to null. A later
     * duplicate key overwrites an earlier one. Keys and values are decoded after the split, so
     * 'a=1%262' maps a to '1&2'.
     */
    private Map<String, String> getQueryMap(String query) {
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<>();
        for (String param : params) {
            try {
                String[] keyAndValue = param.split("=");
                if (keyAndValue.length == 2) {
                    map.put(decode(keyAndValue[0]), decode(keyAndValue[1]));
                } else {
                    map.put(decode(keyAndValue[0]), null);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                log.error("Query map is incorrect! " + query);
            }
        }
        return map;
    }

    /**
     * URL-decodes text. Text that is not valid percent-encoding, such as '100%', is kept as it
     * came.
     */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, STREAM_CHARSET);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * 'a=1; b=2' gives cookies a and b. A pair without '=' is skipped. A missing Cookie header
     * gives an empty list.
     */
    private List<Cookie> parseCookies(String cookiesLine) {
        List<Cookie> cookies = new ArrayList<>();

        try {
            String[] cookieParams = cookiesLine.split(";");
            for (String couple : cookieParams) {
                String[] cookie = couple.split("=");

                if (cookie.length < 2) {
                    continue;
                }

                cookies.add(new Cookie(cookie[0].trim(), cookie[1].trim()));
            }

        } catch (NullPointerException e) {
            // No cookie header
        } catch (IndexOutOfBoundsException e) {
            // Cookie is broken. Do nothing
        }

        return cookies;
    }

    private static final Charset STREAM_CHARSET = Charset.forName("utf-8");
    /**
     * The method must be followed by one space and a path starting with '/'.
     */
    private static final Pattern REQUEST_PATTERN_GET = Pattern.compile("^GET (/.*) HTTP/1.[01]$");
    private static final Pattern REQUEST_PATTERN_POST = Pattern.compile("^POST (/.*) HTTP/1.[01]$");
    /**
     * The name is everything before the first colon and may not contain spaces. For example,
     * 'Host: x:80' gives Host with the value 'x:80'.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("([^\\: ]+)\\:(.*)");
}
