import java.io.File;
import java.io.IOException;
import java.util.Properties;

import ru.ifmo.enf.micelius.auth.CookieAI;
import ru.ifmo.enf.micelius.auth.LocalFileStorageUI;
import ru.ifmo.enf.micelius.auth.base.User;
import ru.ifmo.enf.micelius.core.BoletsContainer;
import ru.ifmo.enf.micelius.server.BoletsRequestHandler;
import ru.ifmo.enf.micelius.server.ConfigKeys;
import ru.ifmo.enf.micelius.server.Server;

/**
 * A back-end with one bolet, 'hello', that greets the user by name, or as 'guest'.
 * Run it with the built jar: java -cp target/micelius.jar example/HelloBackend.java PORT MAXTHREADS [auth]
 */
public class HelloBackend {

    public static void main(String[] args) throws IOException {
        BoletsContainer bolets = new BoletsContainer();
        bolets.add("hello", (request, response) -> {
            User user = request.getUser();
            // A visitor who is not logged in comes as {"id":-1}: a negative id is anonymous.
            response.addObject("hello", user == null || user.getId() < 0 ? "guest" : user.getName());
        });

        Properties properties = new Properties();
        properties.put(ConfigKeys.PORT, args[0]);
        properties.put(ConfigKeys.MAX_THREADS, args[1]);

        BoletsRequestHandler handler;
        if (args.length > 2 && args[2].equals("auth")) {
            new File("test.db").createNewFile();
            handler = new BoletsRequestHandler(bolets, new CookieAI(new LocalFileStorageUI("test.db")));
        } else {
            handler = new BoletsRequestHandler(bolets);
        }

        new Server(properties, handler);
    }
}
