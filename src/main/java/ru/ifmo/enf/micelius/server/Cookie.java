/*
 * A cookie whose value encodes a string map as "key>>value" pairs joined by "&". The string
 * constructor parses the value into entries, and the map constructor builds the value from the
 * map, so the two stay consistent at construction. Attributes added with setAttribute are rendered
 * by toString after name=value, with Secure and HttpOnly written as bare flags and the others as
 * Name=value.
 */
package ru.ifmo.enf.micelius.server;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Куки, передаваемые сервером
 *
 */
public class Cookie {

    public static enum CookieAttributes {
        DOMAIN("Domain"),
        EXPIRES("Expires"),
        PATH("Path"),
        SECURE("Secure"),
        HTTPONLY("HttpOnly");

        private final String text;

        CookieAttributes(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final String name;
    private final String value;
    /**
     * With the map constructor this is the caller's map itself, so later changes to it show in
     * getEntry but not in value.
     */
    private Map<String, String> entries;
    /**
     * A HashMap, so the order of attributes in toString is not fixed.
     */
    private final Map<CookieAttributes, String> attributes = new HashMap<>();

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
        entries = parseSource(value);
    }

    public Cookie(String name, Map<String, String> value) {
        this.name = name;
        this.value = entriesToString(value);
        this.entries = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setAttribute(CookieAttributes attr, String value) {
        attributes.put(attr, value);
    }

    public String getEntry(String key) {
        return entries.get(key);
    }

    public Map<String, String> getEntries() {
        return Collections.unmodifiableMap(entries);
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        // Example: name "s", value "a>>1" and Path "/" give "s=a>>1; Path=/; ", ending with "; "
        // whenever any attribute is set.
        res.append(name).append("=").append(value);
        if (attributes.size() > 0) {
            res.append("; ");
            for (CookieAttributes attr : attributes.keySet()) {
                if (attr == CookieAttributes.SECURE ||
                        attr == CookieAttributes.HTTPONLY) {
                    res.append(attr).append("; ");
                } else {
                    res.append(attr).append("=").
                            append(attributes.get(attr)).append("; ");
                }
            }
        }
        return res.toString();
    }

    private String entriesToString(Map<String, String> value) {
        StringBuilder res = new StringBuilder();
        /*
         * Строим строку ключей и значений типа a>>b&c>>d&e>>f&...n>>m
         * где в качестве разделителей используются шаблоны >> и &, что
         * и позволяет фильтровать разделители в строке. Шаблоны любые
         * главное нужно согласовать паттерны парсера и строителя строки.
         */
        for (String key : value.keySet()) {
            // Example: {a=1, b=2} gives "a>>1&b>>2&" before the trim below; pair order follows the
            // map's iteration.
            res.append(key).append(">>").append(value.get(key)).append("&");
        }
        // Drops the trailing "&" left by the loop; an empty map gives "".
        if (res.length() > 0 && res.charAt(res.length() - 1) == '&') {
            res.setLength(res.length() - 1);
        }
        return res.toString();
    }

    private Map<String, String> parseSource(String value) {
        Map<String, String> res = new HashMap<>();
        try {
            // Example: "a>>1&bad&c>> 3" gives {a=1, c=3}: "bad" has no ">>" and is dropped, values
            // are trimmed, and in "a>>b>>c" only "b" is kept. A null value ends in an empty map.
            String[] entries = value.split("&");
            for (String s : entries) {
                String[] t = s.split(">>");
                if (t.length > 1) {
                    res.put(t[0], t[1].trim());
                }
            }
        } catch (NullPointerException | IndexOutOfBoundsException e) {

        }
        return res;
    }
}
