// Stand-in for the game's server, which cannot be reached from here: a plain in-memory version of
// its four calls, not the real server. Run it alone with `java stubs/PuzzleServer.java PORT`.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PuzzleServer {
    private final Set<String> ids = new HashSet<>();
    // each shared photo: load_id, to_id, from_id, remove_id, pict_data, comment
    private final List<String[]> photos = new ArrayList<>();
    private final HttpServer server;

    public PuzzleServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String answer(String name, String publisher_id, Map<String, String> form) {
        switch (name) {
            case "apply_publisher_id.php":
                if (publisher_id == null || publisher_id.isEmpty()) return "::Error::No id";
                ids.add(publisher_id);
                return "registered";
            case "share_web_photo.php":
                if (!ids.contains(form.get("false_id")) || !ids.contains(form.get("to_id"))) return "::Error::Unknown id";
                photos.add(new String[]{String.valueOf(photos.size() + 1), form.get("to_id"), form.get("false_id"),
                        form.get("remove_id"), form.get("pict_data"), form.get("comment")});
                return "shared";
            case "load_web_photo_list.php":
                StringBuilder list = new StringBuilder();
                for (String[] p : photos) {
                    if (p[1].equals(form.get("false_id"))) list.append(p[0]).append(',').append(p[2]).append(',').append(p[5]).append('\n');
                }
                return list.length() > 0 ? list.toString().trim() : "::Error::No photo";
            case "load_web_photo.php":
                for (String[] p : photos) {
                    if (p[0].equals(form.get("load_id")) && p[1].equals(form.get("false_id"))) {
                        return String.join("\n", p[2], p[3], p[4], p[5]);
                    }
                }
                return "::Error::No photo";
            default:
                return "::Error::Unknown call";
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
        byte[] out = answer(name, exchange.getRequestHeaders().getFirst("publisher_id"), form).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        new PuzzleServer(Integer.parseInt(args[0]));
        System.out.println("PuzzleServer on http://127.0.0.1:" + args[0] + "/");
    }
}
