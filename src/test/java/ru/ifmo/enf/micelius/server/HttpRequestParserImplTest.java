/*
 * Tests HttpRequestParserImpl by feeding it raw request text through parse. It covers the request
 * line, headers, query and url-encoded form parameters, a user_in_json body, cookies and an empty
 * stream. The tests show that percent escapes are decoded inside values, that a lone percent sign
 * is kept as it is, and that a form value replaces a query value of the same name.
 */
package ru.ifmo.enf.micelius.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpRequestParserImplTest {

    /**
     * Builds a new parser for each call, passing the UTF-8 bytes of the text and a fixed client
     * address.
     */
    static HttpRequest parse(String text) throws IOException {
        return new HttpRequestParserImpl().parseRequest(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "127.0.0.1");
    }

    @Test
    void queryAndFormParametersWithTheFormWinning() throws IOException {
        // Content-Length 11 is exactly the length of "y=3&z=a%20b", so the whole body is read; y
        // appears in both the query and the form.
        HttpRequest request = parse("POST /a/b?x=1&y=2 HTTP/1.1\r\nHost: h:80\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 11\r\n\r\ny=3&z=a%20b");
        assertEquals(HttpRequestType.POST, request.getType());
        assertEquals("/a/b", request.getPath());
        // The query string comes back raw, without decoding.
        assertEquals("x=1&y=2", request.getQueryString());
        assertEquals("h:80", request.getHeader("Host"));
        assertEquals("1", request.getParameter("x"));
        // y is 2 in the query and 3 in the form, and the form value is the one returned.
        assertEquals("3", request.getParameter("y"));
        assertEquals("a b", request.getParameter("z"));
    }

    @Test
    void encodedSeparatorsStayInTheirValuesAndABarePercentIsKept() throws IOException {
        HttpRequest request = parse("POST /a?q=a%26b%3Dc HTTP/1.1\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 7\r\n\r\nf=x%26y");
        assertEquals("q=a%26b%3Dc", request.getQueryString());
        // Splitting on & and = comes before decoding, so %26 and %3D stay inside the value:
        // a%26b%3Dc gives a&b=c.
        assertEquals("a&b=c", request.getParameter("q"));
        assertEquals("x&y", request.getParameter("f"));

        // A '%' that isn't followed by two hex digits must be left as it is, in the path, a header
        // and a form value alike.
        request = parse("POST /100%.txt HTTP/1.1\r\nX-Note: 50%\r\n"
                + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 4\r\n\r\ng=5%");
        assertEquals("/100%.txt", request.getPath());
        assertEquals("50%", request.getHeader("X-Note"));
        assertEquals("5%", request.getParameter("g"));
    }

    @Test
    void userInJsonBodyIsKeptDecoded() throws IOException {
        String body = "%7B%22id%22%3A-1%7D";
        // With Content-Type user_in_json, the whole decoded body becomes the parameter of that
        // name; Content-Length counts the encoded body, 19 characters here.
        HttpRequest request = parse("POST /hello HTTP/1.1\r\nContent-Type: user_in_json\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body);
        assertEquals("{\"id\":-1}", request.getParameter("user_in_json"));
    }

    @Test
    void cookiesAreReadFromTheirHeader() throws IOException {
        // Cookies are split on "; ", and the micelius-auth value holds key>>value entries joined
        // by &, read back with getEntry.
        HttpRequest request = parse("GET / HTTP/1.1\r\nCookie: a=1; micelius-auth=login>>bob&name>>Bob\r\n\r\n");
        assertEquals("1", request.getCookie("a").getValue());
        assertEquals("bob", request.getCookie("micelius-auth").getEntry("login"));
        assertNull(request.getCookie("b"));
    }

    @Test
    void emptyStreamIsAnError() {
        // A stream with no request line must raise IOException rather than yield a request.
        assertThrows(IOException.class, () -> parse(""));
    }
}
