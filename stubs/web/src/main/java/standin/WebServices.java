// Stand-in for the web services the plugin calls: a paste service (POST /documents stores the text and
// answers {"key": "..."}; GET /<key> gives it back) and the ServerMods update API
// (GET /servermods/files?projectIds=N answers the releases of project N from a releases file, a JSON
// object of project ids to arrays of releases). Usage: java -jar web-1.0-server.jar <port> <releases.json>
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class WebServices {
    private WebServices() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Web services on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the services on localhost; port 0 takes a free port.
     */
    public static HttpServer start(int port, Path releasesFile) throws IOException {
        Map<String, String> documents = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String body;
            if (exchange.getRequestMethod().equals("POST") && path.equals("/documents")) {
                String key = UUID.randomUUID().toString().substring(0, 8);
                documents.put(key, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "{\"key\": \"" + key + "\"}";
            } else if (path.equals("/servermods/files") && query.startsWith("projectIds=")) {
                JsonObject releases = JsonParser.parseString(Files.readString(releasesFile)).getAsJsonObject();
                JsonElement project = releases.get(query.substring("projectIds=".length()));
                body = project == null ? "[]" : project.toString();
            } else {
                body = documents.get(path.substring(1));
            }
            byte[] bytes = body == null ? "Not found".getBytes(StandardCharsets.UTF_8) : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
