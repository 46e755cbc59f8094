/*
 * Talks to the rating and shop HTTPS endpoints and keeps the player's rating pass in private
 * shared preferences. Every network call goes through request, which pins the server key via
 * sockets() and SERVER, sends JSON with optional X-Ticket, X-Device and If-None-Match headers, and
 * turns every outcome into a Reply instead of throwing. requestTicket stores a returned pass with
 * its nickname and expiry; ticket and currentTicket read it back, and forget clears it. Before
 * asking for a pass, it makes sure a game key file exists and derives a GUID from that file with a
 * seeded MD5 variant.
 */
package com.dalrelix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Клиент API рейтинга. Все неудачи здесь сводятся к
 * {@link Reply#error} без исключений наружу.
 */
final class RatingApi {

    /** Базовый URL рейтинга. */
    static final String BASE = "https://" + GaragumConfig.SERVER_HOST + ":" + GaragumConfig.RATING_PORT + "/api/rating";

    /** Базовый URL магазина. */
    static final String SHOP = "https://" + GaragumConfig.SERVER_HOST + ":" + GaragumConfig.RATING_PORT + "/api/shop";

    /**
     * Used by every request; only the read timeout differs between rating calls and the shop call.
     */
    private static final int CONNECT_TIMEOUT_MS = 4_000;
    /**
     * Read timeout for all calls built by call() on BASE, which is everything except buyRoom.
     */
    private static final int READ_TIMEOUT_MS = 15_000;

    /** Тайм-аут чтения для запроса магазина — дольше обычного. */
    private static final int SHOP_TIMEOUT_MS = 210_000;

    /** Периоды таблицы, как их ждёт сервер. */
    static final String ALL = "all";
    /**
     * Sent unencoded as the period query value by table, so these strings must stay URL-safe.
     */
    static final String WEEK = "week";

    /**
     * All four keys below live in one MODE_PRIVATE preferences file; forget removes the first
     * three but keeps last_match.
     */
    private static final String PREFS = "garagum_rating";
    private static final String PREF_TICKET = "ticket";
    private static final String PREF_EXPIRES = "expires";      // epoch millis
    private static final String PREF_NICK = "nick";             // чей это пропуск
    /**
     * Holds only the most recent digest, so firstShow remembers just one result set.
     */
    private static final String PREF_LAST_MATCH = "last_match"; // последние показанные итоги

    /** id от этого значения и выше — гостевые. */
    private static final long GUEST_IDS = 1_000_000_000L;

    /**
     * Static-only holder; no instances.
     */
    private RatingApi() {}

    /** Сохранённый пропуск, если он ещё жив и принадлежит этому нику. */
    static String ticket(Context context, String nickname) {
        // Both the nickname and the expiry must match, so a pass saved for another nick is never
        // returned even if it is still valid.
        SharedPreferences p = prefs(context);
        String saved = p.getString(PREF_NICK, null);
        if (nickname == null || !nickname.equals(saved)) return null;
        // A missing expiry reads as 0, which is always in the past, so no pass is returned until
        // requestTicket has stored one.
        if (p.getLong(PREF_EXPIRES, 0) < System.currentTimeMillis()) return null;
        return p.getString(PREF_TICKET, null);
    }

    /** Сохранённый пропуск любого ника, если он ещё жив. */
    static String currentTicket(Context context) {
        // Same expiry check as ticket but without the nickname match, for callers that just need
        // whatever pass is still valid.
        SharedPreferences p = prefs(context);
        if (p.getLong(PREF_EXPIRES, 0) < System.currentTimeMillis()) return null;
        return p.getString(PREF_TICKET, null);
    }

    /**
     * Покупка комнаты. Не через {@link #call}: тот собирает URL
     * из {@link #BASE}, а эта ручка на {@link #SHOP}.
     */
    static Reply buyRoom(String ticket, String deviceId, JSONObject body) {
        // This is the only call that sends X-Device, and it waits up to 210 seconds for the
        // response instead of the usual 15.
        return request(SHOP + "/room", "POST", body, ticket, null, deviceId, SHOP_TIMEOUT_MS);
    }

    /**
     * Число для показа: округляется до двух знаков, лишние нули
     * отбрасываются, разделитель — запятая. Что числом не является,
     * идёт как есть, null — «?».
     */
    static String ggc(Object value) {
        // n stays null for any input that is not a finite number or a matching numeric string, and
        // that input then falls through to the plain String.valueOf branch.
        BigDecimal n = null;
        try {
            if (value instanceof BigDecimal) {
                n = (BigDecimal) value;
            } else if (value instanceof Integer || value instanceof Long
                    || value instanceof Short || value instanceof Byte) {
                // Integral types go through longValue so they convert exactly, without the binary
                // rounding that doubleValue could introduce.
                n = BigDecimal.valueOf(((Number) value).longValue());
            } else if (value instanceof Number) {
                // NaN and infinities have no BigDecimal form, so they are printed as Java renders
                // them, for example "NaN".
                double d = ((Number) value).doubleValue();
                if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                    n = BigDecimal.valueOf(d);
                }
            } else if (value instanceof String
                    && ((String) value).trim().matches("-?[0-9]{1,16}([.,][0-9]{1,40})?")) {
                // The regex allows up to 16 integer digits and a dot or comma, so "12,345" becomes
                // 12.345 and then prints as "12,35".
                n = new BigDecimal(((String) value).trim().replace(',', '.'));
            }
        } catch (NumberFormatException ignore) {
            n = null;
        }
        // Values of 1e15 or more in magnitude skip formatting. Example: 2.50 is scaled to 2.50,
        // stripped to 2.5 and shown as "2,5", and 0.004 rounds to 0.00.
        if (n != null && n.abs().compareTo(new BigDecimal("1e15")) < 0) {
            n = n.setScale(2, RoundingMode.HALF_UP);
            // A zero is handled separately so any rounded zero, such as 0.00, prints as plain "0".
            return n.signum() == 0 ? "0"
                    : n.stripTrailingZeros().toPlainString().replace('.', ',');
        }
        // JSON null from org.json is a sentinel object, not Java null, so both are checked to
        // yield "?".
        return value == null || value == JSONObject.NULL ? "?" : String.valueOf(value);
    }

    /** Запросить пропуск по нику, паролю и GUID игры. */
    static Reply requestTicket(Context context, String nickname, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", nickname);
            body.put("password", password);
            // GUID считается от etkey, поэтому ключ делаем заранее.
            ensureKey(context);
            String guid = gameGuid(context);
            if (guid != null) body.put("guid", guid);
        } catch (JSONException e) {
            // A JSONException here gives code 0 and an empty body, the same form as a network
            // failure, so callers treat it as unavailable.
            return new Reply(0, new JSONObject(), "Ошибка рейтинга");
        }
        // No ticket is sent because this call is what obtains one.
        Reply reply = call("POST", "/ticket", body, null);
        String ticket = reply.body.optString("ticket", "");
        if (reply.ok() && !ticket.isEmpty()) {
            // expiresIn is in seconds and defaults to one day: 86400 × 1000 = 86,400,000 ms added
            // to the current time.
            long ttl = reply.body.optLong("expiresIn", 86400) * 1000;
            // The nickname is stored with the pass so ticket() can reject it for a different
            // account.
            prefs(context).edit()
                    .putString(PREF_TICKET, ticket)
                    .putLong(PREF_EXPIRES, System.currentTimeMillis() + ttl)
                    .putString(PREF_NICK, nickname)
                    .apply();
        }
        return reply;
    }

    /**
     * Итоги проверки учётки в {@link #verify}:
     *  • VERIFIED (0) — зарегистрированный, не гостевой аккаунт;
     *  • REFUSED (1) — сервер отказал (400 или 403);
     *  • UNAVAILABLE (2) — всё прочее: гость, нет связи, иная ошибка.
     */
    static final int VERIFIED = 0;
    static final int REFUSED = 1;
    static final int UNAVAILABLE = 2;

    /** Проверка учётки запросом пропуска. */
    static int verify(Context context, String nickname, String password) {
        // This also stores a new pass as a side effect when the credentials are accepted.
        Reply reply = requestTicket(context, nickname, password);
        if (reply.ok()) {
            long id = reply.body.optLong("id", 0);
            // An id of 1,000,000,000 or more, a zero id, or any "guest" key counts as a guest, so
            // the account is not reported as VERIFIED.
            if (!reply.body.has("guest") && id > 0 && id < GUEST_IDS) {
                return VERIFIED;
            }
            return UNAVAILABLE;
        }
        // Code 0 from a failed connection and all server errors other than 400 and 403 end up here
        // as UNAVAILABLE.
        if (reply.code != 403 && reply.code != 400) {
            return UNAVAILABLE;
        }
        return REFUSED;
    }

    /** Места, где может лежать etkey игры. */
    private static Path[] etkeys(GameData data) {
        // The order matters: gameGuid uses the first of these paths it can read, and ensureKey
        // skips creation if any of them exists.
        return new Path[] {
                data.home.resolve("legacy").resolve("etkey"),
                data.legacy.resolve("etkey"),
                data.home.resolve("etmain").resolve("etkey"),
                data.etmain.resolve("etkey"),
        };
    }

    /**
     * Делает etkey игры в etmain/, если его нет ни в одном из мест:
     * "0000001002", время создания и четыре случайные цифры.
     */
    static void ensureKey(Context context) {
        // ensureKey only creates a key in home/etmain, so the other three locations are only
        // checked, never written.
        GameData data = new GameData(context);
        Path[] keys = etkeys(data);

        for (Path path : keys) {
            // Any existing key, even an unreadable one, stops creation, so a present key is never
            // overwritten.
            if (Files.exists(path)) return;
        }

        Path mine = data.home.resolve("etmain").resolve("etkey");
        // 10 fixed characters, 14 timestamp digits and 4 random digits give exactly 28 bytes, the
        // minimum length gameGuid accepts.
        String content = "0000001002"
                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%04d", new SecureRandom().nextInt(10_000));

        try {
            Files.createDirectories(mine.getParent());
            // CREATE_NEW fails if the file appeared after the existence check, and that failure is
            // only logged.
            Files.write(mine, content.getBytes(StandardCharsets.US_ASCII),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            Log.i("Garagum", "rating: made the game's key before its first start");
        } catch (IOException e) {
            Log.i("Garagum", "rating: cannot make the game's key: " + e.getClass().getSimpleName());
        }
    }

    /**
     * GUID игры из первого читаемого etkey: дважды seededMd5 от байт
     * 10..28 ключа (до первого нуля).
     */
    static String gameGuid(Context context) {
        // Files that cannot be read are skipped, but the first readable file decides the result.
        for (Path path : etkeys(new GameData(context))) {
            byte[] raw;
            try {
                raw = Files.readAllBytes(path);
            } catch (IOException ignore) {
                continue;
            }
            // A readable key shorter than 28 bytes ends the search with null instead of trying the
            // next path.
            if (raw.length < 28) return null;

            // Takes bytes 10 to 27, which in a key made by ensureKey are the timestamp and random
            // digits.
            byte[] field = Arrays.copyOfRange(raw, 10, 28);
            int end = 0;
            while (end < field.length && field[end] != 0) end++;
            field = Arrays.copyOf(field, end);

            // The lowercase hex text of the first digest, as ASCII, becomes the input to the
            // second digest with a different seed.
            byte[] inner = seededMd5(field, 11961507).getBytes(StandardCharsets.US_ASCII);
            return seededMd5(inner, 334422).toUpperCase(Locale.ROOT);
        }
        return null;
    }

    /** MD5 с начальными значениями, сдвинутыми на seed; ответ — hex в нижнем регистре. */
    private static String seededMd5(byte[] data, int seed) {
        // Only the four starting words are offset by the seed, using int arithmetic that wraps on
        // overflow; with seed 0 this would be plain MD5.
        int a0 = 0x67452301 + seed * 11;
        int b0 = 0xEFCDAB89 + seed * 71;
        int c0 = 0x98BADCFE + seed * 37;
        int d0 = 0x10325476 + seed * 97;

        // Size rounds up to whole 64-byte blocks with room for the 0x80 byte and the 8-byte
        // length. For 18 bytes, (26/64 + 1) × 64 = 64; for 56 bytes, it is 128.
        byte[] msg = Arrays.copyOf(data, ((data.length + 8) / 64 + 1) * 64);
        msg[data.length] = (byte) 0x80;
        long bits = (long) data.length * 8;
        // The message length in bits goes into the last 8 bytes, least significant byte first.
        for (int i = 0; i < 8; i++) msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));

        for (int off = 0; off < msg.length; off += 64) {
            int[] m = new int[16];
            for (int j = 0; j < 16; j++) {
                // Each block is read as sixteen little-endian 32-bit words.
                m[j] = (msg[off + j * 4] & 0xFF)
                        | (msg[off + j * 4 + 1] & 0xFF) << 8
                        | (msg[off + j * 4 + 2] & 0xFF) << 16
                        | (msg[off + j * 4 + 3] & 0xFF) << 24;
            }

            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16)      { f = (b & c) | (~b & d);    g = i; }
                else if (i < 32) { f = (d & b) | (~d & c);    g = (5 * i + 1) & 15; }
                else if (i < 48) { f = b ^ c ^ d;             g = (3 * i + 5) & 15; }
                else             { f = c ^ (b | ~d);          g = (7 * i) & 15; }

                int t = d;
                d = c;
                c = b;
                // The shift index picks the round's row of four shifts (i >> 4) and cycles through
                // it (i & 3).
                b += Integer.rotateLeft(a + f + MD5_K[i] + m[g], MD5_SHIFT[(i >> 4) * 4 + (i & 3)]);
                a = t;
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }

        // Each word is written in little-endian byte order, high nibble first, giving 32 lowercase
        // hex characters.
        StringBuilder out = new StringBuilder(32);
        for (int word : new int[] { a0, b0, c0, d0 }) {
            for (int i = 0; i < 4; i++) {
                out.append(Character.forDigit((word >>> (8 * i) + 4) & 15, 16))
                        .append(Character.forDigit((word >>> (8 * i)) & 15, 16));
            }
        }
        return out.toString();
    }

    /**
     * Four rows of four rotation amounts, one row per group of 16 steps.
     */
    private static final int[] MD5_SHIFT = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21,
    };
    /**
     * Filled once at class load with the standard MD5 table, floor(|sin(i+1)| × 2^32), narrowed to
     * int.
     */
    private static final int[] MD5_K = new int[64];
    static {
        for (int i = 0; i < 64; i++) {
            MD5_K[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * (1L << 32));
        }
    }

    /**
     * The last shown result digest is kept, so firstShow still works after a logout.
     */
    static void forget(Context context) {
        prefs(context).edit().remove(PREF_TICKET).remove(PREF_EXPIRES).remove(PREF_NICK).apply();
    }

    /** Таблица лидеров за один запрос. */
    static Reply table(String period, String ticket) {
        // The period is appended unencoded, for example table(WEEK, t) requests BASE +
        // "?period=week".
        return call("GET", "?period=" + period, null, ticket);
    }

    static Reply me(String ticket) {
        return call("GET", "/me", null, ticket);
    }

    static Reply last(String ticket) {
        return call("GET", "/last", null, ticket);
    }

    /** id == null — свой профиль (по пропуску). */
    static Reply profile(Long id, String ticket) {
        // When id is null, the path is just "/profile" and the server resolves the profile from
        // the pass.
        return call("GET", "/profile" + (id != null ? "?id=" + id : ""), null, ticket);
    }

    // --- дашборд v2: /v2/tables и /v2/profile, оба с If-None-Match. ---

    static Reply tables(String ticket, String ifNoneMatch) {
        // Pass the tag from an earlier Reply; an unchanged table returns unchanged() with an empty
        // body.
        return call("GET", "/v2/tables", null, ticket, ifNoneMatch);
    }

    /** id == null — свой профиль (по пропуску). */
    static Reply profileSums(Long id, String ticket, String ifNoneMatch) {
        return call("GET", "/v2/profile" + (id != null ? "?id=" + id : ""),
                null, ticket, ifNoneMatch);
    }

    /** Впервые ли показываются итоги с этим digest; запоминает его. */
    static boolean firstShow(Context context, String digest) {
        // A null digest would throw here, because equals is called on it.
        SharedPreferences p = prefs(context);
        if (digest.equals(p.getString(PREF_LAST_MATCH, null))) return false;
        // apply() writes asynchronously, but the in-memory value updates at once, so an immediate
        // second call returns false.
        p.edit().putString(PREF_LAST_MATCH, digest).apply();
        return true;
    }

    // --- внутреннее ---

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Reply call(String method, String path, JSONObject body, String ticket) {
        return call(method, path, body, ticket, null);
    }

    /** ifNoneMatch → If-None-Match → на 304 {@link Reply} с кодом 304 и пустым телом. */
    private static Reply call(String method, String path, JSONObject body, String ticket,
                              String ifNoneMatch) {
        // Every rating endpoint shares BASE and the 15-second read timeout; only the path and
        // headers vary.
        return request(BASE + path, method, body, ticket, ifNoneMatch, null, READ_TIMEOUT_MS);
    }

    private static Reply request(String target, String method, JSONObject body,
                                 String ticket, String ifNoneMatch, String deviceId,
                                 int readTimeoutMs) {
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(target).openConnection();
            // Доверяем только ключу с пином.
            conn.setSSLSocketFactory(sockets());
            conn.setHostnameVerifier(SERVER);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            if (ticket != null) conn.setRequestProperty("X-Ticket", ticket);
            if (deviceId != null) conn.setRequestProperty("X-Device", deviceId);
            if (ifNoneMatch != null) conn.setRequestProperty("If-None-Match", ifNoneMatch);

            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends a Content-Length header and streams the body without
                // buffering.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }

            // Writes the body first, then reads the status, so send failures and read failures
            // both land in the shared catch.
            int code = conn.getResponseCode();
            String etag = conn.getHeaderField("ETag");
            if (code == 304) {
                // 304 без тела; поток всё равно вычитываем и закрываем.
                try {
                    InputStream es = conn.getInputStream();
                    if (es != null) read(es);
                } catch (IOException ignore) {
                    conn.disconnect();
                }
                // Reply.tag keeps the tag the caller sent when the server returns no new ETag, so
                // the caller can reuse it next time.
                return new Reply(code, new JSONObject(), null, etag != null ? etag : ifNoneMatch);
            }
            // For codes of 400 and above, the body is read from the error stream; if neither
            // stream exists, an empty JSON object is used.
            InputStream stream = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            JSONObject json = stream != null
                    ? new JSONObject(read(stream))
                    : new JSONObject();
            // A 2xx response whose body lacks "ok": true is still an error; for example,
            // {"ok":false} with 200 gives "Ошибка рейтинга (200)".
            if (code >= 400 || !json.optBoolean("ok")) {
                String serverError = json.optString("error", "");
                return new Reply(code, json, serverError.isEmpty()
                        ? "Ошибка рейтинга (" + code + ")" : serverError);
            }
            return new Reply(code, json, null, etag);
        } catch (IOException | JSONException | GeneralSecurityException e) {
            if (conn != null) conn.disconnect();
            // Code 0 marks a local failure, such as a timeout, a TLS rejection by the pin check or
            // invalid JSON, as opposed to a server status.
            return new Reply(0, new JSONObject(), "Нет связи с рейтингом");
        }
    }

    /**
     * Immutable result of one request; error is null exactly when the call succeeded.
     */
    static final class Reply {
        final int code;
        final JSONObject body;
        final String error;
        /** ETag ответа или тот If-None-Match, на котором стояли (304 без нового ETag). */
        final String tag;

        Reply(int code, JSONObject body, String error) {
            this(code, body, error, null);
        }

        Reply(int code, JSONObject body, String error, String tag) {
            this.code = code;
            this.body = body;
            this.error = error;
            this.tag = tag;
        }

        /**
         * A 304 reply has no error, so ok() is true for it as well.
         */
        boolean ok() {
            return error == null;
        }

        boolean unchanged() {
            return code == 304;
        }
    }

    /** SHA-256 публичного ключа сервера рейтинга (и данных игры), Base64. */
    private static final String PIN = System.getProperty("garagum.pin",
            "t01r+NDEPgF3s90HGQdQAXYc+rbthGzjf7h5/4NtvYE=");

    // Пускаем только адрес сервера рейтинга (и данных игры).
    static final HostnameVerifier SERVER =
            (host, session) -> GaragumConfig.SERVER_HOST.equals(host);
    /**
     * Built lazily and cached for the process; access goes through the synchronized sockets().
     */
    private static SSLSocketFactory sockets;

    /**
     * Synchronized so concurrent first calls build only one SSLContext.
     */
    static synchronized SSLSocketFactory sockets()
            throws GeneralSecurityException {
        if (sockets == null) {
            // Сертификат принимается, только если он действителен и его ключ совпадает с PIN.
            X509TrustManager tm = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // This side never authenticates clients, so any client-trust check is refused.
                    throw new CertificateException("no client certificates");
                }

                @Override public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {
                    if (chain == null || chain.length == 0) {
                        throw new CertificateException("no certificate");
                    }
                    // Only the leaf certificate is checked for dates and key; the rest of the
                    // chain is not examined.
                    chain[0].checkValidity();
                    String pin;
                    try {
                        // Hashes the DER-encoded public key rather than the whole certificate, so
                        // a reissued certificate with the same key still passes.
                        pin = Base64.encodeToString(
                                MessageDigest.getInstance("SHA-256")
                                        .digest(chain[0].getPublicKey().getEncoded()),
                                Base64.NO_WRAP);
                    } catch (GeneralSecurityException e) {
                        throw new CertificateException(e);
                    }
                    if (!PIN.equals(pin)) {
                        throw new CertificateException("not the game server's key");
                    }
                }

                @Override public X509Certificate[] getAcceptedIssuers() {
                    // An empty issuer list means no CA is advertised to the server.
                    return new X509Certificate[0];
                }
            };

            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and null randomness make SSLContext use its defaults.
            context.init(null, new TrustManager[] { tm }, null);
            sockets = context.getSocketFactory();
        }
        return sockets;
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops on -1 at end of stream and also on a zero-length read.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // The response is decoded as UTF-8 whatever charset the server declares;
            // try-with-resources closes the stream.
            return out.toString("UTF-8");
        }
    }
}
