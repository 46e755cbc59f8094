/*
 * Wraps the rooms HTTP API and the local preferences that go with it. deviceId, ownerKey and
 * saveOwnerKey keep identity values in one private preferences file, and get, post and delete pass
 * them to call as the X-Device and X-Owner-Key headers. call makes the blocking request, reuses a
 * small in-memory ETag cache for GET, and turns every outcome into a Reply instead of throwing.
 * keepOwnerKeys prunes stored owner keys against the room ids the server still lists, and timeLeft
 * formats remaining seconds for display.
 */
package com.dalrelix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Минимальный HTTP-клиент для API комнат (чистый HttpURLConnection). Все вызовы БЛОКИРУЮТ —
 *  звать только из фонового потока. Ошибки сети и разбора JSON не бросаются, а возвращаются
 *  в {@link Reply#error}. */
final class RoomsApi {

    /** Публичный API комнат. */
    static final String BASE = "http://" + GaragumConfig.SERVER_HOST + ":" + GaragumConfig.ROOMS_PORT + "/api";

    /** Код комнаты «официальный сервер». */
    static final String OFFICIAL = "official";

    /**
     * The connect timeout is short so an unreachable host fails fast, while the much longer read
     * timeout still waits for a slow response.
     */
    private static final int CONNECT_TIMEOUT_MS = 4000;
    /** Длинный таймаут на чтение ответа. */
    private static final int READ_TIMEOUT_MS = 35000;

    private static final String PREFS = "garagum_rooms";
    private static final String PREF_DEVICE = "device";
    /**
     * Prefix for per-room owner keys: the room id is appended, so room abc is stored under
     * owner_abc.
     */
    private static final String PREF_OWNER = "owner_";

    private RoomsApi() {
    }

    /** Стабильный id устройства: генерится один раз и хранится в prefs. */
    static synchronized String deviceId(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString(PREF_DEVICE, null);
        // Because the method is synchronized, two threads in this process cannot each generate and
        // save a different UUID; apply updates the in-memory preferences at once, so later reads
        // see the id before it reaches disk.
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString(PREF_DEVICE, id).apply();
        }
        return id;
    }

    /** Ключ владельца комнаты id, если это наша комната (хранится локально). */
    static String ownerKey(Context context, String id) {
        return prefs(context).getString(PREF_OWNER + id, null);
    }

    static void saveOwnerKey(Context context, String id, String key) {
        prefs(context).edit().putString(PREF_OWNER + id, key).apply();
    }

    /** Забыть ключи тех комнат, которых нет в {@code idsOnServer}. */
    static void keepOwnerKeys(Context context, Set<String> idsOnServer) {
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor edit = p.edit();
        for (Map.Entry<String, ?> entry : p.getAll().entrySet()) {
            String key = entry.getKey();
            // Only keys with the owner prefix are checked, so the device id survives; an empty set
            // removes every stored owner key.
            if (key.startsWith(PREF_OWNER) && !idsOnServer.contains(key.substring(PREF_OWNER.length()))) {
                edit.remove(key);
            }
        }
        edit.apply();
    }

    /** Оставшееся время в виде «часы/минуты» (не меньше одной минуты). */
    static String timeLeft(Context context, long seconds) {
        // Negative input counts as zero. For example, 3725 s gives 62 minutes and is shown as 1 h
        // 2 min, while 30 s gives 0 minutes and is shown as 1 minute.
        long minutes = Math.max(0, seconds) / 60;
        if (minutes >= 60) {
            return context.getString(R.string.garagum_hours_minutes, minutes / 60, minutes % 60);
        }
        return context.getString(R.string.garagum_minutes, Math.max(1, minutes));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Ответ API. {@code code}: HTTP-статус, либо 0 при сетевой ошибке; на 304 при наличии
     *  кэша приходит 200 и кэшированное тело в {@link #body}. {@code error} — понятная
     *  пользователю строка, если вызов не удался (null при успехе). */
    static final class Reply {
        final int code;
        final JSONObject body;
        final String error;

        Reply(int code, JSONObject body, String error) {
            this.code = code;
            this.body = body;
            this.error = error;
        }

        /**
         * Success depends only on the error message being absent, not on the status code.
         */
        boolean ok() {
            return error == null;
        }
    }

    static Reply get(String path, String deviceId, String ownerKey) {
        return call("GET", path, null, deviceId, ownerKey);
    }

    static Reply post(String path, JSONObject body, String deviceId, String ownerKey) {
        // A null body is replaced by an empty object, so a POST always sends at least {}.
        return call("POST", path, body != null ? body : new JSONObject(), deviceId, ownerKey);
    }

    static Reply delete(String path, String ownerKey) {
        // DELETE sends no device header, so only the owner key identifies the caller.
        return call("DELETE", path, null, null, ownerKey);
    }

    private static Reply call(String method, String path, JSONObject body,
                              String deviceId, String ownerKey) {
        // ETag-кэш — только для GET.
        boolean cacheable = "GET".equals(method);
        // The key includes the device id and the owner key, so the same path fetched under
        // different identities is cached separately; a null part becomes the text null.
        String cacheKey = cacheable ? path + "\n" + deviceId + "\n" + ownerKey : null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BASE + path).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod(method);
            // Встроенный кэш HttpURLConnection не нужен: ETag-кэш свой.
            conn.setUseCaches(false);
            if (deviceId != null) {
                conn.setRequestProperty("X-Device", deviceId);
            }
            if (ownerKey != null) {
                conn.setRequestProperty("X-Owner-Key", ownerKey);
            }
            String[] cached = null;
            if (cacheKey != null) {
                synchronized (CACHE) {
                    cached = CACHE.get(cacheKey);
                }
                if (cached != null) {
                    // Sending the stored ETag lets the server answer 304 without a body.
                    conn.setRequestProperty("If-None-Match", cached[0]);
                }
            }
            if (body != null) {
                // Длина известна — fixed-length вместо chunked.
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The streaming mode and all headers must be set before getOutputStream, which
                // starts the request.
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int code = conn.getResponseCode();
            // For status 400 and above the body comes from getErrorStream, which may return null;
            // in that case text stays empty.
            InputStream stream = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = stream != null ? read(stream) : "";
            // A 304 is turned into a 200 carrying the cached body. A 304 with nothing cached
            // parses as an empty object, fails the ok check below, and becomes an error with code
            // 304.
            if (code == 304 && cached != null) {
                return new Reply(200, new JSONObject(cached[1]), null);
            }
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // A response counts as success only when the status is below 400 and the JSON carries
            // ok: true, so a 200 without that flag is still reported as an error.
            if (code < 400 && json.optBoolean("ok")) {
                // Кэшируем только успешные ответы, с которыми пришёл ETag; при заполнении
                // CACHE_SIZE записей кэш сбрасывается целиком.
                String etag = conn.getHeaderField("ETag");
                if (cacheKey != null && etag != null) {
                    synchronized (CACHE) {
                        if (CACHE.size() >= CACHE_SIZE) {
                            CACHE.clear();
                        }
                        CACHE.put(cacheKey, new String[]{etag, text});
                    }
                }
                return new Reply(code, json, null);
            }
            // The server's error field is shown when present; otherwise a generic message with the
            // status code is used.
            String message = json.optString("error", "");
            if (message.isEmpty()) {
                message = "Ошибка сервера комнат (" + code + ")";
            }
            return new Reply(code, json, message);
        } catch (IOException | JSONException e) {
            return new Reply(0, new JSONObject(),
                    "Нет связи с сервером комнат");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Ключ запроса -> [etag, кэшированное тело]. */
    private static final Map<String, String[]> CACHE = new HashMap<>();
    private static final int CACHE_SIZE = 16;

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            // The body is read in 8 KB chunks to the end of the stream and decoded as UTF-8 all at
            // once, so multi-byte characters split across chunks still decode correctly.
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
    }
}
