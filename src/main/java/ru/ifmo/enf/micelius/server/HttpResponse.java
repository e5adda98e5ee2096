package ru.ifmo.enf.micelius.server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import ru.ifmo.enf.micelius.server.header.HttpHeader;

/**
 * The HttpResponse declared all variants of response for users.
 *
 */
public interface HttpResponse {

    /**
     * Redirect to specified url forcibly.
     *
     * @param url specified url.
     * @throws IOException
     */
    public void redirectToUrl(String url) throws IOException;

    /**
     * Accepts that data is processed.
     *
     * @param processed data is processed.
     */
    public void setProcessed(boolean processed);

    /**
     * Returns whether data is processed.
     *
     * @return whether data is processed.
     */
    public boolean isProcessed();

    /**
     * Returns output stream of response.
     *
     * @return output stream of response.
     */
    public OutputStream getOutputStream() throws IOException;

    /**
     * Write specified bytes to the output stream.
     *
     * @param bytes specified bytes.
     * @throws IOException
     */
    public void write(byte[] bytes) throws IOException;

    /**
     * Write specified bytes to the output stream. The process of writing have to
     * start from a specified position and continue during specified length.
     *
     * @param arr specified bytes.
     * @param position specified position.
     * @param length specified length.
     * @throws IOException
     */
    public void write(byte[] arr, int position, int length) throws IOException;

    /**
     * Sends file to the output stream.
     *
     * @param file specified file.
     * @throws IOException
     */
    public void sendFile(File file) throws IOException;

    /**
     * Set specified header.
     * @param header header
     */
    public void setHeader(HttpHeader header);

    /**
     * Returns current response header
     * @return header
     */
    public HttpHeader getHeader();

    /**
     * In HttpResponseImpl this adds one Set-Cookie element per queued cookie and then writes the
     * header. Cookies added after the call are not sent.
     */
    public void sendHeader() throws IOException;

    /**
     * Queued until sendHeader. sendFile writes the header without adding queued cookies.
     */
    public void addCookie(Cookie cookie);

    /**
     * Read-only view of the queued cookies.
     */
    public List<Cookie> getCookies();

    /**
     * Removes every queued cookie that has this name.
     */
    public void removeCookie(String name);

    public void removeCookies();

    /**
     * Closes the response. It's everything sent.
     *
     * @throws IOException
     */
    public void close() throws IOException;
}
