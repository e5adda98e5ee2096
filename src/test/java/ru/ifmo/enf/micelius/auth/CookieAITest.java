/*
 * Checks CookieAI against a real LocalFileStorageUI in a temp folder. Registering bob writes a
 * cookie into an HttpResponseImpl, which is then fed back as a raw request through
 * HttpRequestParserImpl. The cookie must identify bob, hold neither the stored hash nor the salt,
 * and be refused when its session entry is changed, when built from the stored hash, or when read
 * by a second CookieAI over the same storage.
 */
package ru.ifmo.enf.micelius.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.ifmo.enf.micelius.server.Cookie;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpRequestParserImpl;
import ru.ifmo.enf.micelius.server.HttpResponseImpl;

class CookieAITest {

    private static HttpRequest withCookie(String cookie) throws IOException {
        // A minimal GET with a single Cookie header, parsed as coming from 127.0.0.1.
        String text = "GET / HTTP/1.1\r\nCookie: " + cookie + "\r\n\r\n";
        return new HttpRequestParserImpl().parseRequest(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "127.0.0.1");
    }

    @Test
    void cookieHoldsASessionThatTheStoredUserCannotMake(@TempDir File dir) throws IOException {
        File db = new File(dir, "users.db");
        // The users file is created empty before the storage is built, as HelloBackend also does.
        db.createNewFile();
        LocalFileStorageUI storage = new LocalFileStorageUI(db.getPath());
        CookieAI ai = new CookieAI(storage);
        HttpResponseImpl response = new HttpResponseImpl(new ByteArrayOutputStream());
        ai.addUser("bob", "Bob", "pw", response);
        Cookie cookie = response.getCookies().get(0);
        InnerUser stored = storage.getUser("bob");

        assertEquals("bob", ai.getUser(withCookie(cookie.getName() + "=" + cookie.getValue())).getLogin());
        assertFalse(cookie.getValue().contains(stored.getPassHash()));
        assertFalse(cookie.getValue().contains(stored.getPassAdd()));
        // Swaps only the session entry's value, keeping the login, so the refusal rests on the
        // session alone.
        String forged = cookie.getValue().replace(cookie.getEntry("session"), "00ff");
        assertNull(ai.getUser(withCookie("micelius-auth=" + forged)));
        // A cookie built by hand from the login and the stored hash is refused.
        assertNull(ai.getUser(withCookie("micelius-auth=login>>bob&pass-hash>>" + stored.getPassHash())));
        // the sessions are those of this instance only
        assertNull(new CookieAI(storage).getUser(withCookie(cookie.getName() + "=" + cookie.getValue())));
    }
}
