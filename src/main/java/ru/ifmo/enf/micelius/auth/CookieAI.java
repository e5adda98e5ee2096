package ru.ifmo.enf.micelius.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.auth.base.UserInterface;
import ru.ifmo.enf.micelius.server.Cookie;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;
import ru.ifmo.enf.micelius.server.util.DigestUtils;

public class CookieAI implements AuthInterface {

    /**
     * How long a log-in lasts: a day.
     */
    private static final long SESSION_MILLIS = 24 * 60 * 60 * 1000L;

    private final UserInterface userInterface;

    /**
     * The open sessions: the random id that the cookie holds, to the login and the time that the
     * session ends. They are kept in memory, so a restart ends them all.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private record Session(String login, long end) {
    }

    public CookieAI(UserInterface userInterface) {
        this.userInterface = userInterface;
    }

    private void setCookie(InnerUser user, HttpResponse response) {
        String session = DigestUtils.generatePassAdd();
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> s.end() < now);
        sessions.put(session, new Session(user.getLogin(), now + SESSION_MILLIS));

        Map <String, String> fields = new HashMap<String, String>();
        fields.put("login",user.getLogin());
        fields.put("name",user.getName());
        fields.put("session", session);

        Cookie authCookie = new Cookie(COOKIE_NAME, fields);
        authCookie.setAttribute(Cookie.CookieAttributes.PATH, "/");
        response.addCookie(authCookie);
    }

    @Override
    public InnerUser doAuth(String login, String password, HttpResponse response) {

        //get user by login
        InnerUser user = userInterface.getUser(login);

        //check user exist
        if (user == null) {
            response.removeCookies();
            return null;
        }

        // calculate pass hash
        String hashedPass = DigestUtils.calculateHash(password, user.getPassAdd());

        // check pass hash
        if (user.getPassHash().equals(hashedPass)) {
            //set auth cookie
            setCookie(user, response);
            return user;
        }

        //reset cookies and return null
        response.removeCookies();
        return null;
    }

    @Override
    public InnerUser addUser(String login, String name, String password, HttpResponse response) {
        //check user exist
        if (userInterface.getUser(login) != null) {
            return null;
        }
        //create pass add
        String passAdd = DigestUtils.generatePassAdd();

        //hash password
        String hashedPass = DigestUtils.calculateHash(password, passAdd);

        //create user
        InnerUser user = userInterface.addUser(login, name, hashedPass, passAdd);

        //set cookies
        setCookie(user, response);

        return user;
    }

    @Override
    public InnerUser getUser(HttpRequest request) {
        InnerUser user = null;

        //find auth-cookie
        for (Cookie cookie : request.getCookies()) {
            if (cookie.getName().trim().equals(COOKIE_NAME)) {
                InnerUser candidate = userInterface.getUser(cookie.getEntry("login"));
                Session session = sessions.get(String.valueOf(cookie.getEntry("session")));
                if (candidate != null && session != null && session.login().equals(candidate.getLogin())
                        && session.end() > System.currentTimeMillis()) {
                    user = candidate;
                } else {
                    user = null;
                }
            }
        }

        return user;
    }
}
