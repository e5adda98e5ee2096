/*
 * Tests MySQLDBUI and CookieAI against a live database table that createTable builds before each
 * test and dropTable removes after it. The first test covers add, lookup by login, update by id
 * and rejection of a duplicate login. The second registers a user through CookieAI and logs in
 * with it. On a correct password the micelius-auth cookie must be set on the response, and on a
 * wrong one no cookie at all.
 */
package ru.ifmo.enf.micelius.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ifmo.enf.micelius.auth.base.UIException;
import ru.ifmo.enf.micelius.server.HttpResponseImpl;

/**
 * Runs against a real MariaDB: the system property micelius.db.url, by default root with an
 * empty password on 127.0.0.1:3306, database test. Each test makes the users table from the
 * shipped schema and drops it.
 */
class MySQLDBUITest {

    /**
     * One connection per test: opened in createTable, handed to the storage under test, then
     * closed in dropTable.
     */
    private Connection con;

    @BeforeEach
    void createTable() throws Exception {
        con = DriverManager.getConnection(System.getProperty("micelius.db.url",
                "jdbc:mariadb://127.0.0.1:3306/test?user=root&password="));
        try (InputStream schema = getClass().getClassLoader().getResourceAsStream("users.sql");
             Statement statement = con.createStatement()) {
            // Dropping first clears a table left by an earlier run that stopped before dropTable,
            // so the schema script can create it afresh.
            statement.execute("DROP TABLE IF EXISTS users");
            // The users.sql resource is read whole as UTF-8 and run as a single statement.
            statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @AfterEach
    void dropTable() throws Exception {
        try (Statement statement = con.createStatement()) {
            statement.execute("DROP TABLE users");
        }
        con.close();
    }

    @Test
    void keepsUsersInTheTable() {
        MySQLDBUI ui = new MySQLDBUI(con);
        ui.addUser("bob", "Bob", "hash", "salt");

        InnerUser bob = ui.getUser("bob");
        // The freshly created table gives 1 as the first id, so updateUser below can address bob
        // by id 1.
        assertEquals(1, bob.getId());
        assertEquals("Bob", bob.getName());
        assertEquals("hash", bob.getPassHash());
        assertEquals("salt", bob.getPassAdd());
        assertTrue(ui.checkUserExist("bob"));
        assertFalse(ui.checkUserExist("ann"));
        // An unknown login gives null from getUser, not an exception.
        assertNull(ui.getUser("ann"));

        ui.updateUser(new InnerUser(1, "bob", "Robert", "hash", "salt"));
        assertEquals("Robert", ui.getUser("bob").getName());
        // A second bob must raise UIException from the storage itself.
        assertThrows(UIException.class, () -> ui.addUser("bob", "B", "h", "s"));
    }

    @Test
    void cookieAuthOverTheTable() throws Exception {
        CookieAI ai = new CookieAI(new MySQLDBUI(con));
        // Registration takes the plain password "pw", and the response writes only to a throwaway
        // buffer.
        ai.addUser("bob", "Bob", "pw", new HttpResponseImpl(new ByteArrayOutputStream()));

        HttpResponseImpl right = new HttpResponseImpl(new ByteArrayOutputStream());
        assertEquals("Bob", ai.doAuth("bob", "pw", right).getName());
        // The auth cookie must be the first cookie set on the response of a successful login.
        assertEquals("micelius-auth", right.getCookies().get(0).getName());

        HttpResponseImpl wrong = new HttpResponseImpl(new ByteArrayOutputStream());
        // A wrong password gives null and must not add any cookie.
        assertNull(ai.doAuth("bob", "bad", wrong));
        assertTrue(wrong.getCookies().isEmpty());
    }
}
