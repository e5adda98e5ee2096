package ru.ifmo.enf.micelius.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.ifmo.enf.micelius.auth.base.UIException;

class LocalFileStorageUITest {

    @Test
    void keepsUsersInTheFile(@TempDir File dir) throws IOException {
        File db = new File(dir, "users.db");
        db.createNewFile();
        LocalFileStorageUI ui = new LocalFileStorageUI(db.getPath());
        assertEquals(1, ui.addUser("bob", "Bob", "hash", "salt").getId());
        assertTrue(ui.checkUserExist("bob"));
        assertFalse(ui.checkUserExist("ann"));

        assertTrue(ui.updateUser(new InnerUser(1, "bob", "Robert", "hash", "salt")));
        assertEquals("Robert", ui.getUser("bob").getName());
        assertThrows(UIException.class, () -> ui.addUser("bob", "B", "h", "s"));

        // ids go on from #LAST_ID in another instance over the same file
        assertEquals(2, new LocalFileStorageUI(db.getPath()).addUser("ann", "Ann", "h", "s").getId());
    }
}
