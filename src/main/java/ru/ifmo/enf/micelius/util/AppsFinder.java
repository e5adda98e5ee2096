package ru.ifmo.enf.micelius.util;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ifmo.enf.micelius.server.HttpRequest;
import ru.ifmo.enf.micelius.server.HttpResponse;
import ru.ifmo.enf.micelius.server.RequestHandler;
import ru.ifmo.enf.micelius.server.header.HeaderElement;

/**
 * Answers the list of apps in the work dir: a JSON array of the paths of its '.xml' files and
 * of its subfolders' ones, from the work dir and starting with '/'.
 *
 */
public class AppsFinder implements RequestHandler {

    private final File workDir;

    public AppsFinder(File workDir) {
        this.workDir = workDir;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        Path root = workDir.toPath();
        List<String> apps;
        try (Stream<Path> paths = Files.walk(root)) {
            apps = paths.filter(path -> path.toString().endsWith(".xml") && Files.isRegularFile(path))
                    .map(path -> "/" + root.relativize(path).toString().replace(File.separatorChar, '/'))
                    .sorted()
                    .collect(Collectors.toList());
        }

        response.getHeader().addHeaderElement(new HeaderElement(HeaderElement.Type.CONTENT_TYPE,
                HeaderElement.Value.APPLICATION_JSON));
        response.sendHeader();
        response.write(new Gson().toJson(apps).getBytes());
    }
}
