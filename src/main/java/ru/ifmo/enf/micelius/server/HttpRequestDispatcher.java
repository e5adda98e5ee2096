package ru.ifmo.enf.micelius.server;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * The HttpRequestDispatcher processes http request. The process means create
 * request, response, handle and close the request.
 *
 */
public class HttpRequestDispatcher implements Runnable {

    private static final Logger log = Logger.getLogger(HttpRequestDispatcher.class);

    /**
     * The client socket.
     */
    private final Socket socket;

    /**
     * The handler which process the client request.
     */
    private final RequestHandler requestHandler;

    /**
     * Creates new dispatcher, specified client socket and request handler.
     *
     * @param socket client socket.
     * @param requestHandler the handler which process the client request.
     */
    public HttpRequestDispatcher(Socket socket, RequestHandler requestHandler) {
        this.socket = socket;
        this.requestHandler = requestHandler;
    }

    @Override
    public void run() {
        try {
            HttpRequestParser requestParser = new HttpRequestParserImpl();
            HttpRequest request = requestParser.parseRequest(socket.getInputStream(), socket.getInetAddress().getHostAddress());
            HttpResponse response = new HttpResponseImpl(socket.getOutputStream());
            requestHandler.handle(request, response);
            request.close();
            response.close();
        } catch (IOException ex) {
            // Failures are only logged, with the client host name, so the pool thread is free for
            // the next connection.
            log.error("Request analyzing error from [" + socket.getInetAddress().getHostName() + "] : "
                    + ex.getMessage());
        } finally {
            // The connection ends also when the handler fails.
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
    }
}
