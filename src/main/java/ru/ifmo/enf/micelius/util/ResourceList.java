package ru.ifmo.enf.micelius.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Lists the resources that stand beside this class: in its jar, or in its class folder.
 *
 */
public class ResourceList {

    private static final Logger log = Logger.getLogger(ResourceList.class);

    /**
     * Returns the names of the resources that match the pattern whole, such as
     * 'view/auth/auth.xml'.
     *
     * @param pattern the pattern of the names.
     * @return the matching names.
     */
    public static Collection<String> getResources(Pattern pattern) {
        List<String> names = new ArrayList<>();
        try {
            File source = new File(ResourceList.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (source.isDirectory()) {
                Path root = source.toPath();
                try (Stream<Path> paths = Files.walk(root)) {
                    paths.map(path -> root.relativize(path).toString().replace(File.separatorChar, '/'))
                            .filter(name -> pattern.matcher(name).matches())
                            .forEach(names::add);
                }
            } else {
                try (ZipFile jar = new ZipFile(source)) {
                    jar.stream().map(ZipEntry::getName)
                            .filter(name -> pattern.matcher(name).matches())
                            .forEach(names::add);
                }
            }
        } catch (IOException | URISyntaxException e) {
            log.error("Can't list resources: " + e.getMessage());
        }
        return names;
    }
}
