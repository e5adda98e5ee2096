/*
 * Test helpers shared by the server tests: start a server on a free port in a daemon thread and
 * wait for it, then speak HTTP/1.1 over a plain socket and return the whole reply as text. get and
 * post build the request by hand, and send reads until the server closes, so each call needs a
 * server that closes after answering. body and authCookie pick parts out of that text. WORK_DIR is
 * built once, when the class loads, with the fixture files the tests read.
 */
package ru.ifmo.enf.micelius;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

/**
 * Starts servers for the tests in daemon threads and speaks HTTP to them over a socket.
 */
public final class TestServers {

    public static final String FORM = "application/x-www-form-urlencoded";

    /**
     * The front-end work dir: Server.getWorkDir() is static, so all front-end tests share it.
     * Its parent holds outside.txt and www-old/notes.txt, files that no request may reach.
     */
    public static final File WORK_DIR = makeWorkDir();

    private TestServers() {
    }

    /**
     * parent/www is the work dir with its sub folder and fixtures; parent/outside.txt and
     * parent/www-old/notes.txt lie beside it for the containment checks.
     */
    private static File makeWorkDir() {
        try {
            File parent = Files.createTempDirectory("micelius").toFile();
            File dir = new File(parent, "www");
            new File(dir, "sub").mkdirs();
            write(new File(parent, "outside.txt"), "secret");
            new File(parent, "www-old").mkdir();
            write(new File(parent, "www-old/notes.txt"), "secret");
            write(new File(dir, "hello.txt"), "hello");
            write(new File(dir, "app.js"), "var x = 1;");
            write(new File(dir, "sub/file.txt"), "12345");
            // A name with quotes checks the escaping in the folder table.
            write(new File(dir, "sub/say \"hi\".txt"), "hi");
            write(new File(dir, "sub/deep.xml"), "<web-app title=\"Deep\"/>");
            write(new File(dir, "block.html"), "<p>inlined block</p>");
            write(new File(dir, "secret.xml"), "<web-app title=\"Secret\" auth=\"yes\"/>");
            // One required entry for each rel; style.css and fav.ico are never created, since the
            // tests check only the tags.
            write(new File(dir, "page.xml"), "<web-app title=\"My page\">"
                    + "<required src=\"app.js\" rel=\"js\"/><required src=\"style.css\" rel=\"css\"/>"
                    + "<required src=\"fav.ico\" rel=\"icon\"/><required src=\"block.html\" rel=\"html\"/>"
                    + "</web-app>");
            return dir;
        } catch (IOException e) {
            // Wrapped because an initializer of a static field cannot throw a checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static int freePort() throws IOException {
        // Binds port 0 so the system picks a free port, then closes the socket so the server can
        // bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Runs the starter with a free port in a daemon thread and waits until the port answers.
     */
    public static int start(IntConsumer starter) throws Exception {
        int port = freePort();
        Thread thread = new Thread(() -> starter.accept(port));
        thread.setDaemon(true);
        thread.start();
        // Up to 100 tries 100 ms apart, about 10 seconds; the first connect that succeeds shows
        // the server is listening.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Server did not start at port " + port);
    }

    /**
     * Starts a front-end the way a user does: StarterFrontend PORT WORKDIR 4 [auth].
     */
    public static int startFrontend(String... auth) throws Exception {
        // Arguments in the order StarterFrontend reads them: port, work dir, 4 threads, then
        // "auth" only when given.
        return start(port -> StarterFrontend.main(Stream.concat(
                Stream.of(String.valueOf(port), WORK_DIR.getPath(), "4"), Stream.of(auth)).toArray(String[]::new)));
    }

    public static String get(int port, String path, String... headers) throws IOException {
        return send(port, "GET " + path + " HTTP/1.1\r\n", headers, "");
    }

    public static String post(int port, String path, String contentType, String body, String... headers)
            throws IOException {
        // Extra headers come first, then Content-Type and Content-Length.
        String[] all = new String[headers.length + 2];
        System.arraycopy(headers, 0, all, 0, headers.length);
        all[headers.length] = "Content-Type: " + contentType;
        // Counts UTF-8 bytes, not chars, so "é" counts 2.
        all[headers.length + 1] = "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length;
        return send(port, "POST " + path + " HTTP/1.1\r\n", all, body);
    }

    private static String send(int port, String requestLine, String[] headers, String body) throws IOException {
        // HTTP/1.1 requires a Host header.
        StringBuilder request = new StringBuilder(requestLine).append("Host: localhost:").append(port).append("\r\n");
        for (String header : headers) {
            request.append(header).append("\r\n");
        }
        request.append("\r\n").append(body);
        try (Socket socket = new Socket("localhost", port)) {
            // A 10 s read timeout makes a server that never closes fail the test instead of
            // hanging it.
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            // readAllBytes returns only at end of stream, so the result is everything the server
            // sent before closing.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The body of a response: what follows the first blank line.
     */
    public static String body(String response) {
        int end = response.indexOf("\r\n\r\n");
        // Gives "" when there is no blank line, as when the server closed without answering.
        return end < 0 ? "" : response.substring(end + 4);
    }

    /**
     * The micelius-auth cookie that a response sets, as name=value for a Cookie header.
     */
    public static String authCookie(String response) {
        for (String line : response.split("\r\n")) {
            if (line.startsWith("Set-Cookie: micelius-auth=")) {
                // Keeps only name=value before the first ";", dropping attributes; null below
                // means the response set no such cookie.
                return line.substring("Set-Cookie: ".length()).split(";")[0];
            }
        }
        return null;
    }
}
