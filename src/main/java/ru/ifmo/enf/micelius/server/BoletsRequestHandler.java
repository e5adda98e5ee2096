/*
 * Dispatches a request to the Bolet whose name is the request path with every "/" removed, runs it
 * with request and response adapters from DefaultBoletSupport, and writes its data map plus its
 * errors as one JSON object. When built with an AuthInterface, an AuthHandler runs on the same
 * request first and processing continues afterwards in every case. An unknown bolet name writes
 * nothing and is only logged.
 */
package ru.ifmo.enf.micelius.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.ifmo.enf.micelius.auth.AuthHandler;
import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.core.Bolet;
import ru.ifmo.enf.micelius.core.BoletsContainer;
import ru.ifmo.enf.micelius.core.DefaultBoletSupport;
import ru.ifmo.enf.micelius.core.InnerResponse;
import ru.ifmo.enf.micelius.server.header.HeaderElement;

/**
 * Обрабатывает запросы пользователя к определённому болету моделирования.
 *
 */

public class BoletsRequestHandler implements RequestHandler {

    private static final Logger log = Logger.getLogger(BoletsRequestHandler.class);

    private final BoletsContainer boletsContainer;
    private final DefaultBoletSupport boletSupport;
    /**
     * null when built with the one-argument constructor, which skips the auth step entirely.
     */
    private final RequestHandler authHandler;

    public BoletsRequestHandler(BoletsContainer boletsContainer) {
        this.boletsContainer = boletsContainer;
        boletSupport = new DefaultBoletSupport();
        authHandler = null;
    }

    public BoletsRequestHandler(BoletsContainer boletsContainer, AuthInterface ai) {
        this.boletsContainer = boletsContainer;
        boletSupport = new DefaultBoletSupport();
        authHandler = new AuthHandler(ai);
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        // The auth handler may already have written to the response; its outcome is not checked
        // before the bolet runs.
        if (authHandler != null) {
            authHandler.handle(request, response);
        }
        // Every slash is removed, not just the leading one: "/calc/" gives "calc" and "/a/b" gives
        // "ab".
        String boletName = request.getPath().replace("/", "");
        Bolet bolet = boletsContainer.getBolet(boletName);
        if (bolet != null) {
            InnerResponse innerResponse = boletSupport.createResponse(response);
            bolet.process(boletSupport.createRequest(request), innerResponse);
            Map<String, Object> data = innerResponse.getData();
            // The bolet's own data map is changed in place, and any entry it put under "errors" is
            // overwritten.
            data.put("errors", innerResponse.getErrors());
            String json = new Gson().toJson(data);
            if (json != null) {
                response.getHeader().
                        addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE,
                                HeaderElement.Value.APPLICATION_JSON));
                response.sendHeader();
                response.write((json + "\n").getBytes());
            } else {
                log.info("Null data. Bolet name " + boletName);
            }
        } else {
            // No status or body is sent for a missing bolet, only this log line.
            log.error("Can't find bolet " + boletName);
        }
    }
}
