/*
 * Stand-in for the game's rooms API (RoomsApi, http://<server>:7025/api): GET /rooms (each room as
 * the device asking sees it, "mine" for its own) and /config (whether rooms are sold, the packs on
 * sale), POST /rooms to create a room from the workshop's settings, /rooms/{id}/join with the
 * room's password, and the owner's calls, checked against X-Owner-Key: GET /rooms/{id}/owner, POST
 * /settings, /kick, /restart, /extend and DELETE /rooms/{id}. The official room ("official") is the
 * official GameServer; every other room runs a GameServer of its own until it expires.
 */
package com.dalrelix.services;

import static com.dalrelix.services.GameServices.fail;
import static com.dalrelix.services.GameServices.ok;

import com.dalrelix.services.GameServices.Answer;
import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Rooms {
    /** Rooms the host runs at once, the official one not counted. */
    static final int MAX_ROOMS = 8;
    static final String OFFICIAL = "official";
    static final int MAX_HOURS = 24;
    /** Wrong passwords in a row that lock a device out of a room, and for how long. */
    static final int WRONG_TRIES = 3;
    static final int LOCK_SECONDS = 30;
    /** The packs on sale: id, hours, price. */
    private static final Object[][] SALE = {{"room-6h", 6, 30}, {"room-12h", 12, 50}, {"room-24h", 24, 90}};
    static volatile Object[][] PACKS = SALE; // less those withdrawn
    private static final String[] SETTINGS = {"name", "map", "maxPlayers", "bots", "botLevel", "password"};

    private final GameServer official;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    /** device + room → {wrong passwords in a row, locked until (ms)}. */
    private final Map<String, long[]> tries = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private boolean sold;

    private static final class Room {
        final String id;
        final String device;
        final String ownerKey;
        final GameServer server;
        final JSONObject settings;
        long expiresAt;

        Room(String id, String device, String ownerKey, GameServer server, JSONObject settings) {
            this.id = id;
            this.device = device;
            this.ownerKey = ownerKey;
            this.server = server;
            this.settings = settings;
        }
    }

    Rooms(GameServer official) {
        this.official = official;
    }

    /** The game server of a room, for a test to put players in it; null when there is no such room. */
    public synchronized GameServer server(String id) {
        Room room = rooms.get(id);
        return room != null ? room.server : null;
    }

    /** Rooms are sold (config "paid"): then only the shop makes and extends them. */
    public synchronized void sell(boolean sold) {
        this.sold = sold;
    }

    /** The shop's offer changes: this pack is no longer sold, until reset. */
    public synchronized void withdraw(String pack) {
        PACKS = Arrays.stream(PACKS).filter(p -> !p[0].equals(pack)).toArray(Object[][]::new);
    }

    synchronized void reset() {
        PACKS = SALE;
        for (Room room : rooms.values()) if (room.server != official) room.server.close();
        rooms.clear();
        tries.clear();
        sold = false;
        try {
            rooms.put(OFFICIAL, new Room(OFFICIAL, null, null, official,
                    new JSONObject().put("name", "Официальный сервер").put("password", "")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The packs on sale as /config lists them. */
    static JSONArray packs() throws JSONException {
        JSONArray packs = new JSONArray();
        for (Object[] p : PACKS) packs.put(new JSONObject().put("pack", p[0]).put("hours", p[1]).put("price", p[2]));
        return packs;
    }

    synchronized Answer answer(String method, String path, Map<String, String> query, Headers headers,
                               JSONObject body) throws JSONException {
        expire();
        String device = headers.getFirst("X-Device");
        String key = headers.getFirst("X-Owner-Key");
        String[] part = path.split("/");
        if (!path.startsWith("/api/") || part.length < 3) return null;
        if (part.length == 3) {
            switch (method + " " + part[2]) {
                case "GET rooms": return list(device);
                case "GET config": return ok(new JSONObject().put("paid", sold).put("packs", packs()));
                case "POST rooms": return sold ? fail(402, "Комнаты теперь платные") : create(body, device, body.optInt("hours"));
                default: return null;
            }
        }
        if (!"rooms".equals(part[2]) || part.length > 5) return null;
        Room room = rooms.get(part[3]);
        String call = method + " " + (part.length == 5 ? part[4] : "");
        if (room == null) return fail(404, "Комнаты нет");
        if ("POST join".equals(call)) return join(room, body.optString("password"), device, key);
        if (room.ownerKey == null || !room.ownerKey.equals(key)) return fail(403, "Это не ваша комната");
        switch (call) {
            case "GET owner":
                return ok(new JSONObject().put("settings", new JSONObject(room.settings.toString()))
                        .put("expiresIn", left(room)).put("players", room.server.roster()));
            case "POST settings": return settings(room, body);
            case "POST kick":
                return room.server.kick(body.optInt("slot", -1)) ? ok(new JSONObject()) : fail(404, "Игрока нет");
            case "POST restart":
                room.server.restart();
                return ok(new JSONObject());
            case "POST extend":
                return sold ? fail(402, "Продление теперь платное") : extend(room, body.optInt("hours"));
            case "DELETE ":
                rooms.remove(room.id);
                room.server.close();
                return ok(new JSONObject());
            default: return null;
        }
    }

    /** A new room for the device, from the workshop's settings; null settings are a bad request. */
    synchronized Answer create(JSONObject form, String device, int hours) throws JSONException {
        if (device == null || device.isEmpty() || form == null) return fail(400, "Неверный запрос");
        if (hours <= 0 || hours > MAX_HOURS) return fail(400, "Можно от 1 до " + MAX_HOURS + " ч");
        expire();
        for (Room room : rooms.values()) if (device.equals(room.device)) return fail(409, "У вас уже есть комната");
        if (rooms.size() - 1 >= MAX_ROOMS) return fail(409, "Свободных мест для комнат нет");
        JSONObject settings = new JSONObject();
        for (String name : SETTINGS) settings.put(name, form.opt(name));
        String error = check(settings);
        if (error != null) return fail(400, error);
        String id;
        do {
            id = Integer.toString(100_000 + random.nextInt(900_000), 36).toUpperCase();
        } while (rooms.containsKey(id));
        GameServer server;
        try {
            server = new GameServer(0);
        } catch (IOException e) {
            return fail(503, "Сервер комнат не может запустить комнату");
        }
        server.reset(settings.optString("name"), settings.optString("map"), settings.optInt("maxPlayers"), 0);
        server.settle(settings.optString("map"), settings.optInt("maxPlayers"), settings.optInt("bots"));
        Room room = new Room(id, device, UUID.randomUUID().toString(), server, settings);
        room.expiresAt = System.currentTimeMillis() + hours * 3_600_000L;
        rooms.put(id, room);
        return ok(new JSONObject().put("id", id).put("ownerKey", room.ownerKey).put("host", GameServices.HOST)
                .put("port", server.port).put("password", settings.optString("password")));
    }

    /** The owner's paid extension from the shop. */
    synchronized Answer extendPaid(String id, String ownerKey, int hours) throws JSONException {
        expire();
        Room room = rooms.get(id);
        if (room == null || room.ownerKey == null) return fail(404, "Комнаты нет");
        if (!room.ownerKey.equals(ownerKey)) return fail(403, "Это не ваша комната");
        return extend(room, hours);
    }

    private Answer list(String device) throws JSONException {
        JSONArray list = new JSONArray();
        boolean has = false;
        for (Room room : rooms.values()) {
            GameServer server = room.server;
            boolean mine = device != null && device.equals(room.device);
            has |= mine;
            JSONObject view = new JSONObject().put("id", room.id).put("name", room.settings.optString("name"))
                    .put("host", GameServices.HOST).put("port", server.port).put("online", server.running())
                    .put("map", server.map()).put("humans", server.humans()).put("bots", server.bots())
                    .put("maxPlayers", server.slots()).put("botLevel", room.settings.optInt("botLevel"))
                    .put("locked", !room.settings.optString("password").isEmpty()).put("mine", mine);
            if (room.server == official) view.put("official", true);
            else view.put("expiresIn", left(room));
            list.put(view);
        }
        return ok(new JSONObject().put("canCreate", !has && rooms.size() - 1 < MAX_ROOMS).put("rooms", list));
    }

    private Answer join(Room room, String password, String device, String key) throws JSONException {
        boolean owner = room.ownerKey != null && room.ownerKey.equals(key);
        String wanted = room.settings.optString("password");
        long[] count = tries.computeIfAbsent(device + "\n" + room.id, k -> new long[2]);
        long now = System.currentTimeMillis();
        if (count[1] > now) return fail(429, "Слишком много попыток, подождите " + (count[1] - now + 999) / 1000 + " с");
        if (!owner && !wanted.isEmpty() && !wanted.equals(password)) {
            if (++count[0] < WRONG_TRIES) return fail(403, "Неверный пароль");
            count[0] = 0;
            count[1] = now + LOCK_SECONDS * 1000L;
            return fail(429, "Слишком много попыток, подождите " + LOCK_SECONDS + " с");
        }
        count[0] = 0;
        if (!owner && room.server.slots() > 0 && room.server.humans() >= room.server.slots()) {
            return fail(409, "Комната заполнена");
        }
        return ok(new JSONObject().put("host", GameServices.HOST).put("port", room.server.port)
                .put("password", wanted).put("owner", owner));
    }

    private Answer settings(Room room, JSONObject changed) throws JSONException {
        JSONObject merged = new JSONObject(room.settings.toString());
        for (String name : SETTINGS) if (changed.has(name)) merged.put(name, changed.get(name));
        String error = check(merged);
        if (error != null) return fail(400, error);
        for (String name : SETTINGS) room.settings.put(name, merged.get(name));
        room.server.settle(merged.optString("map"), merged.optInt("maxPlayers"), merged.optInt("bots"));
        return ok(new JSONObject().put("settings", merged));
    }

    private Answer extend(Room room, int hours) throws JSONException {
        if (hours <= 0 || left(room) + hours * 3600L > MAX_HOURS * 3600L) {
            return fail(400, "Больше " + MAX_HOURS + " ч оставить нельзя");
        }
        room.expiresAt += hours * 3_600_000L;
        return ok(new JSONObject().put("expiresIn", left(room)));
    }

    private static String check(JSONObject settings) {
        if (settings.optString("name").trim().isEmpty()) return "Назовите комнату";
        if (!Arrays.asList(GameServices.MAPS).contains(settings.optString("map"))) return "Такой карты нет";
        int players = settings.optInt("maxPlayers");
        int bots = settings.optInt("bots");
        if (players < 2 || players > 64 || bots < 0 || bots >= players) return "Неверное число игроков или ботов";
        return null;
    }

    private static long left(Room room) {
        return Math.max(0, (room.expiresAt - System.currentTimeMillis()) / 1000);
    }

    /** Rooms whose time is up close. */
    private void expire() {
        long now = System.currentTimeMillis();
        for (Iterator<Room> it = rooms.values().iterator(); it.hasNext(); ) {
            Room room = it.next();
            if (room.server != official && room.expiresAt <= now) {
                room.server.close();
                it.remove();
            }
        }
    }
}
