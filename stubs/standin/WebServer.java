/*
 * Small working replacement for the web server the app logs to (WebaServer's two paths), which
 * can't be had. HTTP on 127.0.0.1: getCurrentSession.php opens a session and answers its id;
 * logSessionData.php stores the posted multipart fields under their session id and answers "true",
 * or "false" for an unknown session id. Run alone: java standin.WebServer [port].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> sessions = new LinkedHashMap<String, List<Map<String, String>>>();
    private int lastSessionId;

    /** Port 0 takes any free one. */
    public WebServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weba/api/getCurrentSession.php", exchange -> {
            readAll(exchange.getRequestBody());
            String id;
            synchronized (this) {
                id = String.valueOf(++lastSessionId);
                sessions.put(id, new ArrayList<Map<String, String>>());
            }
            answer(exchange, id);
        });
        server.createContext("/weba/api/logSessionData.php", exchange -> {
            Map<String, String> fields = parseMultipart(exchange);
            boolean stored;
            synchronized (this) {
                List<Map<String, String>> records = sessions.get(fields.get("session_id"));
                stored = records != null;
                if (stored) records.add(fields);
            }
            if (stored) System.out.println("record " + fields);
            answer(exchange, stored ? "true" : "false");
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The records stored under a session id, each its fields by name. */
    public synchronized List<Map<String, String>> getRecords(String sessionId) {
        List<Map<String, String>> records = sessions.get(sessionId);
        return records == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(records);
    }

    private static Map<String, String> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Matcher boundary = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) return fields;
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String value = part.substring(split + 4);
                fields.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        WebServer server = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("Listening on 127.0.0.1:" + server.getPort());
    }
}
