package ru.ifmo.enf.micelius.server.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Copies the view resources into the work dir.
 *
 */
public class FileUtils {

    private static final Logger log = Logger.getLogger(FileUtils.class);

    private static final String VIEW_PREFIX = "view/";

    /**
     * Copies each named resource into the work dir, without its 'view/' prefix, so that
     * 'view/auth/auth.xml' lands at 'auth/auth.xml' under it.
     *
     * @param workDir the work dir.
     * @param names names of the class path resources.
     */
    public void unpackViewTo(File workDir, Collection<String> names) {
        for (String name : names) {
            File target = new File(workDir, name.startsWith(VIEW_PREFIX) ? name.substring(VIEW_PREFIX.length()) : name);
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("Can't unpack " + name + " to " + target + ": " + e.getMessage());
            }
        }
    }
}
