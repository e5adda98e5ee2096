/*
 * Handles a request by parsing an XML application descriptor with SAX through SurveyReader, which
 * records the title, auth requirement and required files, and fetches data from back-end methods
 * while parsing. handle copies those results into this object's fields, then answers with either
 * the raw concatenated back-end bodies or an HTML page that getPage builds from the same fields.
 * Because the fields are shared between handle and getPage, handle is synchronized, and getPage
 * called before any successful handle renders the defaults. When the descriptor demands auth that
 * the user lacks, the request goes to Unauthorized, and parse or configuration failures produce
 * only a 417 header.
 */
package ru.ifmo.enf.micelius.parser;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ru.ifmo.enf.micelius.auth.base.User;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;
import ru.ifmo.enf.micelius.server.RequestHandler;
import ru.ifmo.enf.micelius.server.Unauthorized;
import ru.ifmo.enf.micelius.server.header.HeaderElement;
import ru.ifmo.enf.micelius.server.header.MultiHeader;

/**
 * Этот класс занимается разбором запросов к front-end (т.е. пакеты-зависимости
 * перетаскиваем с back-end на front-end кусочек), ответы на которые хранятся на
 * back-end, а пересылаются на front-end (страничку то можно хранить и на
 * клиенсткой машенке ничто не мешает).
 */
public class DefensorXml implements RequestHandler {

    private static final Logger log = Logger.getLogger(DefensorXml.class);

    /**
     * Query parameter name: a value of "json" in any letter case selects the raw back-end text
     * instead of the HTML page.
     */
    static final String RESPONSE_TYPE = "response_type";

    /**
     * These defaults are what getPage renders until a handle call completes parsing; they are then
     * replaced and never reset, even when a later parse fails.
     */
    private Map<String, String> responseOnMethod = Collections.emptyMap();
    private List<RequiredFile> requiredFiles = Collections.emptyList();
    private String applicationTitle = "Empty page";
    /**
     * Descriptor to parse; its parent directory is also the base for resolving "html" required
     * files in getPage.
     */
    private final File xmlFile;
    private String responseToStr;
    /**
     * Passed to each SurveyReader, which checks its id for auth and serializes it into every
     * back-end request.
     */
    private final User user;

    public DefensorXml(File xmlFile, User user) {
        this.xmlFile = xmlFile;
        this.user = user;
    }

    @Override
    public synchronized void handle(HttpRequest request, HttpResponse response)
            throws IOException {
        // Здесь происходит основная работа.
        try {
            // A new parser is built per call, with external general and parameter entities
            // disabled so the descriptor cannot pull in outside content.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // The request's query string is forwarded to every back-end method the descriptor
            // names.
            SurveyReader surveyReader = new SurveyReader(request.getQueryString(), user);
            xr.setContentHandler(surveyReader);
            // Parsing drives SurveyReader's callbacks, which open sockets to the back-ends, so
            // this call lasts as long as all those exchanges.
            xr.parse(new InputSource(xmlFile.getAbsolutePath()));

            if (surveyReader.isNeedAuth()) {
                new Unauthorized().handle(request, response);
                return;
            }

            // Copied under the method lock; getPage and the json branch below read these fields,
            // so they reflect the most recent successful parse.
            responseOnMethod = surveyReader.getResponseOnMethod();
            requiredFiles = surveyReader.getRequiredFiles();
            responseToStr = surveyReader.getResponseToStr();
            applicationTitle = surveyReader.getTitle();


        } catch (SAXException se) {
            // On a SAX failure only a 417 header is written and the fields keep the previous
            // request's values.
            response.write(new MultiHeader(417, "Expectation Failed")
                    .toHttpHeaderString().getBytes());
            return;
        } catch (ParserConfigurationException pce) {
            response.write(new MultiHeader(417, "Expectation Failed")
                    .toHttpHeaderString().getBytes());
            return;
        }

        // The content type is text/html in both branches, including the json one.
        HeaderElement headerElement = new HeaderElement(HeaderElement.Type.CONTENT_TYPE,
                HeaderElement.Value.TEXT_HTML);
        response.getHeader().addHeaderElement(headerElement);
        response.sendHeader();


        // Example: ?response_type=JSON lowercases to "json", so the body is the concatenation of
        // every back-end response, with no page markup.
        if (request.getParameter(RESPONSE_TYPE) != null && request.getParameter(RESPONSE_TYPE).toLowerCase().equals("json")) {
            response.write(responseToStr.getBytes());
        } else {
            response.write(getPage().getBytes());
        }
    }

    /**
     * Builds the page from the fields: title, one script per back-end variable,
     * icon/script/stylesheet links in the head, then a body with an empty "content" div followed
     * by the inlined html fragments.
     */
    public String getPage() {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n" +
                "        \"http://www.w3.org/TR/html4/loose.dtd\">\n");
        sb.append("<html>\n");
        sb.append("<head>" + "\n");
        sb.append("	<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" + "\n");
        sb.append("	<title>").append(applicationTitle).append("</title>" + "\n");
        // Gson turns each body into a JS string literal that JSON.parse decodes, e.g. body {"a":1}
        // gives var dataFromBackEnd = JSON.parse("{\"a\":1}"); a failed call stored as "null"
        // yields null. The key is inserted unquoted as the variable name.
        for (Map.Entry<String, String> entry : responseOnMethod.entrySet()) {
            sb.append("	<script type=\"text/javascript\">" + "\n  ").append(
                    "		var ").append(entry.getKey())
                    .append(" = JSON.parse(").append(new Gson().toJson(entry.getValue())).
                    append(");\n").append("	 </script>" + "\n");
        }
        // Html fragments are gathered apart because the loop is still writing the head; they are
        // appended after the body opens.
        StringBuilder builderInBody = new StringBuilder();
        for (RequiredFile requiredFile : requiredFiles) {
            // Types are matched ignoring case; a type matching none of the four adds nothing.
            if (requiredFile.getType().equalsIgnoreCase("icon")) {
                sb.append("	<link rel=\"icon\" href=\"").
                        append(requiredFile.getName()).append("\"" +
                        " type=\"image/x-icon\"></link>" + "\n");
            }
            if (requiredFile.getType().equalsIgnoreCase("js")) {
                sb.append("	<script type=\"text/javascript\" src=\"").
                        append(requiredFile.getName()).
                        append("\"language=\"JavaScript\"></script>" + "\n");
            }
            if (requiredFile.getType().equalsIgnoreCase("css")) {
                sb.append("	<link rel=\"stylesheet\" type=\"text/css\" href=\"")
                        .append(requiredFile.getName())
                        .append("\"/> " + "\n");
            }
            // The fragment path is resolved against the descriptor's directory, and a name that is
            // not an existing regular file is skipped silently.
            if (requiredFile.getType().equalsIgnoreCase("html")) {
                // Создаем дочерний файл
                File file = new File(this.xmlFile.getParentFile(),
                        requiredFile.getName());
                // читаем содержимое в sb;
                if (file.isFile()) {
                    builderInBody.append(readHtmlBlocks(file));
                }
            }
        }
        sb.append("</head> " + "\n");
        sb.append("<body> " + "\n" + "	 <div id=\"content\"></div> \n");
        sb.append(builderInBody).append("</body>" + "\n");
        sb.append("</html>" + "\n");

        return sb.toString();
    }

    /**
     * Reads the file as UTF-8, splitting on "\n" and re-adding "\n" after each piece, so the
     * result always ends with a newline and any "\r" stays in place. If the file cannot be opened,
     * the stack trace is printed and a "do not load" message with the absolute path goes into the
     * page instead.
     */
    private String readHtmlBlocks(File file) {
        StringBuilder sb = new StringBuilder();
        try (Scanner sc = new Scanner(file, "utf8")) {
            sc.useDelimiter("\n");
            while (sc.hasNext()) {
                sb.append(sc.next()).append("\n");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            sb.append("do not load htmlFile :").append(file.getAbsolutePath());
        }
        return sb.toString();
    }
}
