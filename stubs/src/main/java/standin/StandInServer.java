// Stand-in for the servers the mod reaches on the internet, which can't be reached here: the five
// tier lists (JPTiers, MCTiers, PvPTiers, SubTiers, CentralTierList), the Minecraft profile lookup,
// the update check (latest-version.txt) and the name styles (namechanges.sd). Every answer is
// computed from a data folder: players.json and the two text files, served as they are.
//
// The mod keeps its fixed https addresses: the JVM's https.proxyHost/https.proxyPort point at this
// server's proxy listener on 127.0.0.1, which tunnels each CONNECT to its own HTTPS listener, and
// javax.net.ssl.trustStore names standin.p12 (in stubs/src/main/resources), whose certificate
// carries every host name above.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandInServer implements AutoCloseable {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final Map<String, String> SOURCES = Map.of(
            "api.mcpvp.jp", "JPTIERS",
            "mctiers.com", "MCTIERS",
            "pvptiers.com", "PVPTIERS",
            "subtiers.net", "SUBTIERS",
            "api.centraltierlist.com", "CENTRALTIERS");
    private static final Pattern BY_NAME = Pattern.compile(".*/(?:by-name|search_profile|lookup/name)/([^/]+)$");
    private static final Pattern BY_UUID = Pattern.compile(".*/profile/([0-9a-fA-F-]{32,36})(?:/rankings)?$");

    private final Path data;
    private final JsonArray players;
    private final HttpsServer https;
    private final ServerSocket proxy;
    private final Map<String, HttpHandler> overrides = new ConcurrentHashMap<>();

    private StandInServer(Path data, int port) throws Exception {
        this.data = data;
        this.players = JsonParser.parseString(Files.readString(data.resolve("players.json"))).getAsJsonArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread.ofPlatform().daemon().start(this::acceptTunnels);
    }

    /** Starts on the data folder, with the proxy listener on the port (0 for a free one). */
    public static StandInServer start(Path data, int port) throws Exception {
        return new StandInServer(data, port);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Path.of(args.length > 0 ? args[0] : "stubs/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Stand-in server: https proxy on 127.0.0.1:" + server.port());
    }

    /** The proxy listener's port. */
    public int port() {
        return proxy.getLocalPort();
    }

    /** Answers every request for the host with the handler instead of the data. */
    public void override(String host, HttpHandler handler) {
        overrides.put(host, handler);
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        HttpHandler override = overrides.get(host);
        if (override != null) {
            override.handle(exchange);
            return;
        }
        String body = answer(host, exchange.getRequestURI().getPath());
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The body for a request, or null for 404. */
    private String answer(String host, String path) throws IOException {
        if (host.equals("updates.example") && path.equals("/latest-version.txt")
                || host.equals("namechanges.example") && path.equals("/namechanges.sd")) {
            return Files.readString(data.resolve(path.substring(1)));
        }
        Matcher byName = BY_NAME.matcher(path);
        Matcher byUuid = BY_UUID.matcher(path);
        JsonObject player = byName.matches() ? find("name", byName.group(1))
                : byUuid.matches() ? find("uuid", byUuid.group(1)) : null;
        if (player == null) return null;
        JsonObject body = new JsonObject();
        if (host.equals("api.minecraftservices.com")) {
            body.addProperty("id", player.get("uuid").getAsString().replace("-", ""));
            body.addProperty("name", player.get("name").getAsString());
            return body.toString();
        }
        String source = SOURCES.get(host);
        JsonObject ranks = player.getAsJsonObject("ranks");
        if (source == null || ranks == null || !ranks.has(source)) return null;
        body.addProperty("uuid", player.get("uuid").getAsString());
        body.addProperty("name", player.get("name").getAsString());
        body.add("rankings", ranks.get(source));
        return body.toString();
    }

    /** The player whose name (any case) or UUID (with or without dashes) is the value. */
    private JsonObject find(String field, String value) {
        String wanted = value.replace("-", "").toLowerCase(Locale.ROOT);
        for (JsonElement element : players) {
            JsonObject player = element.getAsJsonObject();
            if (player.get(field).getAsString().replace("-", "").toLowerCase(Locale.ROOT).equals(wanted)) {
                return player;
            }
        }
        return null;
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread.startVirtualThread(() -> tunnel(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Reads a CONNECT request, then joins the client to the HTTPS listener both ways. */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (!head.startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread back = Thread.startVirtualThread(() -> copy(upstream, client));
            copy(client, upstream);
            back.join();
        } catch (IOException | InterruptedException ignored) {
            // The client went away.
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int next;
        while ((next = in.read()) >= 0) {
            head.write(next);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) return text;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // Either side closed.
        }
    }
}
