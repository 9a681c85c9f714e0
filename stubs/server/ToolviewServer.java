// Stand-in for the office system's server (ToolviewServlet), not part of the product: a small HTTP
// server on localhost that hands out the document of a data folder, takes back the signed copy, and
// records rejections, performance and timer figures in dataDir/records.log, and the sessions that
// have signed in dataDir/signed-sessions, so that its already-signed answer lasts. JDK only.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class ToolviewServer {

    private static final String CONTEXT = "/ToolviewServlet/";

    private final HttpServer http;
    private final Path dataDir;
    private final String document = System.getProperty("toolview.document", "sample.pdf");
    /** JSESSIONID values of the sessions that have sent back a signed copy. */
    private final Set<String> signedSessions = ConcurrentHashMap.newKeySet();

    public ToolviewServer(int port, Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        try {
            Path signed = this.dataDir.resolve("signed-sessions");
            if (Files.isRegularFile(signed)) signedSessions.addAll(Files.readAllLines(signed));
            http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext(CONTEXT, this::handle);
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        ToolviewServer server = new ToolviewServer(Integer.parseInt(args[0]), Path.of(args[1]));
        server.start();
        System.out.println("ToolviewServer: http://localhost:" + args[0] + CONTEXT + " serving " + server.dataDir);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(CONTEXT.length());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (name.equals("ToolviewServerSide")) {
                serverSide(ex, query(ex.getRequestURI().getRawQuery()), body);
            } else if (name.equals("SignServer")) {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body));
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
                in.readObject(); // the textId; the answer depends on the session only
                send(ex, 200, serialize(signedSessions.contains(session(ex)) ? "true" : "false"));
            } else {
                Path file = dataDir.resolve(name).normalize();
                boolean ok = file.startsWith(dataDir) && !file.equals(dataDir) && Files.isRegularFile(file);
                send(ex, ok ? 200 : 404, ok ? Files.readAllBytes(file) : new byte[0]);
            }
        } catch (Exception e) {
            System.out.println("error " + ex.getRequestURI() + ": " + e);
            if (ex.getResponseCode() == -1) send(ex, 400, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void serverSide(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        Path doc = dataDir.resolve(document);
        Path pin = dataDir.resolve("pin");
        if ("true".equals(q.get("toolviewRequest"))) {
            byte[] bytes = Files.isRegularFile(doc) ? Files.readAllBytes(doc) : new byte[0];
            ex.getResponseHeaders().set("FILE_NAME", document);
            if (Files.isRegularFile(pin)) ex.getResponseHeaders().set("PIN_NO", Files.readString(pin).trim());
            ex.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
            send(ex, 200, serialize(bytes));
            return;
        }
        if (q.containsKey("fileName")) {
            if (body.length == 0) throw new IOException("upload without a document");
            String pinValue = q.getOrDefault("PIN", "null"); // URL-safe Base64, taken as it is
            Files.write(doc, body);
            if (!pinValue.equals("null")) Files.writeString(pin, pinValue);
            String session = session(ex);
            if (signedSessions.add(session)) append("signed-sessions", session);
            record("sign file=" + q.get("fileName").replace("%20", " ") + " pin=" + pinValue
                    + " comment=" + decode(q.get("comment")));
        } else if ("1".equals(q.get("isReject"))) {
            record("reject comment=" + decode(q.get("comment")));
        } else if (q.containsKey("openingTimerCount")) {
            record(line("timer", q, "id", "openingTimerCount", "totalPagesOfDocument", "currentPageDisplay"));
        } else if (q.containsKey("dltime")) {
            record(line("perf", q, "id", "size", "dltime", "firstloadtime", "memusage", "numbercpu"));
        } else {
            throw new IOException("unknown request");
        }
        send(ex, 200, new byte[0]);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return q;
    }

    private static String decode(String value) {
        String text = value == null ? "" : URLDecoder.decode(value, StandardCharsets.UTF_8);
        return text.replace("\r", "\\r").replace("\n", "\\n"); // one record per line
    }

    private static String line(String kind, Map<String, String> q, String... keys) {
        StringBuilder sb = new StringBuilder(kind);
        for (String key : keys) sb.append(' ').append(key).append('=').append(q.get(key));
        return sb.toString();
    }

    private static String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";"))
                if (cookie.trim().startsWith("JSESSIONID=")) return cookie.trim().substring(11);
        return "";
    }

    private void record(String line) throws IOException {
        System.out.println(line);
        append("records.log", line);
    }

    private synchronized void append(String file, String line) throws IOException {
        Files.writeString(dataDir.resolve(file), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
