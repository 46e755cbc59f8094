/*
 * Stand-in for the rating service and its shop (RatingApi, https://<server>:7026/api/rating and
 * /api/shop, on the key of stubs/services/rating.p12). POST /ticket gives a ticket (X-Ticket) to the
 * accounts it knows, by name and user id; ids from 1e9 up are guests. The tables and profiles are
 * computed from the matches that a run or test records (record()): GET /v2/tables and /v2/profile,
 * and the old calls that RatingStore falls back to (?period=, /me, /last, /profile). Set to the old
 * service (oldService(true)) it has no /v2 calls. POST /api/shop/room buys a room or more time for
 * one; it is a billing stand-in, whose payments fail until a test says they go through (paid(true)).
 */
package com.dalrelix.services;

import static com.dalrelix.services.GameServices.fail;
import static com.dalrelix.services.GameServices.ok;

import com.dalrelix.services.GameServices.Answer;
import com.sun.net.httpserver.Headers;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Rating {
    static final long GUESTS = 1_000_000_000L;
    static final int MIN_MATCHES = 3;
    static final int RECENT = 10;
    static final long TICKET_SECONDS = 86_400;
    private static final String[] CLASSES = {"soldier", "medic", "engineer", "fieldops", "covertops"};
    private static final String[] SKILLS = {"battle", "engineering", "firstaid", "signals", "light", "heavy", "covert"};
    private static final String[] WEAPON = {"kills", "damage", "shots", "hits", "headshots"};
    private static final String[] TOTALS = {"played", "matches", "wins", "losses", "quits", "best", "seconds", "active"};

    private final Rooms rooms;
    private final Map<Long, String> accounts = new HashMap<>();
    private final Map<String, Long> tickets = new HashMap<>();
    private final List<JSONObject> matches = new ArrayList<>();
    private final Map<String, Answer> purchases = new HashMap<>();
    private long lastMatch;
    private boolean old;
    private boolean paid;
    private String hidden;

    Rating(Rooms rooms) {
        this.rooms = rooms;
    }

    public synchronized void account(long id, String name) {
        accounts.put(id, name);
    }

    /**
     * Records a match of an account: map, team, seconds, active, counted (default true), won, lost,
     * quit, kills, deaths, damage, parts (points by article, in tenths), counts, weapons (name →
     * [kills, damage, shots, hits, headshots]), classes (seconds per class), xp (tenths per skill);
     * end (epoch seconds) defaults to now and points to the parts' sum. Gives the match as kept.
     */
    public synchronized JSONObject record(long user, JSONObject match) throws JSONException {
        if (!accounts.containsKey(user)) throw new IllegalArgumentException("no account " + user);
        JSONObject kept = new JSONObject(match.toString()).put("id", ++lastMatch).put("user", user);
        if (!kept.has("end")) kept.put("end", System.currentTimeMillis() / 1000);
        if (!kept.has("points")) kept.put("points", uncut(kept.optJSONObject("parts")));
        matches.add(kept);
        return new JSONObject(kept.toString());
    }

    /** The old service: no /v2 calls. */
    public synchronized void oldService(boolean old) {
        this.old = old;
    }

    /** Hides the rating behind this note; null shows it again. */
    public synchronized void hide(String note) {
        hidden = note;
    }

    /** The billing stand-in's switch: payments go through. Only tests set it. */
    public synchronized void paid(boolean paid) {
        this.paid = paid;
    }

    synchronized void reset() {
        accounts.clear();
        tickets.clear();
        matches.clear();
        purchases.clear();
        lastMatch = 0;
        old = paid = false;
        hidden = null;
    }

    synchronized Answer answer(String method, String path, Map<String, String> query, Headers headers,
                               JSONObject body) throws JSONException {
        String ticket = headers.getFirst("X-Ticket");
        Long me = ticket != null ? tickets.get(ticket) : null;
        if ("POST".equals(method)) {
            if (path.equals("/api/rating/ticket")) return ticket(body);
            if (path.equals("/api/shop/room")) return buy(me, headers.getFirst("X-Device"), body);
            return null;
        }
        if (!"GET".equals(method) || !path.startsWith("/api/rating")) return null;
        if (old && path.startsWith("/api/rating/v2/")) return null;
        if (hidden != null && !path.equals("/api/rating/last")) {
            return ok(new JSONObject().put("hidden", true).put("note", hidden));
        }
        switch (path) {
            case "/api/rating": return oldTable(query.get("period"), me);
            case "/api/rating/me": return me == null ? refused() : ok(oldMe(me));
            case "/api/rating/last": return me == null ? refused() : last(me);
            case "/api/rating/profile": return profile(query.get("id"), me, true);
            case "/api/rating/v2/tables": return tables(me, ticket != null && me == null);
            case "/api/rating/v2/profile": return profile(query.get("id"), me, false);
            default: return null;
        }
    }

    private Answer ticket(JSONObject body) throws JSONException {
        String name = body.optString("username").trim();
        String password = body.optString("password");
        if (name.isEmpty() || password.isEmpty()) return fail(400, "Нет имени или пароля");
        long id = password.matches("\\d{1,18}") ? Long.parseLong(password) : -1;
        String known = accounts.get(id);
        if (known == null || !known.trim().equals(name)) return fail(403, "Нет такой учётной записи");
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, id);
        JSONObject reply = new JSONObject().put("ticket", ticket).put("expiresIn", TICKET_SECONDS)
                .put("id", id).put("nick", known);
        return ok(id >= GUESTS ? reply.put("guest", true) : reply);
    }

    private static Answer refused() {
        return fail(401, "Пропуск не принят, войдите снова");
    }

    // --- tables ---

    static long weekStart() {
        return LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                .atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    private static long since(String period) {
        return "week".equals(period) ? weekStart() : Long.MIN_VALUE;
    }

    /** Per player, the counted matches that ended at or after since: {points, matches, wins}. */
    private Map<Long, long[]> sums(long since) {
        Map<Long, long[]> sums = new HashMap<>();
        for (JSONObject m : matches) {
            if (!m.optBoolean("counted", true) || m.optLong("end") < since) continue;
            long[] s = sums.computeIfAbsent(m.optLong("user"), k -> new long[3]);
            s[0] += m.optLong("points");
            s[1]++;
            if (m.optBoolean("won")) s[2]++;
        }
        return sums;
    }

    /** Players with MIN_MATCHES or more: by points, wins, fewer matches, id. */
    private static List<Long> ranked(Map<Long, long[]> sums) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, long[]> e : sums.entrySet()) if (e.getValue()[1] >= MIN_MATCHES) ids.add(e.getKey());
        ids.sort(Comparator.<Long>comparingLong(id -> -sums.get(id)[0]).thenComparingLong(id -> -sums.get(id)[2])
                .thenComparingLong(id -> sums.get(id)[1]).thenComparingLong(id -> id));
        return ids;
    }

    /** [place or null, points, matches, wins]. */
    private JSONArray standing(long id, String period) {
        Map<Long, long[]> sums = sums(since(period));
        long[] s = sums.getOrDefault(id, new long[3]);
        int place = ranked(sums).indexOf(id);
        return new JSONArray().put(place < 0 ? JSONObject.NULL : place + 1).put(s[0]).put(s[1]).put(s[2]);
    }

    /** The ranked players of the period as rows [id, nick, points, matches, wins]. */
    private JSONArray rows(String period) {
        Map<Long, long[]> sums = sums(since(period));
        JSONArray rows = new JSONArray();
        for (long id : ranked(sums)) {
            long[] s = sums.get(id);
            rows.put(new JSONArray().put(id).put(accounts.get(id)).put(s[0]).put(s[1]).put(s[2]));
        }
        return rows;
    }

    private Answer tables(Long me, boolean refused) throws JSONException {
        JSONObject tables = new JSONObject().put("weekStart", weekStart()).put("minMatches", MIN_MATCHES);
        for (String period : new String[] {"week", "all"}) {
            JSONArray rows = rows(period);
            tables.put(period, new JSONObject().put("full", true).put("rows", rows).put("ranked", rows.length()));
        }
        if (me != null) {
            tables.put("mine", new JSONObject().put("id", me).put("nick", accounts.get(me))
                    .put("week", standing(me, "week")).put("all", standing(me, "all")));
        }
        return ok(refused ? tables.put("refused", true) : tables);
    }

    private Answer oldTable(String period, Long me) throws JSONException {
        if (!"week".equals(period) && !"all".equals(period)) return fail(400, "Нет такого периода");
        JSONArray rows = rows(period);
        JSONArray players = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            players.put(new JSONObject().put("id", row.get(0)).put("nick", row.get(1)).put("points", row.get(2))
                    .put("matches", row.get(3)).put("wins", row.get(4)).put("me", me != null && me == row.getLong(0)));
        }
        return ok(new JSONObject().put("weekStart", weekStart()).put("minMatches", MIN_MATCHES)
                .put("ranked", players.length()).put("players", players));
    }

    /** The old call's standing: nick, and week and all as {place, points, matches, wins}. */
    private JSONObject oldMe(long id) throws JSONException {
        JSONObject out = new JSONObject().put("nick", accounts.get(id));
        for (String period : new String[] {"week", "all"}) {
            JSONArray row = standing(id, period);
            out.put(period, new JSONObject().put("place", row.get(0)).put("points", row.get(1))
                    .put("matches", row.get(2)).put("wins", row.get(3)));
        }
        return out;
    }

    // --- profiles ---

    /** A profile: {head, total}, or for the old call the total as shown, with the head's fields. */
    private Answer profile(String asked, Long me, boolean oldCall) throws JSONException {
        if (asked == null && me == null) return refused();
        long id = asked == null ? me : asked.matches("-?\\d{1,18}") ? Long.parseLong(asked) : -1;
        if (!accounts.containsKey(id)) return fail(404, "Такого игрока нет");
        boolean mine = me != null && me == id;
        if (oldCall) {
            return ok(view(total(id)).put("id", id).put("nick", accounts.get(id)).put("me", mine)
                    .put("minMatches", MIN_MATCHES).put("week", oldMe(id).get("week")).put("all", oldMe(id).get("all")));
        }
        JSONObject head = new JSONObject().put("id", id).put("nick", accounts.get(id)).put("me", mine)
                .put("minMatches", MIN_MATCHES).put("week", standing(id, "week")).put("all", standing(id, "all"));
        return ok(new JSONObject().put("head", head).put("total", total(id)));
    }

    private Answer last(long me) throws JSONException {
        JSONArray recent = total(me).getJSONArray("recent");
        return ok(recent.length() == 0 ? new JSONObject() : new JSONObject().put("match", game(recent.getJSONArray(0))));
    }

    /**
     * The sums of a player's matches: played, matches (counted), wins, losses, quits, best, seconds,
     * active, counts, weapons, classes, xp and parts added up, teams (team → [seconds, matches,
     * wins]), maps (map → [seconds, matches, wins, points]) and the RECENT latest matches as rows
     * [id, map, end, team, points, counted, won, lost, kills, deaths, damage, seconds, parts].
     */
    private JSONObject total(long id) throws JSONException {
        JSONObject total = new JSONObject();
        List<JSONArray> recent = new ArrayList<>();
        long best = Long.MIN_VALUE;
        long spree = 0;
        for (JSONObject m : matches) {
            if (m.optLong("user") != id) continue;
            boolean counted = m.optBoolean("counted", true);
            int won = m.optBoolean("won") ? 1 : 0;
            int lost = m.optBoolean("lost") ? 1 : 0;
            int matched = counted ? 1 : 0;
            long seconds = m.optLong("seconds");
            long points = m.optLong("points");
            JSONObject add = new JSONObject().put("played", 1).put("matches", matched).put("wins", won * matched)
                    .put("losses", lost * matched).put("quits", m.optBoolean("quit") ? 1 : 0)
                    .put("seconds", seconds).put("active", m.optLong("active", seconds))
                    .put("teams", new JSONObject().put(String.valueOf(m.optInt("team")),
                            new JSONArray().put(seconds).put(matched).put(won * matched)))
                    .put("maps", new JSONObject().put(m.optString("map"),
                            new JSONArray().put(seconds).put(matched).put(won * matched).put(points * matched)));
            for (String key : new String[] {"counts", "weapons", "classes", "xp", "parts"}) {
                if (m.has(key)) add.put(key, m.get(key));
            }
            sum(total, add);
            if (counted) best = Math.max(best, points);
            JSONObject counts = m.optJSONObject("counts");
            if (counts != null) spree = Math.max(spree, counts.optLong("spree"));
            JSONObject parts = m.optJSONObject("parts");
            recent.add(new JSONArray().put(m.optLong("id")).put(m.optString("map")).put(m.optLong("end"))
                    .put(m.optInt("team")).put(points).put(matched).put(won).put(lost).put(m.optLong("kills"))
                    .put(m.optLong("deaths")).put(m.optLong("damage")).put(seconds)
                    .put(parts != null ? parts : new JSONObject()));
        }
        total.put("best", best == Long.MIN_VALUE ? 0 : best);
        if (spree > 0) total.getJSONObject("counts").put("spree", spree);
        recent.sort(Comparator.<JSONArray>comparingLong(r -> -r.optLong(2)).thenComparingLong(r -> -r.optLong(0)));
        return total.put("recent", new JSONArray(recent.subList(0, Math.min(RECENT, recent.size()))));
    }

    /** Numbers add up, arrays item by item, objects key by key. */
    private static void sum(JSONObject into, JSONObject add) throws JSONException {
        for (Iterator<String> keys = add.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = add.get(key);
            if (value instanceof JSONObject) {
                if (into.optJSONObject(key) == null) into.put(key, new JSONObject());
                sum(into.getJSONObject(key), (JSONObject) value);
            } else if (value instanceof JSONArray) {
                JSONArray more = (JSONArray) value;
                JSONArray have = into.optJSONArray(key);
                JSONArray out = new JSONArray();
                for (int i = 0; i < Math.max(more.length(), have != null ? have.length() : 0); i++) {
                    out.put((have != null ? have.optLong(i) : 0) + more.optLong(i));
                }
                into.put(key, out);
            } else {
                into.put(key, into.optLong(key) + add.optLong(key));
            }
        }
    }

    /** The old service's profile: the sums in the form they are shown in. */
    private static JSONObject view(JSONObject total) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : TOTALS) out.put(key, total.optLong(key));
        JSONArray weapons = rows(total.optJSONObject("weapons"), "name", "damage", WEAPON);
        for (int i = 2; i < WEAPON.length; i++) {
            long sum = 0;
            for (int w = 0; w < weapons.length(); w++) sum += weapons.getJSONObject(w).optLong(WEAPON[i]);
            out.put(WEAPON[i], sum);
        }
        JSONArray recent = new JSONArray();
        for (int i = 0; i < total.getJSONArray("recent").length(); i++) recent.put(game(total.getJSONArray("recent").getJSONArray(i)));
        return out.put("counts", total.has("counts") ? total.get("counts") : new JSONObject()).put("weapons", weapons)
                .put("classes", named(CLASSES, total.optJSONArray("classes"), "seconds", 1))
                .put("xp", named(SKILLS, total.optJSONArray("xp"), "xp", 10))
                .put("teams", rows(total.optJSONObject("teams"), "team", "seconds", "seconds", "matches", "wins"))
                .put("maps", rows(total.optJSONObject("maps"), "map", "seconds", "seconds", "matches", "wins", "points"))
                .put("parts", parts(total.optJSONObject("parts"))).put("recent", recent);
    }

    /** {key: [numbers]} as [{keyName: key, field: number, ...}], the largest by first. */
    private static JSONArray rows(JSONObject map, String keyName, String by, String... fields) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<String> it = map != null ? map.keys() : Collections.emptyIterator(); it.hasNext(); ) {
            String key = it.next();
            JSONObject row = new JSONObject().put(keyName, key);
            for (int i = 0; i < fields.length; i++) row.put(fields[i], map.getJSONArray(key).optLong(i));
            list.add(row);
        }
        list.sort(Comparator.comparingLong(row -> -row.optLong(by)));
        return new JSONArray(list);
    }

    /** An array by index of names as [{name, field: value / unit}]. */
    private static JSONArray named(String[] names, JSONArray values, String field, int unit) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            long value = values != null ? values.optLong(i) : 0;
            out.put(new JSONObject().put("name", names[i]).put(field, unit == 1 ? (Object) value : value / (double) unit));
        }
        return out;
    }

    /** A match row as the old calls show it. */
    private static JSONObject game(JSONArray row) throws JSONException {
        JSONObject parts = row.optJSONObject(12);
        return new JSONObject().put("id", row.optLong(0)).put("map", row.optString(1)).put("end", row.optLong(2))
                .put("team", row.optInt(3)).put("points", row.optLong(4)).put("counted", row.optInt(5) != 0)
                .put("won", row.optInt(6) != 0).put("lost", row.optInt(7) != 0).put("kills", row.optLong(8))
                .put("deaths", row.optLong(9)).put("damage", row.optLong(10)).put("seconds", row.optLong(11))
                .put("parts", parts(parts)).put("uncut", uncut(parts));
    }

    /** The articles with points, most first, in whole points. */
    private static JSONArray parts(JSONObject parts) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<String> it = parts != null ? parts.keys() : Collections.emptyIterator(); it.hasNext(); ) {
            String name = it.next();
            if (parts.optLong(name) != 0) list.add(new JSONObject().put("name", name).put("points", round(parts.optLong(name))));
        }
        list.sort(Comparator.comparingLong(part -> -part.optLong("points")));
        return new JSONArray(list);
    }

    /** The sum of the articles, in whole points. */
    private static long uncut(JSONObject parts) {
        long tenths = 0;
        for (Iterator<String> it = parts != null ? parts.keys() : Collections.emptyIterator(); it.hasNext(); ) {
            tenths += parts.optLong(it.next());
        }
        return round(tenths);
    }

    private static long round(long tenths) {
        return Math.floorDiv(tenths + 5, 10);
    }

    // --- shop ---

    /** {pack, requestId, settings} buys a room, {pack, requestId, extend: {room, ownerKey}} more time. */
    private Answer buy(Long me, String device, JSONObject body) throws JSONException {
        if (me == null) return fail(401, "Войдите, чтобы покупать");
        String request = body.optString("requestId");
        if (request.isEmpty()) return fail(400, "Неверный запрос");
        Answer done = purchases.get(request);
        if (done != null) return done;
        Object[] pack = null;
        for (Object[] p : Rooms.PACKS) if (p[0].equals(body.optString("pack"))) pack = p;
        if (pack == null) return fail(409, "Такого пакета больше нет");
        if (!paid) return fail(402, "Оплата не прошла");
        JSONObject extend = body.optJSONObject("extend");
        Answer answer = extend != null
                ? rooms.extendPaid(extend.optString("room"), extend.optString("ownerKey"), (int) pack[1])
                : rooms.create(body.optJSONObject("settings"), device, (int) pack[1]);
        if (answer.ok()) answer.json.put("hours", pack[1]).put("price", pack[2]);
        purchases.put(request, answer);
        return answer;
    }
}
