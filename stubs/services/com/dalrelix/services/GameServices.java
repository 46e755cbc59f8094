/*
 * Stand-in for the game's servers (GaragumConfig.SERVER_HOST): one program on 127.0.0.1 that plays
 * the official game server (GameServer, UDP 7023), the game data download (GameFiles, HTTPS 7024),
 * the rooms API (Rooms, HTTP 7025) and the rating API with its shop (Rating, HTTPS 7026). Its state
 * lives in memory. Tests start it in-process (start(), reset(), stop()); by hand, from the project
 * folder, after `mvn test-compile`:
 *   java -cp target/test-classes:<android-all jar, for org.json> com.dalrelix.services.GameServices [id name]...
 * each id and name being an account that the rating service knows.
 */
package com.dalrelix.services;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameServices {
    /** The ports of GaragumConfig. */
    public static final int SERVER_PORT = 7023, WEB_PORT = 7024, ROOMS_PORT = 7025, RATING_PORT = 7026;
    /** GaragumConfig.SERVER_HOST's setting: another loopback address lets builds run side by side. */
    public static final String HOST = System.getProperty("garagum.server", "127.0.0.1");
    /** The maps the servers host (RoomMaps.IDS). */
    public static final String[] MAPS = {"battery", "fueldump", "goldrush", "oasis", "radar", "railgun"};
    /** The rating and game data servers' key: RSA, self-signed for 127.0.0.1; its pin is garagum.pin in pom.xml. */
    static final String KEYSTORE = "stubs/services/rating.p12";
    private static final char[] KEYSTORE_PASSWORD = "garagum".toCharArray();

    private static GameServices running;

    public final GameServer official;
    public final GameFiles data;
    public final Rooms rooms;
    public final Rating rating;
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "game-services");
        t.setDaemon(true);
        return t;
    });

    private GameServices() throws IOException, GeneralSecurityException {
        official = new GameServer(SERVER_PORT);
        data = new GameFiles();
        rooms = new Rooms(official);
        rating = new Rating(rooms);
        reset();
        try {
            HttpsServer web = HttpsServer.create(at(WEB_PORT), 0);
            web.setHttpsConfigurator(new HttpsConfigurator(tls()));
            web.createContext("/gamedata/", data::handle);
            serve(web);
            HttpServer api = HttpServer.create(at(ROOMS_PORT), 0);
            api.createContext("/", ex -> answer(ex, rooms::answer));
            serve(api);
            HttpsServer secure = HttpsServer.create(at(RATING_PORT), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            secure.createContext("/", ex -> answer(ex, rating::answer));
            serve(secure);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            stop(); // a port in use: nothing stays open
            throw e;
        }
    }

    /** Starts the services, stopping the ones this class started before. */
    public static synchronized GameServices start() throws IOException, GeneralSecurityException {
        if (running != null) running.stop();
        running = new GameServices();
        return running;
    }

    public synchronized void stop() {
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        rooms.reset();
        official.close();
        pool.shutdownNow();
        synchronized (GameServices.class) {
            if (running == this) running = null;
        }
    }

    /** Back to the state of a fresh start: no accounts, matches, rooms or purchases. */
    public void reset() {
        official.reset("Garagum", "goldrush", 24, 4);
        data.reset();
        rooms.reset();
        rating.reset();
    }

    public static void main(String[] args) throws Exception {
        GameServices services = start();
        for (int i = 0; i + 1 < args.length; i += 2) {
            services.rating.account(Long.parseLong(args[i]), args[i + 1]);
        }
        System.out.println("Game services on " + HOST + ": game server udp " + SERVER_PORT
                + ", game data https " + WEB_PORT + ", rooms http " + ROOMS_PORT
                + ", rating https " + RATING_PORT + ". Stop with Ctrl-C.");
        Thread.currentThread().join();
    }

    static InetSocketAddress at(int port) throws IOException {
        return new InetSocketAddress(InetAddress.getByName(HOST), port);
    }

    private void serve(HttpServer server) {
        server.setExecutor(pool);
        server.start();
        servers.add(server);
    }

    private static SSLContext tls() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // --- the JSON APIs ---

    /** A reply of the JSON APIs: the status and the body. */
    static final class Answer {
        final int code;
        final JSONObject json;

        Answer(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }

        boolean ok() {
            return code < 400;
        }
    }

    /** What the rooms and rating APIs do with a request. */
    interface Api {
        /** path: the request's path; null when there is no such call. */
        Answer answer(String method, String path, Map<String, String> query, Headers headers,
                      JSONObject body) throws JSONException;
    }

    static Answer ok(JSONObject json) throws JSONException {
        return new Answer(200, json.put("ok", true));
    }

    static Answer fail(int code, String error) {
        try {
            return new Answer(code, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a JSON call; a GET answer carries an ETag, and If-None-Match on it gives 304. */
    private static void answer(HttpExchange ex, Api api) throws IOException {
        try {
            Answer answer;
            try {
                byte[] raw = ex.getRequestBody().readAllBytes();
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                answer = api.answer(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                        query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(),
                        text.isEmpty() ? new JSONObject() : new JSONObject(text));
            } catch (JSONException | RuntimeException e) {
                answer = fail(400, "Неверный запрос");
            }
            if (answer == null) answer = fail(404, "Нет такого адреса");
            byte[] bytes = answer.json.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if ("GET".equals(ex.getRequestMethod()) && answer.code == 200) {
                String tag = tag(bytes);
                ex.getResponseHeaders().set("ETag", tag);
                if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                    ex.sendResponseHeaders(304, -1);
                    return;
                }
            }
            ex.sendResponseHeaders(answer.code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    /** A strong ETag of the bytes. */
    static String tag(byte[] bytes) {
        try {
            StringBuilder tag = new StringBuilder("\"");
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            for (int i = 0; i < 8; i++) tag.append(String.format("%02x", hash[i] & 0xff));
            return tag.append('"').toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }
}
