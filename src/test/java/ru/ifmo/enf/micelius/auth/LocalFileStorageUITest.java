/*
 * Tests LocalFileStorageUI over an empty temporary file. The first test covers adding, looking up
 * and updating users, and rejecting a duplicate login or a multi-line name. It also checks that
 * ids carry on in a second instance over the same file. The second test checks that forty
 * registrations made from eight threads on one instance all get distinct ids and are all found
 * afterwards.
 */
package ru.ifmo.enf.micelius.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.ifmo.enf.micelius.auth.base.UIException;

class LocalFileStorageUITest {

    @Test
    void keepsUsersInTheFile(@TempDir File dir) throws IOException {
        File db = new File(dir, "users.db");
        db.createNewFile();
        LocalFileStorageUI ui = new LocalFileStorageUI(db.getPath());
        // With an empty file, the first added user gets id 1, which the updateUser call below
        // relies on.
        assertEquals(1, ui.addUser("bob", "Bob", "hash", "salt").getId());
        assertTrue(ui.checkUserExist("bob"));
        assertFalse(ui.checkUserExist("ann"));

        // The update is keyed to id 1 and login bob, and the new name must then come back from
        // getUser.
        assertTrue(ui.updateUser(new InnerUser(1, "bob", "Robert", "hash", "salt")));
        assertEquals("Robert", ui.getUser("bob").getName());
        // Adding a login that already exists must throw rather than overwrite the record.
        assertThrows(UIException.class, () -> ui.addUser("bob", "B", "h", "s"));
        // a name on two lines can't be one record of the file
        assertThrows(UIException.class, () -> ui.addUser("carl", "Carl\nJr", "h", "s"));
        // The rejected add must leave no record behind for that login.
        assertFalse(ui.checkUserExist("carl"));

        // ids go on from #LAST_ID in another instance over the same file
        assertEquals(2, new LocalFileStorageUI(db.getPath()).addUser("ann", "Ann", "h", "s").getId());
    }

    @Test
    void registrationsAtTheSameTimeAreAllKept(@TempDir File dir) throws Exception {
        File db = new File(dir, "users.db");
        db.createNewFile();
        LocalFileStorageUI ui = new LocalFileStorageUI(db.getPath());
        // Eight threads share forty adds, so calls overlap on the one instance.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<InnerUser>> added = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            String login = "user" + i;
            added.add(pool.submit(() -> ui.addUser(login, "User", "h", "s")));
        }
        // Forty distinct ids in the set means no two concurrent adds were given the same id.
        Set<Long> ids = new HashSet<>();
        for (Future<InnerUser> user : added) {
            // get() waits for each add and throws if it failed, so a failed registration fails the
            // test.
            ids.add(user.get().getId());
        }
        pool.shutdown();
        assertEquals(40, ids.size());
        // Each login must be found afterwards, so no write was lost to a concurrent one.
        for (int i = 0; i < 40; i++) {
            assertTrue(ui.checkUserExist("user" + i));
        }
    }
}
