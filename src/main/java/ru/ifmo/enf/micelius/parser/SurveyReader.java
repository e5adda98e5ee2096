/*
 * SAX handler that reads an application descriptor and, while parsing, calls back-end services. A
 * web-app element sets the title and, with auth="yes" and a user whose id is negative, the
 * needAuth flag that stops all later http and method handling. An http element sets the host and
 * port that its nested method elements use: each method sends the user as URL-encoded JSON in a
 * POST to that host and stores the response body under a variable name. Closing http clears host
 * and port, and every required element is listed whether or not auth is needed.
 */
package ru.ifmo.enf.micelius.parser;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.ifmo.enf.micelius.auth.base.User;
import ru.ifmo.enf.micelius.server.header.HeaderElement;

class SurveyReader extends DefaultHandler {

    /**
     * Used when a method element has no var_name; several such methods then share this name and
     * their bodies are concatenated.
     */
    private static final String DEFAULT_VAR_NAME = "dataFromBackEnd";

    private static final Logger log = Logger.getLogger(SurveyReader.class);

    private final List<RequiredFile> requiredFiles;

    private final Map<String, String> responseOnMethod;

    private String applicationTitle = "application";

    /**
     * null and -1 mean "not inside an http element"; method elements seen then are ignored.
     */
    private String host = null;
    private int port = -1;

    private boolean needAuth;
    private boolean auth;

    /**
     * Every response body in document order, whatever its variable name; this is the text
     * DefensorXml sends for json requests.
     */
    private final StringBuffer responseToStr;

    /**
     * Appended after "?" to each POST path when non-empty.
     */
    private final String queryString;
    private final User user;

    public SurveyReader(String queryString, User user) {

        // инициализируем хранилище описанных файлов
        this.requiredFiles = new ArrayList<>();
        // инициализируем хранилище ответов
        this.responseOnMethod = new HashMap<>();
        // инициализируем хранилище преобразованных
        this.responseToStr = new StringBuffer();

        this.user = user;
        auth = false;
        this.queryString = queryString;
        needAuth = false;
    }

    public synchronized void startElement(String uri,
                                          String localName, String qName, Attributes atts)
            throws SAXException {

        // Any NullPointerException raised while handling an element is swallowed, so the rest of
        // that element is skipped and parsing continues.
        try {
            if (qName.equals("web-app")) {
                // Only a present auth attribute is checked; "yes" matches in any case, and auth
                // stays true once set.
                if (atts.getValue("auth") != null) {
                    if (atts.getValue("auth").equalsIgnoreCase("yes")) {
                        auth = true;
                    }
                    if (auth && user.getId() < 0) {
                        needAuth = true;
                    }
                }

                if (atts.getValue("title") != null) {
                    applicationTitle = atts.getValue("title");
                }
            }
            // Once needAuth is set, no socket is opened for the rest of the document.
            if (!needAuth) {
                if (qName.equals("http")) {
                    host = atts.getValue("url");
                    port = Integer.parseInt(atts.getValue("port"));
                }

                if (qName.equals("method")) {
                    if (host != null && port != -1) {
                        String varName = atts.getValue("var_name");
                        if (varName == null) {
                            varName = DEFAULT_VAR_NAME;
                        }
                    // One new connection per method element, closed by try-with-resources after
                    // the response is read.
                    try (Socket socket = new Socket(host, port)) {
                        String method = atts.getValue("name");
                        BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
                        StringBuffer request = new StringBuffer();
                        // Example: name="getData" and query "a=1" give the request line "POST
                        // /getData?a=1 HTTP/1.1".
                        request.append("POST /");
                        request.append(method);
                        if (queryString != null && !queryString.equals("")){
                            request.append("?").append(queryString);
                        }
                        request.append(" HTTP/1.1\r\n");
                        request.append(new HeaderElement("Host", host + ":" + port).toString())
                                .append("\r\n");
                        request.append(new HeaderElement(HeaderElement.Type.CONTENT_TYPE,
                                "user_in_json").toString()).append("\r\n");
                        // The answer is read up to the end of the stream, so the back-end must close it.
                        request.append(new HeaderElement("Connection", "close").toString()).append("\r\n");

                        // Serialized with the runtime class so subclass fields are included;
                        // URLEncoder output is ASCII, so the string length used for Content-Length
                        // equals the byte count.
                        String postData = new Gson().toJson(user, user.getClass());
                        postData = URLEncoder.encode(postData, "utf8");
                        request.append(new HeaderElement("Content-Length",
                                postData.length() + "").toString()).append("\r\n\r\n");

                        request.append(postData);
                        outputStream.write(request.toString().getBytes());
                        outputStream.flush();



                        BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream());
                        Scanner scanner = new Scanner(inputStream);
                        scanner.useDelimiter("\n");
                        String body = "";
                        // Only the body, the lines after the first empty one, is kept.
                        boolean inBody = false;
                        // Lines split on "\n" are joined with no separator; a header terminator
                        // "\r" trims to empty and starts the body, while "\r" inside body lines is
                        // kept.
                        while (scanner.hasNext()) {
                            String line = scanner.next();
                            if (inBody) {
                                body += line;
                            } else if (line.trim().isEmpty()) {
                                inBody = true;
                            }
                        }
                        responseToStr.append(body);
                        // A repeated variable name concatenates bodies, e.g. "[1]" then "[2]"
                        // gives "[1][2]".
                        String prev = responseOnMethod.get(varName);
                        if (prev != null) {
                            responseOnMethod.put(varName, prev + body);
                        } else {
                            responseOnMethod.put(varName, body);
                        }

                    } catch (IOException e) {
                        log.error(e);
                        // On any I/O failure the variable becomes "null", replacing earlier bodies
                        // under that name; responseToStr is left unchanged.
                        responseOnMethod.put(varName, "null");
                    }
                }
            }

            }
            // Recorded even after needAuth is set; the src and rel attributes are passed in that
            // order.
            if (qName.equals("required")) {
                requiredFiles.add(new RequiredFile(atts.getValue("src"), atts.getValue("rel")));
            }
        } catch (NullPointerException npe) {
            // TODO - этого не должно быть!
        }

    }

    /**
     * Leaving an http element clears its host and port, so method elements after it are skipped
     * until the next http.
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (qName.equals("http")) {
            port = -1;
            host = null;
        }
    }

    // Геттеры

    public List<RequiredFile> getRequiredFiles() {
        // Read-only view over the live list, not a copy.
        return Collections.unmodifiableList(requiredFiles);
    }

    public Map<String, String> getResponseOnMethod() {
        return Collections.unmodifiableMap(responseOnMethod);
    }

    public String getResponseToStr() {
        return responseToStr.toString();
    }

    public boolean isNeedAuth() {
        return needAuth;
    }

    public String getTitle() {
        return applicationTitle;
    }
}
