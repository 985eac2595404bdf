// Stands in for the app's backend (REST API, live-update WebSocket and the Google Directions API), serving stubs/server/data.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The backend the app talks to, on http://localhost:18080 and ws://localhost:18081 by default.
 * Tests call {@link #start}, edit or touch a file under apps/ or modules/ (a poller notices it within
 * 200 ms, or call {@link #notifyChanged} to check one file at once) and {@link #stop}.
 */
public class StubServer {

    private static final String JSON = "application/json; charset=UTF-8";

    private final File data;
    private HttpServer http;
    private ServerSocket front;
    private WebSocketServer ws;
    private ExecutorService pool;
    private volatile boolean running = true;
    private final Map<WebSocket, String> appOf = new ConcurrentHashMap<>();
    private final Map<WebSocket, Set<String>> modulesOf = new ConcurrentHashMap<>();
    private final Map<File, String> stamps = new HashMap<>();

    private StubServer(File dataDir) {
        data = dataDir;
    }

    /** Args: data folder (default stubs/server/data), http port (18080), websocket port (18081). */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18080;
        int wsPort = args.length > 2 ? Integer.parseInt(args[2]) : 18081;
        start(dir, httpPort, wsPort);
        System.out.println("Serving " + dir.getAbsolutePath() + " on http://localhost:" + httpPort + " and ws://localhost:" + wsPort);
    }

    public static StubServer start(File dataDir, int httpPort, int wsPort) throws IOException {
        final StubServer s = new StubServer(dataDir);
        new ServerSocket(wsPort).close(); // fails here, not later on the websocket's own thread, if the port is taken
        s.front = new ServerSocket(httpPort);
        s.pool = Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        // com.sun.net.httpserver rejects a request line with raw {"} (a client may send a query
        // unencoded), so it listens privately and a small front percent-encodes those.
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    s.handle(ex);
                } catch (RuntimeException e) {
                    JsonObject error = new JsonObject();
                    error.addProperty("error", e.toString());
                    s.send(ex, 500, JSON, error.toString());
                }
            }
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        s.ws = new WebSocketServer(new InetSocketAddress(wsPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                if (message.equals("?")) {
                    conn.send("42");
                } else if (!s.appOf.containsKey(conn)) {
                    s.appOf.put(conn, message);
                    s.modulesOf.put(conn, ConcurrentHashMap.<String>newKeySet());
                } else {
                    s.modulesOf.get(conn).add(message);
                }
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                s.appOf.remove(conn);
                s.modulesOf.remove(conn);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.err.println("stubserver websocket: " + ex);
            }
        };
        s.ws.start();
        for (int i = 0; i < 200 && selector(s.ws) == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        s.scan();
        s.pool.execute(new Runnable() {
            @Override
            public void run() {
                s.acceptLoop();
            }
        });
        s.pool.execute(new Runnable() {
            @Override
            public void run() {
                while (s.running) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                    s.scan();
                }
            }
        });
        return s;
    }

    public void stop() {
        running = false;
        try {
            front.close();
            for (WebSocket conn : new ArrayList<>(ws.connections())) conn.closeConnection(1001, "server stopped");
            ws.stop();
            // Java-WebSocket 1.3.0 never closes its selector, which keeps the port bound after stop.
            selector(ws).close();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        http.stop(0);
        pool.shutdownNow();
    }

    private static Selector selector(WebSocketServer ws) {
        try {
            Field f = WebSocketServer.class.getDeclaredField("selector");
            f.setAccessible(true);
            return (Selector) f.get(ws);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks one file of apps/ or modules/ now; if it changed since last seen, sends its id to the
     * clients of that app or subscribed to that module. The poller calls this for every file.
     */
    public synchronized void notifyChanged(File file) {
        String stamp = stamp(file);
        if (stamp == null) return;
        String old = stamps.put(file.getAbsoluteFile(), stamp);
        if (stamp.equals(old) || old == null && stamp.isEmpty()) return;
        String id = file.getName().replaceFirst("\\.json$", "");
        boolean isApp = file.getParentFile().getName().equals("apps");
        for (Map.Entry<WebSocket, String> e : appOf.entrySet()) {
            Set<String> subscribed = modulesOf.get(e.getKey());
            if (isApp ? id.equals(e.getValue()) : subscribed != null && subscribed.contains(id)) {
                try {
                    e.getKey().send(id);
                } catch (RuntimeException notOpen) {
                    // closed meanwhile
                }
            }
        }
    }

    private synchronized void scan() {
        Set<File> files = new HashSet<>();
        for (String dir : new String[]{"apps", "modules"}) {
            File[] list = new File(data, dir).listFiles();
            if (list != null) for (File f : list) files.add(f.getAbsoluteFile());
        }
        files.addAll(stamps.keySet());
        boolean first = stamps.isEmpty();
        for (File f : files) {
            String stamp = first ? stamp(f) : null;
            if (!first) {
                notifyChanged(f);
            } else if (stamp != null) {
                stamps.put(f, stamp);
            }
        }
    }

    /** Time and content of a file, "" when it is gone, null while it is half written (not JSON yet). */
    private static String stamp(File f) {
        try {
            byte[] bytes = Files.readAllBytes(f.toPath());
            JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            return Files.getLastModifiedTime(f.toPath()) + "/" + Arrays.hashCode(bytes);
        } catch (NoSuchFileException e) {
            return "";
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceFirst("^/", "").split("/");
        String query = ex.getRequestURI().getRawQuery();
        boolean get = ex.getRequestMethod().equals("GET");
        if (get && p.length == 2 && p[0].equals("apps")) {
            sendFile(ex, new File(data, "apps/" + p[1] + ".json"), JSON);
        } else if (get && p.length == 3 && p[0].equals("modules") && p[1].equals("batch")) {
            JsonElement app = read(new File(data, "apps/" + p[2] + ".json"));
            if (app == null) {
                notFound(ex);
                return;
            }
            JsonArray modules = new JsonArray();
            for (JsonElement m : app.getAsJsonObject().getAsJsonArray("modules")) {
                JsonElement module = read(new File(data, "modules/" + m.getAsJsonObject().get("id").getAsString() + ".json"));
                if (module != null) modules.add(module);
            }
            send(ex, 200, JSON, modules.toString());
        } else if (get && p.length == 2 && p[0].equals("modules")) {
            sendFile(ex, new File(data, "modules/" + p[1] + ".json"), JSON);
        } else if (get && p.length == 1 && p[0].equals("version")) {
            sendFile(ex, new File(data, "version.json"), JSON);
        } else if (get && p.length == 3 && p[0].equals("mods_data")) {
            JsonElement items = read(new File(data, "mods_data/" + p[1] + "/" + p[2] + ".json"));
            if (items == null) {
                notFound(ex);
                return;
            }
            String where = param(query, "where");
            JsonArray result = new JsonArray();
            for (JsonElement item : items.getAsJsonArray()) {
                if (where == null || matches(item.getAsJsonObject(), JsonParser.parseString(where).getAsJsonObject())) {
                    result.add(item);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add(p[2], result);
            send(ex, 200, JSON, answer.toString());
        } else if (!get && p.length == 2 && p[0].equals("mrcap") && p[1].equals("verify")) {
            JsonElement customers = read(new File(data, "mrcap/customers.json"));
            String account = ex.getRequestHeaders().getFirst("id");
            if (customers == null || account == null || !customers.getAsJsonObject().has(account.trim())) {
                notFound(ex);
                return;
            }
            JsonObject answer = new JsonObject();
            answer.add("name", customers.getAsJsonObject().get(account.trim()));
            send(ex, 200, JSON, answer.toString());
        } else if (!get && p.length == 2 && p[0].equals("forms")) {
            if (!new File(data, "modules/" + p[1] + ".json").isFile()) {
                notFound(ex);
                return;
            }
            try {
                JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(ex, 400, JSON, "{\"status\":\"error\"}");
                return;
            }
            send(ex, 200, JSON, "{\"status\":\"ok\"}");
        } else if (get && ex.getRequestURI().getPath().equals("/maps/api/directions/json")) {
            directions(ex, param(query, "origin"), param(query, "destination"));
        } else if (get && p.length == 2 && p[0].equals("img")) {
            sendFile(ex, new File(data, "img/" + p[1]), "image/png");
        } else if (get && p.length == 2 && p[0].equals("feeds")) {
            sendFile(ex, new File(data, "feeds/" + p[1]), "application/rss+xml; charset=UTF-8");
        } else if (get && p.length == 2 && p[0].equals("pages")) {
            sendFile(ex, new File(data, "pages/" + p[1]), "text/html; charset=UTF-8");
        } else {
            notFound(ex);
        }
    }

    private static boolean matches(JsonObject item, JsonObject where) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            JsonElement value = item.get(condition.getKey());
            boolean found = false;
            for (JsonElement wanted : condition.getValue().getAsJsonArray()) {
                found |= value != null && (value.equals(wanted) || value.isJsonPrimitive() && wanted.isJsonPrimitive()
                        && value.getAsString().equals(wanted.getAsString()));
            }
            if (!found) return false;
        }
        return true;
    }

    /** Answers like the Directions API: one route whose steps hold the encoded straight line. */
    private void directions(HttpExchange ex, String origin, String destination) throws IOException {
        // Origin and destination must each be a "lat,lng" pair, and anything else, a missing one
        // included, gives 400 with INVALID_REQUEST; the Google Directions API also takes addresses
        // and place IDs and requires an API key, which is never checked here.
        double[] from;
        double[] to;
        try {
            from = latLng(origin);
            to = latLng(destination);
        } catch (RuntimeException e) {
            send(ex, 400, JSON, "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}");
            return;
        }
        // Unlike the real API, which follows roads, the route is the straight segment cut at its
        // arithmetic midpoint into two steps of half the distance each; e.g. (0,0) to (0,2) gives
        // the midpoint (0,1).
        double[] mid = {(from[0] + to[0]) / 2, (from[1] + to[1]) / 2};
        // Great-circle (haversine) distance on a sphere of radius 6371000 m, not a road distance;
        // one degree of latitude comes to about 111195 m.
        double metres = distance(from, to);
        JsonArray steps = new JsonArray();
        steps.add(step(from, mid, metres / 2));
        steps.add(step(mid, to, metres / 2));
        JsonObject leg = new JsonObject();
        leg.add("distance", textValue(Math.round(metres / 100) / 10.0 + " km", Math.round(metres)));
        // Duration comes from a fixed speed (833 m a minute for the text, 13.9 m a second for the
        // value), not from roads or traffic; 12345 m gives "15 mins" and 888 seconds.
        leg.add("duration", textValue(Math.round(metres / 833) + " mins", Math.round(metres / 13.9)));
        leg.add("start_location", location(from));
        leg.add("end_location", location(to));
        leg.add("steps", steps);
        // The route holds only legs and overview_polyline, and steps have no duration or
        // html_instructions, so fields the real API sends, such as bounds and summary, are absent.
        JsonObject route = new JsonObject();
        route.add("legs", new JsonArray());
        route.getAsJsonArray("legs").add(leg);
        route.add("overview_polyline", new JsonObject());
        // overview_polyline holds 10 evenly spaced points on the straight line and each step's
        // polyline 5, where the real API gives points along the roads.
        route.getAsJsonObject("overview_polyline").addProperty("points", encode(from, to, 10));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.add("routes", new JsonArray());
        answer.getAsJsonArray("routes").add(route);
        send(ex, 200, JSON, answer.toString());
    }

    private static JsonObject step(double[] from, double[] to, double metres) {
        JsonObject step = new JsonObject();
        step.add("distance", textValue(Math.round(metres / 100) / 10.0 + " km", Math.round(metres)));
        step.add("start_location", location(from));
        step.add("end_location", location(to));
        step.add("polyline", new JsonObject());
        step.getAsJsonObject("polyline").addProperty("points", encode(from, to, 5));
        return step;
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject location(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    private static double[] latLng(String s) {
        String[] parts = s.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline of {@code points} evenly spaced points from a to b (1e5 precision). */
    static String encode(double[] a, double[] b, int points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (int i = 0; i < points; i++) {
            double f = points == 1 ? 0 : (double) i / (points - 1);
            long lat = Math.round((a[0] + (b[0] - a[0]) * f) * 1e5);
            long lng = Math.round((a[1] + (b[1] - a[1]) * f) * 1e5);
            encodeValue(sb, lat - lastLat);
            encodeValue(sb, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(StringBuilder sb, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    private static String param(String rawQuery, String name) throws IOException {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return null;
    }

    private static JsonElement read(File f) throws IOException {
        if (!f.isFile()) return null;
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange ex, File f, String type) throws IOException {
        if (f.isFile()) send(ex, 200, type, Files.readAllBytes(f.toPath()));
        else notFound(ex);
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, JSON, "{\"error\":\"not found\"}");
    }

    private void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        readAll(ex.getRequestBody());
        ex.getResponseHeaders().set("Content-Type", type);
        // One request per connection, so the front below only has to rewrite the first line.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- front: percent-encodes the request line, then relays bytes both ways ----

    private void acceptLoop() {
        while (running) {
            try {
                final Socket client = front.accept();
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        relay(client);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (Socket c = client; final Socket back = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1 && b != '\n'; ) raw.write(b);
            String first = new String(raw.toByteArray(), StandardCharsets.ISO_8859_1).trim();
            int start = first.indexOf(' ') + 1;
            int end = Math.max(start, first.lastIndexOf(' '));
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int i = 0; i < first.length(); i++) {
                char b = first.charAt(i);
                if (i >= start && i < end && (b <= 0x20 || b >= 0x7f || "\"<>\\^`{|}".indexOf(b) >= 0)) {
                    line.write(String.format("%%%02X", (int) b).getBytes(StandardCharsets.US_ASCII));
                } else {
                    line.write(b);
                }
            }
            line.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            final OutputStream toBack = back.getOutputStream();
            toBack.write(line.toByteArray());
            final InputStream fromClient = in;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] buf = new byte[8192];
                        for (int n; (n = fromClient.read(buf)) > 0; ) toBack.write(buf, 0, n);
                        back.shutdownOutput();
                    } catch (IOException ignored) {
                        // either side closed
                    }
                }
            });
            InputStream fromBack = back.getInputStream();
            OutputStream toClient = c.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = fromBack.read(buf)) > 0; ) toClient.write(buf, 0, n);
        } catch (IOException ignored) {
            // either side closed
        }
    }
}
