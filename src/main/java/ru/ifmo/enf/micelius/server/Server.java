/*
 * Opens the listening port and checks the optional work dir. It then accepts connections forever,
 * handing each socket to a fixed thread pool where an HttpRequestDispatcher serves it with the one
 * shared handler. The constructor does not return while accepting succeeds.
 */
package ru.ifmo.enf.micelius.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * The Server accepts new client and new request.
 *
 */
public class Server {

    private static final Logger log = Logger.getLogger(Server.class);

    /**
     * Static and set by the constructor, so getWorkDir returns null when the config has no work
     * dir key.
     */
    private static File workDir;

    public Server(Properties config, RequestHandler requestHandler) {

        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        };

        // Create new ExecutorService for client requests
        ExecutorService executorService = Executors.newFixedThreadPool(Integer.parseInt(config.getProperty(ConfigKeys.MAX_THREADS)),
                threadFactory);

        try {
            ServerSocket serverSocket = new ServerSocket(Integer.parseInt(config.getProperty(ConfigKeys.PORT)));

            if (config.containsKey(ConfigKeys.WORK_DIR)){
                try{
                    workDir = new File(config.getProperty(ConfigKeys.WORK_DIR));
                    if (!workDir.isDirectory()) {
                        log.error("Work dir isn't directory: " + config.getProperty(ConfigKeys.WORK_DIR));
                        serverSocket.close();
                        executorService.shutdown();
                        // Caught by the outer catch, which logs a start failure and returns from
                        // the constructor.
                        throw new IOException("Work dir isn't directory: " + config.getProperty(ConfigKeys.WORK_DIR));
                    }
                }catch (NullPointerException e){
                    // workDir is not set
                }
            }

            log.info("Server started at port " + config.getProperty(ConfigKeys.PORT));
            log.info("Work directory " + config.getProperty(ConfigKeys.WORK_DIR));
            try {
                // Ends only when accept throws. The finally block then closes the port and shuts
                // the pool, which lets tasks already submitted finish.
                while (true) {
                    Socket socket = serverSocket.accept();
                    executorService.execute(new HttpRequestDispatcher(socket, requestHandler));
                }
            } catch (IOException e) {
                log.error("Connection error to port " + config.getProperty(ConfigKeys.PORT));
            } finally {
                serverSocket.close();
                executorService.shutdown();
            }
        } catch (IOException e) {
            log.error("Server start failed. At port " + config.getProperty(ConfigKeys.PORT));
        }
    }

    public static File getWorkDir(){
        return workDir;
    }

}
