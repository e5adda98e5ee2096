package ru.ifmo.enf.micelius.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import ru.ifmo.enf.micelius.auth.SimpleUser;
import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.auth.base.User;
import ru.ifmo.enf.micelius.parser.DefensorXml;
import ru.ifmo.enf.micelius.server.header.MultiHeader;
import ru.ifmo.enf.micelius.server.util.FileUtils;
import ru.ifmo.enf.micelius.util.AppsFinder;
import ru.ifmo.enf.micelius.util.ResourceList;

/**
 * The FrontendHttpRequestHandler processes file search in the work dir and
 * selectd sending files to client, file table, and xml files which is described
 * in {@link DefensorXml}.
 *
 */
public class FrontendHttpRequestHandler implements RequestHandler {

    private final RequestHandler fileTableSender;
    private final AuthInterface authInterface;
    private final Collection<String> authView;

    /**
     * The work dir. All requests are accepted with this way to some file.
     */
    private final File workDir;

    /**
     * Creates new handler, specified work dir and sender.
     *
     * @param workDir work dir. All requests are accepted with this way to some
     * file.
     */
    public FrontendHttpRequestHandler(File workDir) {
        this.workDir = workDir;
        this.fileTableSender = new FileTableSender();
        // With no auth interface every GET user is anonymous (id -1), and directory listings need
        // no login.
        this.authInterface = null;
        this.authView = new ArrayList<>();

        // Copies the bundled view resources into the work dir on construction, so they are served
        // like any other file under it.
        new FileUtils().unpackViewTo(workDir, ResourceList.getResources(Pattern.compile("view/[a-zA-Z||{/}]+\\.[a-zA-Z]+")));
    }

    public FrontendHttpRequestHandler(File workDir, AuthInterface authInterface) {
        this.workDir = workDir;
        this.fileTableSender = new FileTableSender();
        this.authInterface = authInterface;
        // Names of the classpath resources under view/auth, used by checkMethodIsAuthFile.
        this.authView = ResourceList.getResources(Pattern.compile("view/auth/[a-zA-Z||{/}]+\\.[a-zA-Z]+"));

        new FileUtils().unpackViewTo(workDir, ResourceList.getResources(Pattern.compile("view/[a-zA-Z||{/}]+\\.[a-zA-Z]+")));
    }

    /**
     * Auth endpoints are matched first, for any request type. After that, GET serves files from
     * the work dir and POST accepts only getApps. A request of any other type gets nothing written
     * here.
     */
    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        /**
         * First we handle the separate methods which are reserved for
         * authentication. If they are not matched, we process the request
         * as usual.
         */
        if (separateMethodAuth(request, response)) {
            return;
        }

        if (request.getType() == HttpRequestType.GET) {

            User user;

            // Maybe user logged in?
            if (authInterface == null) {
                // Id -1 marks an anonymous user. The directory check below treats any negative id
                // as not logged in.
                user = new SimpleUser(-1, null, null);
            } else {
                user = new SimpleUser(authInterface.getUser(request));
            }

            // Canonical paths resolve '..' and links, so the test compares real locations, name by
            // name. For example, '/../etc' or '/../w2' under /srv/w resolves outside /srv/w.
            String workDir = this.workDir.getCanonicalPath();

            File requestFile = new File(workDir + request.getPath());

            // Check the requested file is under the work dir and present
            if (!requestFile.getCanonicalFile().toPath().startsWith(workDir)
                    || !requestFile.exists()) {
                response.write(new MultiHeader(404, "File Not Found").toHttpHeaderString().getBytes());
                return;
            }

            if (requestFile.isDirectory()) {
                // The bare root is redirected to index.xml instead of being listed.
                if (request.getPath().equals("/")) {
                    response.redirectToUrl("http://" + request.getHeader("Host") + "/index.xml");
                } else {

                    // Listing a subdirectory needs a logged-in user only when authentication is
                    // configured.
                    if (authInterface != null) {
                        if (user.getId() >= 0) {
                            fileTableSender.handle(request, response);
                        } else {
                            new Unauthorized().handle(request, response);
                        }
                    } else {
                        fileTableSender.handle(request, response);
                    }
                }

            } else if (requestFile.isFile() && requestFile.canRead()) {
                // XML files are rendered through DefensorXml with the current user instead of
                // being sent raw.
                if (request.getPath().endsWith(".xml")) {
                    new DefensorXml(requestFile, user).handle(request, response);
                } else {
                    response.sendFile(requestFile);
                }

            } else { // a special file
                response.write(new MultiHeader(404, "File Not Found").toHttpHeaderString().getBytes());
            }

            // Dispatch POST request
        } else if (request.getType() == HttpRequestType.POST) {
            // substring(1) drops the leading slash, so only the exact path /getApps is accepted.
            if (request.getPath().substring(1).equals("getApps")) {
                new AppsFinder(workDir).handle(request, response);
            } else {
                response.write(new MultiHeader(405, "Method Not Allowed").toHttpHeaderString().getBytes());
                return;
            }

        }
    }

    /**
     * Handles the separate methods which are reserved for authentication.
     * @param request Http Request.
     * @param response Http Response.
     * @return true if method of request handles here, otherwise false.
     * @throws IOException due response.
     */
    private boolean separateMethodAuth(HttpRequest request, HttpResponse response) throws IOException {
        // Matching is by suffix, so any path that ends with an auth name is taken by an auth
        // handler. This holds in any directory and for both GET and POST.
        String path = request.getPath().substring(1);

        RequestHandler handler = null;

        if (path.endsWith(AuthUserConsts.ADD_USER.toString())) {
            handler = new AddUserHandler(authInterface);
        } else if (path.endsWith(AuthUserConsts.AUTH_USER.toString())) {
            handler = new AuthUserHandler(authInterface);
        } else if (path.endsWith(AuthUserConsts.lOG_OUT_USER.toString())) {
            handler = new LogOutHandler();
        }

        if (handler != null) {
            handler.handle(request, response);
            return true;
        }

        return false;
    }

    /**
     * True only when the path equals 'auth/' followed by one of the authView names.
     */
    private boolean checkMethodIsAuthFile(String path) {
        for (String s : authView) {
            if (("auth/" + s).equals(path)) {
                return true;
            }
        }
        return false;
    }
}
