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

    private static File workDir;

    /**
     * The accept loop runs inside the constructor, so it returns only after the listening socket
     * fails. The 'maxthr' and 'port' properties are required; a missing or non-numeric value
     * throws NumberFormatException.
     */
    public Server(Properties config, RequestHandler rh) {

        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        };

        // Create new ExecutorService for client requests
        ExecutorService executorService = Executors.newFixedThreadPool(Integer.parseInt(config.getProperty("maxthr")),
                threadFactory);

        try {
            // The pool size caps concurrent requests; further accepted sockets wait in the
            // executor queue.
            ServerSocket serverSocket = new ServerSocket(Integer.parseInt(config.getProperty("port")));

            if (config.containsKey("workdir")){
                try{
                    // workDir is static and read through getWorkDir, so the last Server
                    // constructed sets it.
                    workDir = new File(config.getProperty("workdir"));
                    if (!workDir.isDirectory()) {
                        log.error("Work dir isn't directory: " + config.getProperty("workdir"));
                        // A work dir that is not a directory stops startup before the accept loop.
                        serverSocket.close();
                        executorService.shutdown();
                        throw new IOException("Work dir isn't directory: " + config.getProperty("workdir"));
                    }
                }catch (NullPointerException e){
                    // workDir is not set
                }
            }

            log.info("Server started at port " + config.getProperty("port"));
            log.info("Work directory " + config.getProperty("workdir"));
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    executorService.execute(new HttpRequestDispatcher(socket,rh));
                }
            } catch (IOException e2) {
                log.error("Connection error to port " + config.getProperty("port"));
            } finally {
                // Shutting the pool lets already queued requests finish but accepts no new tasks.
                serverSocket.close();
                executorService.shutdown();
            }
        } catch (
                IOException e3
                ) {
            log.error("Server start failed. At port " + config.getProperty("port"));
        }
    }

    public static File getWorkDir(){
        return workDir;
    }

}
