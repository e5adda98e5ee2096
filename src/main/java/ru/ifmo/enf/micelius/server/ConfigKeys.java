package ru.ifmo.enf.micelius.server;

/**
 * Holds the configuration key strings for the port, working directory and maximum thread count.
 */
public class ConfigKeys {

    public static final String PORT = "port";
    public static final String WORK_DIR = "workdir";
    public static final String MAX_THREADS = "maxthr";
}
