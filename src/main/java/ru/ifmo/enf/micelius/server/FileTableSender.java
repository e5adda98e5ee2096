/*
 * Answers a directory request with an HTML listing built from the view/FileTable.html resource.
 * The path is resolved under the server's working directory and rejected with 404 unless it stays
 * inside that directory and names a directory. The template's first 60 bytes are copied, then
 * JavaScript lines calling start and addRow are written (a parent row, directories, files and a
 * final Upload.php row), then the rest of the template follows, and the assembled temp file is
 * sent and deleted.
 */
package ru.ifmo.enf.micelius.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

import ru.ifmo.enf.micelius.server.header.MultiHeader;

/**
 * Шлёт таблицу размещённых на сервере файлов в ответ на запрос.
 */
public class FileTableSender implements RequestHandler {

    /**
     * Writes names and paths into the script as JSON strings, so quotes and markup stay text.
     */
    private static final Gson gson = new Gson();

    @Override
    public void handle(HttpRequest request, HttpResponse response) throws IOException {
        String path = request.getPath();

        // Both sides are canonical, so ".." segments and symbolic links are resolved before the
        // containment check; "/../x" ends outside and gets 404.
        File baseDir = Server.getWorkDir().getCanonicalFile();
        File listedDir = new File(Server.getWorkDir() + path).getCanonicalFile();
        if (!listedDir.toPath().startsWith(baseDir.toPath()) || !listedDir.isDirectory()) {
            response.write(new MultiHeader(404, "Not Found")
                    .toHttpHeaderString().getBytes());
            return;
        }

        File toSend = File.createTempFile("fileTableTemp.html", null);

        InputStream stream = getClass().getClassLoader().getResourceAsStream("view/FileTable.html");
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        // The template resource is first copied to a temporary file so it can be read through a
        // FileChannel at byte offsets.
        File sourceCopy = File.createTempFile("fileTableSource.html", null);
        BufferedWriter sourceWriter = new BufferedWriter(new FileWriter(sourceCopy));
        String s = null;
        while ((s = reader.readLine()) != null) {
            sourceWriter.write(s);
            sourceWriter.newLine();
        }
        reader.close();
        sourceWriter.close();
        FileOutputStream foStream = new FileOutputStream(toSend);
        FileChannel dest = foStream.getChannel();
        FileInputStream fiStream = null;
        try {
            fiStream = new FileInputStream(sourceCopy);
        } catch (Exception e) {
            throw new IOException("Can't read FileTable source" + e.getMessage());
        }
        FileChannel source = fiStream.getChannel();
        // The generated script lines are inserted at byte 60 of the template, whatever text stands
        // there.
        source.transferTo(0, 60, dest);
        // The writer shares the file stream with the channel; it is flushed before the second
        // transfer so its text lands ahead of the template's remainder.
        PrintWriter writer = new PrintWriter(foStream);
        writer.println();
        // Ensures a trailing slash: "/docs" becomes "/docs/".
        if (!path.endsWith("/") && !path.equals("/")) {
            path += "/";
        }
        if (!path.equals("/")) {
            writer.println(makeStartScript(path));
            // Example: "/docs/img/" gives "/docs/img", then parent "/docs"; "/docs/" gives
            // "/docs", then "", which becomes "/".
            String withoutSlash = path.substring(0, path.length() - 1);
            String pathToParent = withoutSlash.substring(0, withoutSlash.lastIndexOf("/"));
            if (pathToParent.equals("")) {
                pathToParent = "/";
            }
            writer.println(makeAddRowScript("..", pathToParent, 0, 0));
        } else {
            // The root shows a greeting as its heading instead of a path, and it has no ".." row.
            writer.println(makeStartScript("Hello! This Is Micelius Server :)"));
        }
        File[] files = listedDir.listFiles();
        List<File> toPrint = new ArrayList<>();
        // Two passes put every directory before every file; within each group the order is that of
        // listFiles.
        for (File file : files) {
            if (file.isDirectory()) {
                toPrint.add(file);
            }
        }
        for (File file : files) {
            if (file.isFile()) {
                toPrint.add(file);
            }
        }
        for (File file : toPrint) {
            // Type codes: 0 for a regular file, 1 otherwise; each row's link is the request path
            // plus the entry name.
            int fileType = file.isFile() ? 0 : 1;
            writer.println(makeAddRowScript(file.getName(), path + file.getName(), fileType, file.length()));
        }
        // Every listing ends with a row linking to "Upload.php".
        writer.println(makeAddRowScript("...", "Upload.php", 0, 0));
        writer.flush();
        foStream.flush();
        dest = foStream.getChannel();
        // Copies from byte 60 to the end; a count past the end of the file is simply cut short.
        source.transferTo(60, source.size(), dest);
        source.close();
        fiStream.close();
        foStream.flush();
        dest.close();
        foStream.close();
        writer.close();
        // Both temp files are deleted even if sending throws.
        try {
            response.sendFile(toSend);
        } finally {
            toSend.delete();
            sourceCopy.delete();
        }
    }

    private String makeStartScript(String path) {
        // Gson quotes and escapes the text, e.g. a/"b/ becomes start("a/\"b/");.
        return "start(" + gson.toJson(path) + ");";
    }

    private String makeAddRowScript(String name, String path, int type, long size) {
        // Example: addRow("x.txt","/docs/x.txt",0,"12 B"); the size is always shown in bytes.
        return "addRow(" + gson.toJson(name) + "," + gson.toJson(path) + "," + type + ",\"" + size + " B\");";
    }
}
