/*
 * Checks that a Cookie's entries survive a round trip: written with toString, then parsed back
 * from the value part of that header, with the Path attribute written after it.
 */
package ru.ifmo.enf.micelius.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CookieTest {

    @Test
    void entriesWrittenAreReadBack() {
        Map<String, String> entries = new HashMap<>();
        entries.put("login", "bob");
        entries.put("pass-hash", "0a1b");
        Cookie written = new Cookie("micelius-auth", entries);
        written.setAttribute(Cookie.CookieAttributes.PATH, "/");

        String header = written.toString();
        // Everything after the first "; " is the attribute list, each attribute ending in "; ", so
        // a single Path gives exactly "Path=/; ".
        assertEquals("Path=/; ", header.substring(header.indexOf("; ") + 2));
        // The value lies between "micelius-auth=" and the first ';', and parsing it must give back
        // both entries.
        Cookie read = new Cookie("micelius-auth", header.substring("micelius-auth=".length(), header.indexOf(';')));
        assertEquals(entries, read.getEntries());
    }
}
