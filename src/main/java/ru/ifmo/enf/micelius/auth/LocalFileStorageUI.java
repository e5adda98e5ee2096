/*
 * Stores users in a plain text file, one record per line in InnerUser's toString format, plus a
 * line "#LAST_ID:n" holding the last id given out. Lookups read the file from the top and parse
 * each line with loadUser, skipping lines that don't parse, such as that counter line. Writes copy
 * every line into a temp file with the change made, then copy the temp file back over the
 * original. The public methods are synchronized on the instance, so calls through one instance
 * don't interleave a read with a rewrite.
 */
package ru.ifmo.enf.micelius.auth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

import ru.ifmo.enf.micelius.auth.base.UIException;
import ru.ifmo.enf.micelius.auth.base.UserInterface;

public class LocalFileStorageUI implements UserInterface {

    /**
     * Opened anew by every call; if the file is missing, a UIException of INNER_ERROR type is
     * thrown.
     */
    private final String fileName;

    private static final String LAST_ID = "#LAST_ID:";

    public LocalFileStorageUI(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public synchronized InnerUser addUser(String login, String name, String passHash, String passAdd) throws UIException {
        // Stays -1 until a counter line is seen, which tells the code below whether one must be
        // added.
        long id = -1;

        //check user exist
        if (checkUserExist(login)) {
            throw new UIException("Can't create new user: " + login, UIException.Type.ALREADY_EXISTS);
        }
        // The id 0 is only for the check; validating first means a bad login or name throws before
        // any file is opened.
        checkRecord(new InnerUser(0, login, name, passHash, passAdd));

        BufferedReader reader = null;
        BufferedWriter writer = null;

        InnerUser user;
        try {
            // New content goes to a temp file first, so the original is overwritten only after the
            // whole copy has been written.
            File tmp = File.createTempFile("file", null);

            writer = new BufferedWriter(new FileWriter(tmp));
            reader = new BufferedReader(new FileReader(fileName));

            String line = null;
            //найдем последний id
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(LAST_ID)) {
                    // Example: "#LAST_ID:4" gives id 5 and is written back as "#LAST_ID:5" in the
                    // same place.
                    id = Long.parseLong(line.replace(LAST_ID,"")) + 1;
                    writer.write(LAST_ID + id);
                } else {
                    writer.write(line);
                }
                writer.newLine();
            }

            //если config строки с написанным id не было
            if (id == -1) {
                // A file without a counter line, such as the newly created empty one, starts ids
                // at 1 and gains the counter line.
                id = 1;
                writer.write(LAST_ID + id);
                writer.newLine();
            }

            //создаем нового пользователя
            user = new InnerUser(id, login, name, passHash, passAdd);

            //запись нового пользователя
            writer.write(user.toString());
            writer.newLine();

            // Closing flushes the writer's buffer into the temp file; copying before this would
            // lose the buffered tail.
            reader.close();
            writer.close();

            transferFile(tmp, fileName);

            //delete temp file
            tmp.delete();

        } catch (FileNotFoundException e) {
            // This catch must precede the IOException one because FileNotFoundException is its
            // subclass.
            throw new UIException("DB File not found " + fileName, UIException.Type.INNER_ERROR);
        } catch (IOException e) {
            throw new UIException("Can't read DB File " + fileName, UIException.Type.INNER_ERROR);
        }

        if (id == -1) {
            throw new UIException("Can't create new user: " + login, UIException.Type.ALREADY_EXISTS);
        }

        return user;
    }

    /**
     * Returns true at the first line that parses to a user with an equal login; a null login never
     * matches, since equals returns false for it.
     */
    public synchronized boolean checkUserExist(String login) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(fileName));

            String line;
            while ((line = reader.readLine()) != null) {

                InnerUser user = loadUser(line);

                if (user != null && user.getLogin().equals(login)) {
                    reader.close();
                    return true;
                }
            }

            reader.close();
            return false;

        } catch (FileNotFoundException e) {
            throw new UIException("DB File not found " + fileName, UIException.Type.INNER_ERROR);
        } catch (IOException e) {
            throw new UIException("Can't read DB File " + fileName, UIException.Type.INNER_ERROR);
        }
    }

    @Override
    public synchronized boolean updateUser(InnerUser user) {

        boolean updated = false;
        checkRecord(user);

        BufferedReader reader = null;
        BufferedWriter writer = null;

        try {
            File tmp = File.createTempFile("file", null);

            writer = new BufferedWriter(new FileWriter(tmp));
            reader = new BufferedReader(new FileReader(fileName));

            String line = null;
            //copy lines, replacing the record with the same id
            while ((line = reader.readLine()) != null) {

                InnerUser storedUser = loadUser(line);

                // Records are matched by id, so the login may change; if no line has the id, the
                // file is rewritten unchanged and false is returned.
                if (storedUser != null && storedUser.getId() == user.getId()) {
                    // user found
                    writer.write(user.toString());
                    updated = true;

                } else {
                    writer.write(line);
                }

                writer.newLine();
            }

            reader.close();
            writer.close();

            transferFile(tmp, fileName);

            //delete temp file
            tmp.delete();

        } catch (FileNotFoundException e) {
            throw new UIException("DB File not found " + fileName, UIException.Type.INNER_ERROR);
        } catch (IOException e) {
            throw new UIException("Can't read DB File " + fileName, UIException.Type.INNER_ERROR);
        }

        return updated;
    }

    @Override
    public synchronized InnerUser getUser(String login) {
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(fileName));

            String line;
            while ((line = reader.readLine()) != null) {
                InnerUser user = loadUser(line);

                if (user != null && user.getLogin().equals(login)) {
                    reader.close();
                    return user;
                }
            }

            reader.close();
            return null;

        } catch (FileNotFoundException e) {
            throw new UIException("DB File not found " + fileName, UIException.Type.INNER_ERROR);
        } catch (IOException e) {
            throw new UIException("Can't read DB File " + fileName, UIException.Type.INNER_ERROR);
        }
    }

    /**
     * Throws when the user can't be written as one line that reads back the same: a line break or
     * a separator of the file in the login or the name.
     */
    private void checkRecord(InnerUser user) {
        String record = user.toString();
        // Example: a name "a,,b" writes an extra token "b" that loadUser ignores, so the reread
        // name is "a" and the strings differ; a record that doesn't parse at all becomes the text
        // "null", which differs too.
        if (record.lines().count() != 1 || !record.equals(String.valueOf(loadUser(record)))) {
            throw new UIException("Can't store user: " + user.getLogin(), UIException.Type.INNER_ERROR);
        }
    }

    private InnerUser loadUser(String line) {

        long id = -1;
        String login = null;
        String name = null;
        String passHash = null;
        String passAdd = null;

        try {
            // Neither separator holds a regex metacharacter, so split matches them literally;
            // tokens may come in any order and unknown keys are ignored.
            String[] tokens = line.split(InnerUser.DATA_SEPARATOR);

            for (String token : tokens) {
                // An empty value such as "USER_NAME::" splits to one element, so values[1] throws
                // and the catch returns null; an empty field therefore can't be stored.
                String[] values = token.split(InnerUser.VALUE_SEPARATOR);

                if (values[0].equals(InnerUser.USER_ID)) {
                    id = Long.parseLong(values[1]);
                } else if (values[0].equals(InnerUser.USER_LOGIN)) {
                    login = values[1];
                } else if (values[0].equals(InnerUser.USER_NAME)) {
                    name = values[1];
                } else if (values[0].equals(InnerUser.USER_PASS_HASH)) {
                    passHash = values[1];
                } else if (values[0].equals(InnerUser.USER_PASS_ADD)) {
                    passAdd = values[1];
                }
            }

            // All five fields must be present, so a line without the pass fields, such as
            // SimpleUser's format, yields null.
            if (id == -1 || login == null || name == null || passHash == null || passAdd == null) {
                return null;
            }
            return new InnerUser(id, login, name, passHash, passAdd);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * FileOutputStream truncates dest on opening, so a shorter temp file leaves no old bytes
     * behind.
     */
    private void transferFile(File in, String dest) throws IOException {
        FileChannel inChan = new FileInputStream(in).getChannel();
        FileChannel outChan = new FileOutputStream(dest).getChannel();

        inChan.transferTo(0,in.length(),outChan);

        outChan.close();
        inChan.close();
    }
}
