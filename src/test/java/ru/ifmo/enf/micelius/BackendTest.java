/*
 * Starts one back-end Server for the whole class, with two bolets and CookieAI over a temp users
 * file, and drives it over raw sockets through the TestServers helpers. Other tests start
 * front-ends whose XML pages name the back-end's port, so a page request goes from front-end to
 * back-end and the bolet's JSON comes back inside the rendered script. One test stands up a bare
 * socket in place of a back-end and records the request head it receives. All tests share the one
 * back-end and its users file.
 */
package ru.ifmo.enf.micelius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ifmo.enf.micelius.TestServers.FORM;
import static ru.ifmo.enf.micelius.TestServers.WORK_DIR;
import static ru.ifmo.enf.micelius.TestServers.authCookie;
import static ru.ifmo.enf.micelius.TestServers.body;
import static ru.ifmo.enf.micelius.TestServers.get;
import static ru.ifmo.enf.micelius.TestServers.post;
import static ru.ifmo.enf.micelius.TestServers.startFrontend;
import static ru.ifmo.enf.micelius.TestServers.write;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ifmo.enf.micelius.auth.CookieAI;
import ru.ifmo.enf.micelius.auth.LocalFileStorageUI;
import ru.ifmo.enf.micelius.auth.base.User;
import ru.ifmo.enf.micelius.core.BoletsContainer;
import ru.ifmo.enf.micelius.server.BoletsRequestHandler;
import ru.ifmo.enf.micelius.server.ConfigKeys;
import ru.ifmo.enf.micelius.server.Server;

/**
 * A back-end Server with a bolet and the auth commands, and front-end pages that call it.
 */
class BackendTest {

    /**
     * Port of the shared back-end, set once in startBackend before any test runs.
     */
    private static int backend;

    @BeforeAll
    static void startBackend() throws Exception {
        BoletsContainer bolets = new BoletsContainer();
        // A null user and a negative id both count as a guest, so the bolet answers "guest" to an
        // anonymous caller.
        bolets.add("hello", (request, response) -> {
            User user = request.getUser();
            response.addObject("hello", user == null || user.getId() < 0 ? "guest" : user.getName());
        });
        // Always throws, so a test can check that a failing bolet still closes the connection.
        bolets.add("fail", (request, response) -> {
            throw new IllegalStateException("a bolet that fails");
        });
        // A fresh empty users file for each run, so dan, the only user this class adds to the
        // back-end, gets id 1 in authCommandsAnswerOnTheBackend.
        File db = Files.createTempFile("backend", ".db").toFile();
        // TestServers.start runs this lambda with a free port in a daemon thread and returns that
        // port once it accepts connections.
        backend = TestServers.start(port -> {
            Properties properties = new Properties();
            properties.put(ConfigKeys.PORT, String.valueOf(port));
            properties.put(ConfigKeys.MAX_THREADS, "4");
            new Server(properties, new BoletsRequestHandler(bolets, new CookieAI(new LocalFileStorageUI(db.getPath()))));
        });
    }

    private static Map<?, ?> json(String text) {
        // Gson turns a JSON object into a Map with nested objects as maps, so an empty "errors"
        // object compares equal to Map.of().
        return new Gson().fromJson(text, Map.class);
    }

    /** The JSON that a rendered page gives to its variable greeting: a script string. */
    private static String greeting(String page) {
        // The page holds the back-end's JSON as a script string literal inside JSON.parse(...);
        // Gson decodes that literal. For example, JSON.parse("{\"hello\":\"guest\"}");\n gives
        // {"hello":"guest"}.
        String start = "var greeting = JSON.parse(";
        int from = page.indexOf(start) + start.length();
        return new Gson().fromJson(page.substring(from, page.indexOf(");\n", from)), String.class);
    }

    @Test
    void boletAnswersJsonForTheUser() throws Exception {
        // Posted with the content type user_in_json, the body is taken as the caller's user, so
        // the bolet answers "Ann"; a plain GET has no user and gets "guest".
        Map<?, ?> named = json(body(post(backend, "/hello", "user_in_json", "{\"id\":3,\"login\":\"ann\",\"name\":\"Ann\"}")));
        assertEquals("Ann", named.get("hello"));
        // A successful bolet call still answers an "errors" object, which is empty.
        assertEquals(Map.of(), named.get("errors"));
        assertEquals("guest", json(body(get(backend, "/hello"))).get("hello"));
        // a bolet that fails still ends the connection
        assertEquals("", get(backend, "/fail"));
    }

    @Test
    void pageGetsTheBoletsJson() throws Exception {
        // hello.xml points its http element at the shared back-end; the method name picks the
        // bolet and var_name names the script variable the page fills.
        write(new File(WORK_DIR, "hello.xml"), "<web-app title=\"Hello\"><http url=\"localhost\" port=\""
                + backend + "\"><method name=\"hello\" var_name=\"greeting\"/></http></web-app>");
        // freePort returns a port whose probe socket is already closed, so nothing listens there
        // and the front-end's call fails.
        write(new File(WORK_DIR, "down.xml"), "<web-app><http url=\"localhost\" port=\""
                + TestServers.freePort() + "\"><method name=\"hello\" var_name=\"greeting\"/></http></web-app>");
        int plain = startFrontend();
        // Both front-ends serve the shared WORK_DIR; only the one started with "auth" reads the
        // cookie and hands the user on.
        int auth = startFrontend("auth");

        String guest = greeting(get(plain, "/hello.xml"));
        assertEquals("guest", json(guest).get("hello"));
        assertEquals(Map.of(), json(guest).get("errors"));
        // With response_type=json the front-end answers with the back-end's JSON alone, the same
        // text the page embeds.
        assertEquals(guest, body(get(plain, "/hello.xml?response_type=json")));
        // An unreachable back-end leaves the string "null" in the page rather than failing the
        // page.
        assertEquals("null", greeting(get(plain, "/down.xml")));

        // nanoTime makes the login new each run, so add_user does not meet a login that is already
        // stored.
        String login = "carol" + System.nanoTime();
        // Quotes and an apostrophe in the name check that it survives the trip through cookie,
        // JSON and script string.
        String name = "Carol \"C\" O'Neil";
        // The cookie set by add_user makes the front-end send Carol along to the back-end, whose
        // bolet then greets her by name.
        String cookie = authCookie(post(auth, "/add_user", FORM, "user_login=" + login + "&user_name="
                + URLEncoder.encode(name, StandardCharsets.UTF_8) + "&user_pass=pw"));
        assertEquals(name, json(greeting(get(auth, "/hello.xml", "Cookie: " + cookie))).get("hello"));
    }

    /**
     * A back-end that speaks HTTP/1.1 as most servers do: it reads the head up to its blank line
     * and keeps the connection open until the caller asks it to close.
     */
    @Test
    void pageCallsAnHttp11Backend() throws Exception {
        // Port 0 lets the system pick a port; the thread below answers there as a back-end.
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<String> head = new CompletableFuture<>();
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(5000);
                    InputStream in = socket.getInputStream();
                    StringBuilder text = new StringBuilder();
                    // Reads one byte at a time until the head ends with a blank line, so it never
                    // waits for an end of stream that a keep-alive caller does not send.
                    for (int c; !text.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
                        text.append((char) c);
                    }
                    // Content-Length 9 is the byte length of {"a":"b"}, so the caller can stop
                    // reading the answer without an end of stream.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n{\"a\":\"b\"}".getBytes());
                    // Closes its output only when the caller asked for it, as an HTTP/1.1 server
                    // does.
                    if (text.toString().contains("\r\nConnection: close\r\n")) {
                        socket.shutdownOutput();
                    }
                    // the caller reads the answer to its end, then closes the connection
                    in.readAllBytes();
                    // The head is completed only after the caller closes, so a caller that keeps
                    // the connection open makes the 5 s read timeout fire, and the assertion fails
                    // on the exception text.
                    head.complete(text.toString());
                } catch (IOException e) {
                    head.complete(e.toString());
                }
            }).start();
            write(new File(WORK_DIR, "kept.xml"), "<web-app><http url=\"localhost\" port=\""
                    + server.getLocalPort() + "\"><method name=\"echo\" var_name=\"greeting\"/></http></web-app>");

            // The query string, %26 still encoded, is passed on to the back-end unchanged, and the
            // method is called by POST.
            assertEquals("{\"a\":\"b\"}", greeting(get(startFrontend(), "/kept.xml?x=a%26b&y=2")));
            String request = head.get(10, TimeUnit.SECONDS);
            assertTrue(request.startsWith("POST /echo?x=a%26b&y=2 HTTP/1.1\r\n"), request);
        }
    }

    @Test
    void authCommandsAnswerOnTheBackend() throws Exception {
        String added = post(backend, "/add_user", FORM, "user_login=dan&user_name=Dan&user_pass=pw");
        assertEquals("Dan", json(body(added)).get("name"));
        assertNotNull(authCookie(added));
        // A registration without user_name and user_pass is refused with 417.
        assertTrue(post(backend, "/add_user", FORM, "user_login=eve").startsWith("HTTP/1.1 417"));

        String cookie = authCookie(post(backend, "/auth_user", FORM, "user_login=dan&user_pass=pw"));
        assertEquals("{\"user_id\":1}", body(get(backend, "/user_id", "Cookie: " + cookie)));
        assertEquals("Dan", json(body(get(backend, "/user_info", "Cookie: " + cookie))).get("name"));
        // Without a cookie the back-end answers the anonymous id -1 and an info object that holds
        // only that id.
        assertEquals("{\"user_id\":-1}", body(get(backend, "/user_id")));
        assertEquals("{\"id\":-1}", body(get(backend, "/user_info")));

        String out = get(backend, "/logout_user", "Cookie: " + cookie);
        // Logout answers 204, no content, and replaces the cookie with the value null.
        assertTrue(out.startsWith("HTTP/1.1 204"));
        assertEquals("micelius-auth=null", authCookie(out));
    }
}
