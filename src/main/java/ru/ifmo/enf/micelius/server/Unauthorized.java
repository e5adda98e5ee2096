/*
 * Answers 401 Unauthorized with an HTML content type and an immediate Refresh to the auth target,
 * sending only the header.
 */
package ru.ifmo.enf.micelius.server;

import java.io.IOException;

import ru.ifmo.enf.micelius.server.header.HeaderElement;
import ru.ifmo.enf.micelius.server.header.MultiHeader;

public class Unauthorized implements RequestHandler {


    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        // A fresh header, so elements added before this handler ran are dropped. Pending cookies
        // are still sent by sendHeader.
        response.setHeader(new MultiHeader(401, "Unauthorized"));
        response.getHeader().addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE, HeaderElement.Value.TEXT_HTML));
        response.getHeader().addHeaderElement(new HeaderElement(HeaderElement.Type.REFRESH, "0" + " ;" + AuthUserConsts.REFRESH_TO_AUTH.toString()));

        response.sendHeader();
    }
}
