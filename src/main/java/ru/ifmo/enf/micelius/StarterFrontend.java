/*
 * Starts the frontend server from command-line arguments: args[0] is the port, args[1] the work
 * directory and args[2] the thread limit, all passed to Server as Properties. With a fourth
 * argument equal to "auth", requests get cookie log-in backed by a user file; otherwise the
 * handler is built without it.
 */
package ru.ifmo.enf.micelius;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import ru.ifmo.enf.micelius.auth.CookieAI;
import ru.ifmo.enf.micelius.auth.LocalFileStorageUI;
import ru.ifmo.enf.micelius.server.ConfigKeys;
import ru.ifmo.enf.micelius.server.FrontendHttpRequestHandler;
import ru.ifmo.enf.micelius.server.Server;

public class StarterFrontend{

    public static void main(String[] args) {

        String workDir = args[1];

        Properties properties = new Properties();

        properties.put(ConfigKeys.PORT, args[0]);
        properties.put(ConfigKeys.WORK_DIR, workDir);
        properties.put(ConfigKeys.MAX_THREADS, args[2]);

        FrontendHttpRequestHandler handler = null;

        // The length check lets a three-argument start skip auth without an index error; fewer
        // than three arguments already throw above.
        if (args.length > 3 && args[3].equals("auth")) {
            // The user file is test.db in the current directory, created empty if missing; exit
            // status 1 if it can't be created.
            File f = new File("test.db");
            if (! f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    System.exit(1);
                }
            }
            LocalFileStorageUI ui = new LocalFileStorageUI("test.db");
            CookieAI ai = new CookieAI(ui);
            handler = new FrontendHttpRequestHandler(new File(workDir), ai);
        } else {
            handler = new FrontendHttpRequestHandler(new File(workDir));
        }

        new Server(properties, handler);
    }
}
