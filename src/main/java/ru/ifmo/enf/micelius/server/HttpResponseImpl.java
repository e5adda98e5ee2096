/*
 * Writes an HTTP response to a socket's output stream. A MultiHeader starting as 200 OK gathers
 * header elements until it is written once as text, and body bytes must follow it. Cookies from
 * addCookie become Set-Cookie elements only inside sendHeader, which redirectToUrl also uses.
 * sendFile writes the header itself, then the file bytes. The dispatcher calls close last.
 */
package ru.ifmo.enf.micelius.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.ifmo.enf.micelius.server.header.HeaderElement;
import ru.ifmo.enf.micelius.server.header.HttpHeader;
import ru.ifmo.enf.micelius.server.header.MultiHeader;

/**
 * The HttpResponseImpl implements {@link HttpResponse}.
 *
 */
public class HttpResponseImpl implements HttpResponse {

    /**
     * The output stream of the response.
     */
    private final OutputStream out;

    /**
     * Starts as 200 OK. setHeader replaces it whole, so elements added to the old header are lost.
     */
    private HttpHeader header;

    /**
     * It's processed request or not.
     */
    private boolean processed = false;

    /**
     * Held here until sendHeader copies them into the header.
     */
    private List<Cookie> cookies = new ArrayList<>();

    /**
     * Creates new response, specified output stream of response.
     *
     * @param out specified output stream of response.
     * @throws IOException
     */
    public HttpResponseImpl(OutputStream out) throws IOException {
        this.out = out;
        header = new MultiHeader(200, "OK");
    }

    @Override
    public void redirectToUrl(String url) throws IOException {
        // The status stays whatever the header holds, 200 unless replaced. No body is written, so
        // the client gets only the header with an immediate Refresh.
        header.addHeaderElement(new HeaderElement(HeaderElement.Type.REFRESH, "0; url=" + url));
        sendHeader();
    }

    @Override
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    @Override
    public boolean isProcessed() {
        return processed;
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public void write(byte[] arr) throws IOException {
        out.write(arr);
    }

    @Override
    public void write(byte[] arr, int position, int length) throws IOException {
        out.write(arr, position, length);
    }

    @Override
    public void sendFile(File file) throws IOException {
        long fileLength = file.length();

        // For .htm, .html, .tmp, .js and .css only a content type is set. Any other file gets a
        // Content-Length equal to its size and no content type.
        if (file.getAbsolutePath().endsWith(".htm") || file.getAbsolutePath().endsWith(".html")
                || file.getAbsolutePath().endsWith(".tmp")) {
            header.addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE, HeaderElement.Value.TEXT_HTML));
        } else if (file.getAbsolutePath().endsWith(".js")) {
            header.addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE, "text/javascript"));
        } else if(file.getAbsolutePath().endsWith(".css")){
            header.addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE, "text/css"));
        } else {
            header.addHeaderElement(new HeaderElement("Content-Length", fileLength + ""));
        }

        // Cookies are not added here, unlike in sendHeader.
        write(header.toHttpHeaderString().getBytes());

        InputStream is = new FileInputStream(file);
        try {
            int read;
            byte[] buffer = new byte[1024];
            // Copies the file in chunks of up to 1024 bytes until read returns -1 at end of file.
            while ((read = is.read(buffer)) > 0) {
                write(buffer, 0, read);
            }
        } finally {
            // Runs even when a write fails, so the file handle is released.
            is.close();
        }
    }

    @Override
    public void setHeader(HttpHeader header) {
        this.header = header;
    }

    @Override
    public HttpHeader getHeader() {
        return header;
    }

    @Override
    public void sendHeader() throws IOException {
        // Cookies added after this call are not sent, because the header is already written.
        for (Cookie cookie : cookies) {
            header.addHeaderElement(new HeaderElement("Set-Cookie",cookie.toString()));
        }

        out.write(header.toHttpHeaderString().getBytes());
    }

    @Override
    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    @Override
    public List<Cookie> getCookies() {
        // A read-only view; later addCookie calls still show through it.
        return Collections.unmodifiableList(cookies);
    }

    @Override
    public void removeCookie(String name) {
        Iterator<Cookie> iterator = cookies.iterator();
        while (iterator.hasNext()) {
            // Removes every cookie with the name, not only the first. The iterator's remove avoids
            // a ConcurrentModificationException.
            if (iterator.next().getName().equals(name)) {
                iterator.remove();
            }
        }
    }

    @Override
    public void removeCookies() {
        cookies.clear();
    }

    @Override
    public void close() throws IOException {
        // Flushes buffered bytes before closing the stream.
        out.flush();
        out.close();
    }
}
