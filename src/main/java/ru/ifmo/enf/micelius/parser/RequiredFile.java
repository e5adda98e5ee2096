package ru.ifmo.enf.micelius.parser;

/**
 * A file that a web-app page requires: its src and its rel (js, css, icon or html).
 *
 */
public class RequiredFile {

    private final String name;
    private final String type;

    public RequiredFile(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
