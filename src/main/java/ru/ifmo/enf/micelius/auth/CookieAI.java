package ru.ifmo.enf.micelius.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import ru.ifmo.enf.micelius.auth.base.AuthInterface;
import ru.ifmo.enf.micelius.auth.base.UserInterface;
import ru.ifmo.enf.micelius.server.Cookie;
import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;
import ru.ifmo.enf.micelius.server.util.DigestUtils;

public class CookieAI implements AuthInterface {

    private final UserInterface userInterface;

    public CookieAI(UserInterface userInterface) {
        this.userInterface = userInterface;
    }

    private void setCookie(InnerUser user, HttpResponse response) {
        Map <String, String> fields = new HashMap<String, String>();
        fields.put("login",user.getLogin());
        fields.put("name",user.getName());
        fields.put("pass-hash",user.getPassHash());
        fields.put("pass-add",user.getPassAdd());

        Cookie authCookie = new Cookie("micelius-auth", fields);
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
            if (cookie.getName().trim().equals("micelius-auth")) {
                InnerUser candidate = userInterface.getUser(cookie.getEntry("login"));
                String cookieHash = cookie.getEntry("pass-hash");
                if (candidate != null && hashMatches(candidate.getPassHash(), cookieHash)) {
                    user = candidate;
                } else {
                    user = null;
                }
            }
        }

        return user;
    }

    private static boolean hashMatches(String stored, String supplied) {
        if (stored == null || supplied == null) {
            return false;
        }
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                supplied.getBytes(StandardCharsets.UTF_8));
    }
}
