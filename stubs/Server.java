// Stand-in for the task and upload server that both workers talk to: a plain server on this
// machine, not the real one, answering only the calls that the program makes, from a folder of
// tasks that the user makes.   java stubs/Server.java TASKS_DIR [PORT]   (port 80 by default)
// TASKS_DIR holds ID.json, a task in the Status worker's form, e.g.
//   {"kinopoisk_id":7,"sound_id":1,"file_id":1,"file_path":"movie/film.mp4","hls":[360,240]}
// and a folder ID/ with the torrent's content under one top folder (ID/movie/film.mp4).
// Uploads are kept in TASKS_DIR/uploads/KP_ID/HLS/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Server {
    static final int PIECE = 256 * 1024;
    static Path tasks;
    static final Set<String> handedOut = new HashSet<>();

    public static void main(String[] args) throws IOException {
        tasks = Paths.get(args[0]).toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("task server on port " + port + ", tasks in " + tasks);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/post.php")) {
                post(ex);
            } else if (path.equals("/json.php")) {
                String query = ex.getRequestURI().getQuery();
                send(ex, 200, tasks(Integer.parseInt(query.replaceAll(".*(^|&)get=(\\d+).*", "$2")), true));
            } else if (path.endsWith(".torrent")) {
                send(ex, 200, torrent(path.substring(1, path.length() - 8), ex.getRequestHeaders().getFirst("Host")));
            } else {
                content(ex, tasks.resolve(path.substring(1)).normalize());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    // ask=task (Status), a file part uploaded_file (both workers), ask=check_upload (Status)
    static void post(HttpExchange ex) throws IOException {
        Map<String, Object> form = form(ex);
        String ask = (String) form.getOrDefault("ask", "");
        if (ask.equals("task")) {
            send(ex, 200, tasks(Integer.parseInt((String) form.get("get")), false));
            return;
        }
        Path folder = tasks.resolve("uploads").resolve((String) form.get("kp_id")).resolve((String) form.get("hls"));
        if (ask.equals("check_upload")) {
            long kept = Files.isDirectory(folder) ? Files.list(folder).count() : 0;
            send(ex, 200, "{\"uploaded\":" + (kept == Long.parseLong((String) form.get("size"))) + "}");
        } else if (form.containsKey("uploaded_file")) {
            Files.createDirectories(folder);
            Files.write(folder.resolve(Paths.get((String) form.get("filename")).getFileName()), (byte[]) form.get("uploaded_file"));
            send(ex, 200, "{\"status\":true,\"array_id\":" + form.get("array_id") + "}");
        } else {
            send(ex, 400, "unknown call");
        }
    }

    // up to count tasks not yet handed out; the older worker reads other names
    static synchronized String tasks(int count, boolean older) throws IOException {
        List<String> answer = new ArrayList<>();
        try (Stream<Path> files = Files.list(tasks)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                if (answer.size() == count || !handedOut.add(file.getFileName().toString())) continue;
                String task = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
                if (older) task = task.replace("\"kinopoisk_id\"", "\"kp_id\"")
                        .replace("\"file_id\"", "\"torrent_file_id\"").replace("\"file_path\"", "\"torrent_file_path\"");
                answer.add(task);
            }
        }
        return "[" + String.join(",", answer) + "]";
    }

    // metainfo of ID/: its one top folder is the name, its files in name order, and a web seed
    // pointing back here, so that aria2c downloads with no tracker and no peers
    static byte[] torrent(String id, String host) throws Exception {
        Path top;
        try (Stream<Path> dirs = Files.list(tasks.resolve(id))) {
            top = dirs.filter(Files::isDirectory).findFirst().get();
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(top)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream list = new ByteArrayOutputStream(), pieces = new ByteArrayOutputStream();
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] buffer = new byte[PIECE];
        int filled = 0;
        list.write('l');
        for (Path file : files) {
            list.write(("d6:lengthi" + Files.size(file) + "e4:pathl").getBytes(StandardCharsets.UTF_8));
            for (Path name : top.relativize(file)) bytes(list, name.toString());
            list.write("ee".getBytes());
            try (InputStream in = Files.newInputStream(file)) {
                for (int n; (n = in.read(buffer, filled, PIECE - filled)) > 0; ) {
                    if ((filled += n) == PIECE) {
                        pieces.write(sha1.digest(buffer));
                        filled = 0;
                    }
                }
            }
        }
        if (filled > 0) pieces.write(sha1.digest(Arrays.copyOf(buffer, filled)));
        list.write('e');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("d4:infod5:files".getBytes());
        list.writeTo(out);
        out.write("4:name".getBytes());
        bytes(out, top.getFileName().toString());
        out.write(("12:piece lengthi" + PIECE + "e6:pieces" + pieces.size() + ":").getBytes());
        pieces.writeTo(out);
        out.write("e8:url-list".getBytes());
        bytes(out, "http://" + host + "/" + id + "/");
        out.write('e');
        return out.toByteArray();
    }

    static void bytes(ByteArrayOutputStream out, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.write((b.length + ":").getBytes());
        out.write(b);
    }

    // the web seed: a content file of TASKS_DIR, whole or the range asked for
    static void content(HttpExchange ex, Path file) throws IOException {
        if (!file.startsWith(tasks) || !Files.isRegularFile(file)) {
            send(ex, 404, "not found");
            return;
        }
        long size = Files.size(file), from = 0, to = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            String[] ends = range.replace("bytes=", "").split("-", -1);
            from = Long.parseLong(ends[0]);
            if (!ends[1].isEmpty()) to = Math.min(to, Long.parseLong(ends[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[65536];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    // multipart/form-data: text fields as strings, the file part as bytes and its name as "filename"
    static Map<String, Object> form(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        Map<String, Object> form = new HashMap<>();
        int at = indexOf(body, Arrays.copyOfRange(boundary, 2, boundary.length), 0) - 2;
        for (int next; (next = indexOf(body, boundary, at + boundary.length)) > 0; at = next) {
            int start = at + boundary.length + 2, end = indexOf(body, "\r\n\r\n".getBytes(), start);
            String headers = new String(body, start, end - start, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
            byte[] value = Arrays.copyOfRange(body, end + 4, next);
            if (headers.contains("filename=\"")) {
                form.put("filename", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                form.put(name, value);
            } else {
                form.put(name, new String(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) return i;
        }
        return -1;
    }

    static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
