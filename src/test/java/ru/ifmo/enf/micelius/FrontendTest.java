/*
 * Starts a plain and an auth front-end once through StarterFrontend on the shared WORK_DIR and
 * checks their answers as raw HTTP text. A WriterAppender on the root logger captures the log so
 * the start message can be checked. Deleting test.db before the auth front-end starts gives it an
 * empty user store, which the registration test relies on for bob's id 1, and its last step
 * restarts an auth front-end to show that users stay in that file. WORK_DIR is shared with
 * BackendTest, so listings are checked with contains rather than equality.
 */
package ru.ifmo.enf.micelius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.ifmo.enf.micelius.TestServers.FORM;
import static ru.ifmo.enf.micelius.TestServers.WORK_DIR;
import static ru.ifmo.enf.micelius.TestServers.authCookie;
import static ru.ifmo.enf.micelius.TestServers.body;
import static ru.ifmo.enf.micelius.TestServers.get;
import static ru.ifmo.enf.micelius.TestServers.post;
import static ru.ifmo.enf.micelius.TestServers.startFrontend;

import com.google.gson.Gson;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The front-end jobs, over HTTP to servers that StarterFrontend starts: one plain, one with auth.
 */
class FrontendTest {

    /**
     * Collects all log output while the class runs.
     */
    private static final StringWriter logged = new StringWriter();
    private static int plain;
    private static int auth;

    @BeforeAll
    static void startServers() throws Exception {
        // Must be added before the front-ends start, or the "Server started at port" line would
        // not be caught.
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), logged));
        // test.db is made in the current folder, which the build sets to target/
        new File("test.db").delete();
        plain = startFrontend();
        auth = startFrontend("auth");
    }

    @Test
    void startLogsAndUnpacksViews() {
        assertTrue(logged.toString().contains("Server started at port " + plain));
        // The views are unpacked into WORK_DIR at start, auth/auth.xml keeping its folder; test.db
        // is created by the auth start.
        assertTrue(new File(WORK_DIR, "FileTable.html").isFile());
        assertTrue(new File(WORK_DIR, "index.xml").isFile());
        assertTrue(new File(WORK_DIR, "auth/auth.xml").isFile());
        assertTrue(new File("test.db").isFile());
    }

    @Test
    void servesFilesOfTheWorkDirOnly() throws Exception {
        String text = get(plain, "/hello.txt");
        assertTrue(text.startsWith("HTTP/1.1 200 OK\r\n"));
        // hello.txt holds 5 bytes, so the length and the body must both match it.
        assertTrue(text.contains("Content-Length: 5\r\n"));
        assertEquals("hello", body(text));
        // The content type comes from the .js extension.
        assertTrue(get(plain, "/app.js").contains("Content-Type: text/javascript\r\n"));
        assertTrue(get(plain, "/missing.txt").startsWith("HTTP/1.1 404"));
        // Both requests must fail: the first leaves the work dir, and the second reaches a sibling
        // folder whose path text begins with the work dir's own path text.
        assertTrue(get(plain, "/../outside.txt").startsWith("HTTP/1.1 404"));
        assertTrue(get(plain, "/../www-old/notes.txt").startsWith("HTTP/1.1 404"));
    }

    @Test
    void rootRefreshesToTheIndexOfApps() throws Exception {
        // The root answers with a Refresh header pointing at index.xml on the same port.
        assertTrue(get(plain, "/").contains("Refresh: 0; url=http://localhost:" + plain + "/index.xml"));
        String index = get(plain, "/index.xml");
        assertTrue(index.contains("<title>Apps</title>"));
        // The index page lists the apps by fetching /getApps.
        assertTrue(index.contains("fetch('/getApps'"));
    }

    @Test
    void folderIsATableAndNeedsALoginWithAuth() throws Exception {
        String table = get(plain, "/sub");
        assertTrue(table.startsWith("HTTP/1.1 200 OK"));
        assertTrue(table.contains("start(\"/sub/\");"));
        // Names go into script string literals, so the quotes in say "hi".txt come out escaped,
        // and sizes are shown with a unit, 5 bytes as "5 B".
        assertTrue(table.contains("addRow(\"file.txt\",\"/sub/file.txt\",0,\"5 B\");"));
        assertTrue(table.contains("addRow(\"say \\\"hi\\\".txt\",\"/sub/say \\\"hi\\\".txt\",0,\"2 B\");"));
        assertTrue(table.contains("function addRow("));

        String refused = get(auth, "/sub");
        // With auth and no cookie a folder is refused with 401 and a Refresh to the login page.
        assertTrue(refused.startsWith("HTTP/1.1 401"));
        assertTrue(refused.contains("Refresh: 0 ;/auth/auth.xml"));
    }

    @Test
    void pageIsBuiltFromItsXml() throws Exception {
        String page = get(plain, "/page.xml");
        assertTrue(page.contains("<title>My page</title>"));
        // Each required rel maps to its own tag: js to a script, css to a stylesheet link, icon to
        // an icon link; html inlines the file's content.
        assertTrue(page.contains("<script type=\"text/javascript\" src=\"app.js\""));
        assertTrue(page.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/>"));
        assertTrue(page.contains("<link rel=\"icon\" href=\"fav.ico\""));
        assertTrue(page.contains("<p>inlined block</p>"));
        // secret.xml carries auth="yes", so the auth front-end refuses it without a cookie.
        assertTrue(get(auth, "/secret.xml").startsWith("HTTP/1.1 401"));
    }

    @Test
    void getAppsListsThePagesAndOtherPostsAreRefused() throws Exception {
        String answer = post(plain, "/getApps", FORM, "");
        assertTrue(answer.contains("Content-Type: application/json"));
        List<String> apps = Arrays.asList(new Gson().fromJson(body(answer), String[].class));
        // Paths run from the work dir with a leading slash, include subfolders and the unpacked
        // views, and leave out files that are not .xml.
        assertTrue(apps.containsAll(Arrays.asList("/auth/auth.xml", "/index.xml", "/page.xml", "/sub/deep.xml")));
        assertFalse(apps.contains("/hello.txt"));
        // Only /getApps accepts a POST; any other path answers 405.
        assertTrue(post(plain, "/other", FORM, "").startsWith("HTTP/1.1 405"));
    }

    @Test
    void usersRegisterLogInAndLogOut() throws Exception {
        String added = post(auth, "/add_user", FORM, "user_login=bob&user_name=Bob&user_pass=pw");
        // Registration answers the new user as JSON and sets the auth cookie.
        assertEquals("{\"id\":1,\"login\":\"bob\",\"name\":\"Bob\"}", body(added));
        assertNotNull(authCookie(added));
        // A login that is already taken answers {"id":-1} with no error status.
        assertEquals("{\"id\":-1}", body(post(auth, "/add_user", FORM, "user_login=bob&user_name=B&user_pass=x")));
        // A form missing user_name is refused with 417.
        assertTrue(post(auth, "/add_user", FORM, "user_login=ann&user_pass=x").startsWith("HTTP/1.1 417"));

        // A wrong password answers the anonymous id and sets no cookie.
        String wrong = post(auth, "/auth_user", FORM, "user_login=bob&user_pass=bad");
        assertEquals("{\"id\":-1}", body(wrong));
        assertNull(authCookie(wrong));
        String cookie = authCookie(post(auth, "/auth_user", FORM, "user_login=bob&user_pass=pw"));
        assertNotNull(cookie);

        assertTrue(get(auth, "/sub", "Cookie: " + cookie).startsWith("HTTP/1.1 200"));
        assertTrue(get(auth, "/secret.xml", "Cookie: " + cookie).contains("<title>Secret</title>"));

        // Logging out sets the cookie to null and refreshes to the login page; that null cookie is
        // then refused.
        String out = get(auth, "/log_out", "Cookie: " + cookie);
        assertEquals("micelius-auth=null", authCookie(out));
        assertTrue(out.contains("Refresh: 0 ;/auth/auth.xml"));
        assertTrue(get(auth, "/sub", "Cookie: micelius-auth=null").startsWith("HTTP/1.1 401"));

        // the users stay in test.db for the next start
        int restarted = startFrontend("auth");
        // A new front-end reading the same test.db logs bob in with the same id.
        assertEquals("{\"id\":1,\"login\":\"bob\",\"name\":\"Bob\"}",
                body(post(restarted, "/auth_user", FORM, "user_login=bob&user_pass=pw")));
    }
}
