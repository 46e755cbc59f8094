/*
 * Keeps local copies of the rating tables and player profiles so the tab can show them at once,
 * then refreshes them from RatingApi by sending the copy's tag, so the server can answer
 * "unchanged", send partial tables, or send a profile delta. The tables are one file plus a lazily
 * read field. Profiles are per-id files behind an access-ordered map that holds at most 40
 * entries. The fetch methods read the tag under the lock, make the network call outside it, then
 * merge and save under the lock again. A 404 with the old-service text switches calls for ten
 * minutes to the one-table-per-call and whole-profile endpoints. The own nickname/id pair and the
 * game-exit time live in SharedPreferences and decide which profile copy is one's own and when it
 * is stale. Static helpers turn stored sums and rows into display objects.
 */
package com.dalrelix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Локальные копии ответов рейтинга: вкладка показывает их сразу, сервер сверяет тег копии. */
final class RatingStore {
    /** Сколько копия таблиц считается свежей. */
    private static final long TABLES_FRESH_MS = 90 * 1000L;
    /** Сколько копия чужого профиля считается свежей. */
    private static final long PROFILE_FRESH_MS = 120 * 1000L;
    /** Профилей в памяти не больше этого числа. */
    private static final int PROFILES_IN_MEMORY = 40;
    /** Сколько копия своего профиля считается свежей. */
    private static final long OWN_PROFILE_FRESH_MS = 24 * 60 * 60 * 1000L;
    /** Копия своего профиля, снятая раньше этого срока после выхода из игры, устарела. */
    private static final long AFTER_GAME_MS = 2 * 60 * 1000L;
    /** Сколько после ответа старого сервиса новые вызовы не шлём. */
    private static final long OLD_SERVICE_MS = 10 * 60 * 1000L;

    /**
     * Column indexes of a stored recent-match row: id, map, end time, team, points,
     * counted/won/lost flags, kills, deaths, damage, seconds, and a parts object. R_ID is also the
     * player-id column of table rows in putRows and row.
     */
    private static final int R_ID = 0;
    private static final int R_MAP = 1;
    private static final int R_END = 2;
    private static final int R_TEAM = 3;
    private static final int R_POINTS = 4;
    private static final int R_COUNTED = 5;
    private static final int R_WON = 6;
    private static final int R_LOST = 7;
    private static final int R_KILLS = 8;
    private static final int R_DEATHS = 9;
    private static final int R_DAMAGE = 10;
    private static final int R_SECONDS = 11;
    private static final int R_PARTS = 12; // карта баллов по статьям
    /**
     * RECENT caps the recent-match list that add keeps. WEEK_S is one week in seconds; adding it
     * to the stored weekStart gives the week's end.
     */
    private static final int RECENT = 10;
    private static final long WEEK_S = 7L * 86400L;

    /**
     * own_who and own_id pair the nickname with the player id last seen as one's own; back_at
     * holds the game-exit time in milliseconds.
     */
    private static final String PREFS = "garagum_rating_copies";
    private static final String PREF_OWN_WHO = "own_who";
    private static final String PREF_OWN_ID = "own_id";
    private static final String PREF_BACK_AT = "back_at";
    private static final String TABLES_FILE = "tables.json";

    /**
     * One instance per process, created lazily by get.
     */
    private static RatingStore instance;

    /**
     * Directory under the app files dir that holds tables.json and the profile-<id>.json files.
     */
    private final File dir;
    private final SharedPreferences prefs;
    /**
     * The third constructor argument true makes the map access-ordered, so each get moves an entry
     * to the end and removeEldestEntry drops the least recently used entry once there are more
     * than 40. profileCopy also stores null here for ids with no file, so a missing file is not
     * read again.
     */
    private final Map<Long, JSONObject> profiles =
            new LinkedHashMap<Long, JSONObject>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, JSONObject> eldest) {
                    return size() > PROFILES_IN_MEMORY;
                }
            };
    /**
     * A null tables with tablesRead true means there is no copy; with tablesRead false it means
     * the file has not been read yet.
     */
    private JSONObject tables;
    private boolean tablesRead;

    /** До этого момента сервис считается старым и новые вызовы на него не шлём. */
    private long oldServiceUntil;

    /**
     * Receives the application context from get; only the files dir and the preferences are kept.
     */
    private RatingStore(Context context) {
        dir = new File(context.getFilesDir(), "rating");
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so concurrent first calls create one instance; after that the context argument
     * is not used.
     */
    static synchronized RatingStore get(Context context) {
        if (instance == null) {
            instance = new RatingStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Запоминает момент выхода из игры. */
    synchronized void backFromGame() {
        // apply writes asynchronously. stale treats own-profile copies taken less than
        // AFTER_GAME_MS after this moment as stale.
        prefs.edit().putLong(PREF_BACK_AT, System.currentTimeMillis()).apply();
    }

    /** Копия таблиц — только если оформлена под этот ник, иначе её нет. */
    synchronized JSONObject tables(String who) {
        // Returns null when the copy was saved under another nickname; a copy saved with who null
        // only matches who null.
        JSONObject copy = tablesCopy();
        if (copy == null || !Objects.equals(who, string(copy, "who"))) return null;
        return copy;
    }

    /** Копия таблиц свежа: не старше TABLES_FRESH_MS и игровая неделя не сменилась. */
    static boolean fresh(JSONObject copy) {
        // Worked example: a copy taken 60 s ago whose weekStart plus one week is still ahead is
        // fresh; at 95 s it is not. A copy whose at is in the future is never fresh.
        long now = System.currentTimeMillis();
        long at = copy.optLong("at");
        // Hidden copies skip the week check. A non-hidden copy without weekStart reads 0, so the
        // week always counts as over and the copy is never fresh.
        boolean weekOver = !copy.optBoolean("hidden")
                && (now / 1000L) >= copy.optLong("weekStart") + WEEK_S;
        return at <= now && now - at < TABLES_FRESH_MS && !weekOver;
    }

    /** Таблицы с сервера поверх копии; у старого сервиса — через oldTables. */
    Answer fetchTables(String who, String token) {
        // The tag is read under the lock, and the lock is released before the network call so
        // readers are not blocked during it.
        String tag;
        synchronized (this) {
            JSONObject copy = tablesCopy();
            tag = copy != null ? string(copy, "tag") : null;
        }
        // Until oldServiceUntil passes, the new endpoint is not called at all.
        if (oldService()) return oldTables(who, token);
        RatingApi.Reply reply = RatingApi.tables(token, tag);
        if (isOldService(reply)) {
            // Marks the service as old for OLD_SERVICE_MS, then serves this call from the old
            // endpoints.
            oldServiceUntil = System.currentTimeMillis() + OLD_SERVICE_MS;
            return oldTables(who, token);
        }
        synchronized (this) {
            // The copy is read again because another thread may have replaced it during the
            // request. tagged is true only if it still carries the tag that was sent, so the reply
            // is merged only into the copy it describes.
            JSONObject copy = tablesCopy();
            boolean tagged = copy != null && tag != null && tag.equals(string(copy, "tag"));
            try {
                if (reply.unchanged()) {
                    // "Unchanged" refers to a copy that is gone or was replaced, so whatever copy
                    // exists for this nickname is returned, with changed false.
                    if (!tagged) return new Answer(tables(who), false, reply, false);
                    // The unchanged copy is re-stamped and bound to this nickname, which restarts
                    // its TABLES_FRESH_MS window.
                    copy.put("at", System.currentTimeMillis());
                    copy.put("who", who);
                    // неделя сменилась — сдвигаем её начало сами
                    long weekStart = copy.optLong("weekStart");
                    // Worked example: weekStart W, now W plus 15 days; the loop adds WEEK_S twice,
                    // giving W plus 14 days. A weekStart of 0 is left as it is.
                    while (weekStart > 0 && (System.currentTimeMillis() / 1000L) >= weekStart + WEEK_S) {
                        weekStart += WEEK_S;
                    }
                    if (weekStart > 0) copy.put("weekStart", weekStart);
                    saveTables(copy);
                    return new Answer(copy, false, reply, false);
                }
                // Any other failed reply leaves the copy untouched and returns no data.
                if (!reply.ok()) return new Answer(null, false, reply, false);
                // With refused set, the merged copy is saved with who null, so tables(who) returns
                // it only to a null nickname and setOwn is skipped.
                boolean refused = reply.body.optBoolean("refused");
                // The copy is passed as the base only when tagged. Otherwise a partial table has
                // no base, and changedTables returns null.
                JSONObject merged = changedTables(tagged ? copy : null, reply.body,
                        refused ? null : who, reply.tag);
                if (merged != null) {
                    saveTables(merged);
                    return new Answer(merged, true, reply, refused);
                }
                // ответ не лёг на копию — копию удаляем
            } catch (JSONException ignore) {
                // не разобрали ответ — копию удаляем
            }
            // Reached when the merge returned null or parsing threw: the copy is dropped from
            // memory and from disk.
            tables = null;
            new File(dir, TABLES_FILE).delete();
        }
        // When a tag was sent, the call is repeated outside the lock. The copy is now deleted, so
        // the retry normally sends no tag and needs full tables; a call that sent no tag ends with
        // the error answer instead.
        return tag != null ? fetchTables(who, token)
                : new Answer(null, false, new RatingApi.Reply(0, new JSONObject(), "Ошибка рейтинга"), false);
    }

    /** Строки таблицы по очкам с местами; своя строка помечена me. */
    static JSONArray players(JSONObject tables, String name) {
        // Rows are arrays [id, nick, points, matches, wins]. A missing table or missing rows gives
        // an empty array.
        JSONArray out = new JSONArray();
        JSONObject table = tables.optJSONObject(name);
        JSONArray rows = table != null ? table.optJSONArray("rows") : null;
        if (rows == null) return out;
        List<JSONArray> sorted = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row != null) sorted.add(row);
        }
        // Sort order: points descending, then wins descending, then matches ascending, then id
        // ascending. Example: two players with 50 points and 3 wins, one with 5 matches and one
        // with 4; the one with 4 matches ranks first.
        Collections.sort(sorted, (a, b) -> {
            int by = Long.compare(b.optLong(2), a.optLong(2));
            if (by == 0) by = Long.compare(b.optLong(4), a.optLong(4));
            if (by == 0) by = Long.compare(a.optLong(3), b.optLong(3));
            if (by != 0) return by;
            return Long.compare(a.optLong(0), b.optLong(0));
        });
        JSONObject me = tables.optJSONObject("mine");
        // Long.MIN_VALUE stands in when the copy has no own id, so no row gets me set.
        long myId = me != null && me.has("id") ? me.optLong("id") : Long.MIN_VALUE;
        try {
            for (int i = 0; i < sorted.size(); i++) {
                JSONArray row = sorted.get(i);
                JSONObject player = new JSONObject();
                // Places are 1-based sorted positions, so tied players still get distinct places.
                player.put("place", i + 1);
                player.put("id", row.optLong(0));
                player.put("nick", row.optString(1));
                player.put("points", row.optLong(2));
                player.put("matches", row.optLong(3));
                player.put("wins", row.optLong(4));
                player.put("me", row.optLong(0) == myId);
                out.put(player);
            }
        } catch (JSONException ignore) {
            // отдаём то, что успели собрать
        }
        return out;
    }

    /** Своя строка таблицы с числом недостающих матчей; её нет — null. */
    static JSONObject standing(JSONObject tables, String name) {
        // The rows under mine are [place, points, matches, wins]; index 2 is matches.
        JSONObject me = tables.optJSONObject("mine");
        JSONArray row = me != null ? me.optJSONArray(name) : null;
        if (row == null) return null;
        JSONObject out = standingObject(row);
        try {
            // Worked example: minMatches 3 (also the default) and 1 match played give need 2; 5
            // matches give 0 through the max.
            out.put("need", Math.max(0, tables.optInt("minMatches", 3) - row.optInt(2)));
        } catch (JSONException ignore) {
        }
        return out;
    }

    /** Таблицы из ответа сервера поверх копии: частичные строки клеим к копии,
     * неприсланные берём из копии. Любая неувязка — null. */
    private JSONObject changedTables(JSONObject copy, JSONObject body, String who, String tag)
            throws JSONException {
        // Every merged copy carries its nickname, the new tag and the save time, whichever branch
        // follows.
        JSONObject merged = new JSONObject();
        merged.put("who", who);
        merged.put("tag", tag);
        merged.put("at", System.currentTimeMillis());
        // A hidden answer keeps only the note; any table rows in the copy are not carried over.
        if (body.optBoolean("hidden")) {
            merged.put("hidden", true);
            merged.put("note", body.optString("note"));
            return merged;
        }
        merged.put("weekStart", body.optLong("weekStart"));
        merged.put("minMatches", body.optInt("minMatches", 3));
        JSONObject own = body.optJSONObject("mine");
        merged.put("mine", own);
        // The own pair is recorded only for a non-refused nickname and a mine object that has an
        // id.
        if (own != null && who != null && own.has("id")) setOwn(who, own.optLong("id"));
        // A hidden copy has no tables, so it cannot serve as a base.
        boolean trusted = copy != null && !copy.optBoolean("hidden");
        for (String name : new String[]{"week", "all"}) {
            JSONObject part = body.optJSONObject(name);
            JSONObject old = trusted ? copy.optJSONObject(name) : null;
            // A table the server left out is taken whole from the copy. If the copy has none, the
            // merge fails and the caller deletes the copy and retries.
            if (part == null) {
                if (old == null) return null;
                merged.put(name, old);
                continue;
            }
            boolean full = part.optBoolean("full");
            // A partial table (full false) is only changes, so it needs the copy's table under it.
            if (!full && old == null) return null;
            // Rows are keyed by player id. Copy rows go in first; sent rows replace rows with the
            // same id in place, because LinkedHashMap keeps the first insertion position, and new
            // ids go at the end. Ids listed in gone are removed. Example: copy [1,2,3], part rows
            // [2',4], gone [3] gives [1,2',4].
            Map<Long, JSONArray> rows = new LinkedHashMap<>();
            if (!full) putRows(rows, old.optJSONArray("rows"));
            putRows(rows, part.optJSONArray("rows"));
            JSONArray gone = part.optJSONArray("gone");
            for (int i = 0; gone != null && i < gone.length(); i++) rows.remove(gone.optLong(i));
            JSONObject table = new JSONObject();
            table.put("rows", new JSONArray(rows.values()));
            // ranked is always taken from the sent part, never from the copy, and is 0 when the
            // part omits it.
            table.put("ranked", part.optInt("ranked"));
            merged.put(name, table);
        }
        return merged;
    }

    /**
     * Null entries are skipped, and a later row with the same id overwrites an earlier one.
     */
    private static void putRows(Map<Long, JSONArray> out, JSONArray rows) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row != null) out.put(row.optLong(R_ID), row);
        }
    }

    /** Таблицы у старого сервиса: по таблице за вызов, своя строка — через /me. */
    private Answer oldTables(String who, String token) {
        // The week table is fetched first. If it reports hidden, all reuses the week reply and no
        // second call is made.
        RatingApi.Reply week = RatingApi.table("week", token);
        if (!week.ok()) return new Answer(null, false, week, false);
        boolean hidden = week.body.optBoolean("hidden");
        RatingApi.Reply all = hidden ? week : RatingApi.table("all", token);
        if (!all.ok()) return new Answer(null, false, all, false);
        // 401 от /me — токен не принят: копию ни к кому не привязываем
        RatingApi.Reply me = token != null ? RatingApi.me(token) : null;
        boolean meRefused = me != null && me.code == 401;
        try {
            JSONObject merged = new JSONObject();
            merged.put("who", meRefused ? null : who);
            merged.put("at", System.currentTimeMillis());
            if (hidden) {
                merged.put("hidden", true);
                merged.put("note", week.body.optString("note"));
            } else {
                merged.put("weekStart", week.body.optLong("weekStart"));
                merged.put("minMatches", week.body.optInt("minMatches", 3));
                Long myId = null;
                for (RatingApi.Reply table : new RatingApi.Reply[]{week, all}) {
                    // Old player objects become rows in the same column order as the new service,
                    // so players and row read both sources alike.
                    JSONArray players = table.body.optJSONArray("players");
                    JSONArray rows = new JSONArray();
                    for (int i = 0; players != null && i < players.length(); i++) {
                        JSONObject player = players.optJSONObject(i);
                        if (player == null) continue;
                        rows.put(new JSONArray()
                                .put(player.optLong("id")).put(player.optString("nick"))
                                .put(player.optLong("points")).put(player.optLong("matches"))
                                .put(player.optLong("wins")));
                        // myId ends up as the id of the last player flagged me across both tables.
                        if (player.optBoolean("me")) myId = player.optLong("id");
                    }
                    merged.put(table == week ? "week" : "all", new JSONObject()
                            .put("rows", rows).put("ranked", table.body.optInt("ranked", rows.length())));
                }
                // своя строка в том же виде, что у нового сервиса
                if (me != null && me.ok() && !me.body.optBoolean("hidden")) {
                    JSONObject own = new JSONObject();
                    if (myId != null) own.put("id", myId);
                    own.put("nick", me.body.optString("nick"));
                    for (String name : new String[]{"week", "all"}) {
                        JSONObject row = me.body.optJSONObject(name);
                        if (row != null) own.put(name, new JSONArray()
                                .put(row.isNull("place") ? JSONObject.NULL : row.opt("place"))
                                .put(row.optLong("points")).put(row.optLong("matches"))
                                .put(row.optLong("wins")));
                    }
                    merged.put("mine", own);
                }
            }
            // Old-service copies carry no tag, so the next new-service call sends none.
            synchronized (this) { saveTables(merged); }
            // When /me failed, its reply is returned so the caller sees that error; otherwise the
            // week reply is returned. changed is always true here.
            return new Answer(merged, true, me != null && !me.ok() ? me : week, meRefused);
        } catch (JSONException e) {
            return new Answer(null, false, new RatingApi.Reply(0, new JSONObject(), "Ошибка рейтинга"), meRefused);
        }
    }

    /**
     * Callers hold the lock. The file is read at most once; later calls return the field, even
     * when it is null.
     */
    private JSONObject tablesCopy() {
        if (!tablesRead) {
            tablesRead = true;
            tables = readFile(TABLES_FILE);
        }
        return tables;
    }

    /**
     * The field is updated even if the file write fails, so the in-memory copy can be newer than
     * the disk copy.
     */
    private void saveTables(JSONObject body) {
        tables = body;
        tablesRead = true;
        writeFile(TABLES_FILE, body);
    }

    /** Копия профиля в виде для показа. */
    synchronized JSONObject profile(Long id, String who) {
        JSONObject copy = profileCopy(id, who);
        return copy != null ? shown(copy) : null;
    }

    /** Копия профиля устарела и его нужно спросить у сервера. */
    synchronized boolean stale(Long id, String who) {
        // A missing copy, a save time in the future, or a copy without head always counts as
        // stale.
        JSONObject copy = profileCopy(id, who);
        if (copy == null) return true;
        long now = System.currentTimeMillis();
        long at = copy.optLong("at");
        JSONObject head = copy.optJSONObject("head");
        if (at > now || head == null) return true;
        long headId = head.optLong("id");
        JSONObject tables = tables(who);
        // current is true when the tables copy belongs to the same nickname, is not hidden, and
        // was taken after the profile copy.
        boolean current = tables != null && !tables.optBoolean("hidden")
                && tables.optLong("at") > at; // таблицы новее копии профиля
        // Own profile rule. Example: left the game at T; a copy saved at T+1 min is stale, while
        // one saved at T+3 min passes this check. After 24 hours the copy is stale either way.
        if (head.optBoolean("me")) {
            long backAt = prefs.getLong(PREF_BACK_AT, 0L);
            if (now - at > OWN_PROFILE_FRESH_MS || (backAt > 0 && at < backAt + AFTER_GAME_MS)) {
                return true;
            }
            // The own profile is also stale when the mine row in newer tables has the same id but
            // different points or matches than the head rows.
            JSONObject own = current ? tables.optJSONObject("mine") : null;
            // своя строка в таблицах разошлась с шапкой профиля — профиль устарел
            return own != null && own.optLong("id") == headId
                    && (differs(own.optJSONArray("week"), head.optJSONArray("week"))
                    || differs(own.optJSONArray("all"), head.optJSONArray("all")));
        }
        // Other players' copies are stale after PROFILE_FRESH_MS.
        if (now - at > PROFILE_FRESH_MS) return true;
        // строка игрока в более свежих таблицах разошлась с шапкой профиля
        if (current) {
            for (String name : new String[]{"week", "all"}) {
                // Table rows are [id, nick, points, matches, wins] and head rows are [place,
                // points, matches, wins]; hence index 2 against 1 and 3 against 2.
                JSONArray own = row(tables, name, headId);
                JSONArray theirs = head.optJSONArray(name);
                if (own != null && theirs != null && (own.optLong(2) != theirs.optLong(1)
                        || own.optLong(3) != theirs.optLong(2))) return true;
            }
        }
        return false;
    }

    /** Профиль с сервера и в копию, уже в виде для показа. */
    Answer fetchProfile(Long id, String who, String token) {
        // The tag comes from the copy looked up with who null, so it is sent whichever nickname
        // the copy was saved under.
        String tag;
        synchronized (this) {
            JSONObject copy = profileCopy(id, null);
            tag = copy != null ? string(copy, "tag") : null;
        }
        // The old-service path neither reads nor writes profile copies.
        if (oldService()) return oldProfile(id, token);
        RatingApi.Reply reply = RatingApi.profileSums(id, token, tag);
        if (isOldService(reply)) {
            oldServiceUntil = System.currentTimeMillis() + OLD_SERVICE_MS;
            return oldProfile(id, token);
        }
        synchronized (this) {
            try {
            JSONObject copy = profileCopy(id, null);
            boolean tagged = copy != null && tag != null && tag.equals(string(copy, "tag"));
            if (reply.unchanged()) {
                // The copy no longer carries the sent tag. The copy for this nickname is shown if
                // there is one; otherwise the error answer is returned.
                if (!tagged) {
                    JSONObject shown = profile(id, who);
                    return shown != null
                            ? new Answer(shown, true, reply, false)
                            : new Answer(null, false, new RatingApi.Reply(0, new JSONObject(), "Ошибка рейтинга"), false);
                }
                // An unchanged copy is re-stamped and re-bound to the caller's nickname, then
                // saved again.
                copy.put("at", System.currentTimeMillis());
                copy.put("who", who);
                saveProfile(copy);
                return new Answer(shown(copy), false, reply, false);
            }
            if (!reply.ok()) return new Answer(null, false, reply, false);
            JSONObject body = reply.body;
            // A hidden profile is returned as it is and not saved.
            if (body.optBoolean("hidden")) return new Answer(body, true, reply, false);
            // getJSONObject throws when head is missing, which leads to the error answer below.
            JSONObject head = body.getJSONObject("head");
            // копию берём по id из шапки ответа
            JSONObject own = profileCopy(head.optLong("id"), null);
            boolean ownTagged = own != null && tag != null && tag.equals(string(own, "tag"));
            JSONObject total;
            // A full total replaces the old one. Otherwise the add delta is summed into the copy's
            // own total object, which is changed in place and then stored in the new copy.
            if (body.has("total")) {
                total = body.getJSONObject("total");
            } else if (ownTagged) {
                total = own.getJSONObject("total");
                JSONObject add = body.optJSONObject("add");
                if (add != null) add(total, add);
            } else {
                // дельта без подходящей копии — показываем то, что есть
                return new Answer(own != null ? shown(own) : null, true, reply, false);
            }
            JSONObject merged = new JSONObject();
            merged.put("who", who);
            merged.put("tag", reply.tag);
            merged.put("at", System.currentTimeMillis());
            merged.put("head", head);
            merged.put("total", total);
            saveProfile(merged);
            // A head marked me records this nickname's own id, so later null-id calls find this
            // copy.
            if (head.optBoolean("me") && who != null) setOwn(who, head.optLong("id"));
            return new Answer(shown(merged), true, reply, false);
            } catch (JSONException e) {
            return new Answer(null, false, new RatingApi.Reply(0, new JSONObject(), "Ошибка рейтинга"), false);
            }
        }
    }

    /** Последняя партия из своего профиля; у старого сервиса — отдельным вызовом. */
    JSONObject lastMatch(String who, String token) {
        // Checked before and after the fetch, because the fetch itself can switch to old-service
        // mode.
        if (oldService()) return oldLast(token);
        Answer got = fetchProfile(null, who, token);
        if (oldService()) return oldLast(token); // сервис оказался старым во время запроса
        // The first entry of the shown recent list is returned; a hidden, failed or empty profile
        // gives null.
        if (got.reply.ok() && got.shown != null && !got.shown.optBoolean("hidden")) {
            JSONArray recent = got.shown.optJSONArray("recent");
            if (recent != null) return recent.optJSONObject(0);
        }
        return null;
    }

    /** Последняя партия одним вызовом старого сервиса. */
    private static JSONObject oldLast(String token) {
        // The old service returns the last match under a match key; a failed reply gives null.
        RatingApi.Reply reply = RatingApi.last(token);
        return reply.ok() ? reply.body.optJSONObject("match") : null;
    }

    /** Профиль одним вызовом старого сервиса, без копии. */
    private static Answer oldProfile(Long id, String token) {
        // changed mirrors reply.ok(), and the body is shown as the service sent it.
        RatingApi.Reply reply = RatingApi.profile(id, token);
        return new Answer(reply.ok() ? reply.body : null, reply.ok(), reply, false);
    }

    /**
     * Callers hold the lock. A null id resolves to the stored own id only when own_who is set,
     * matches who (or who is null), and own_id is present.
     */
    private JSONObject profileCopy(Long id, String who) {
        if (id == null) {
            String own = prefs.getString(PREF_OWN_WHO, null);
            if (own == null || (!own.equals(who) && who != null) || !prefs.contains(PREF_OWN_ID)) return null;
            id = prefs.getLong(PREF_OWN_ID, 0);
        }
        JSONObject copy = profiles.get(id);
        // A key stored with null means the file was already found missing, so the disk is not
        // checked again.
        if (copy == null && !profiles.containsKey(id)) {
            copy = readFile(profileFile(id));
            profiles.put(id, copy);
        }
        // A copy without head or total is treated as missing, but its entry stays in the map.
        if (copy == null || copy.optJSONObject("head") == null
                || copy.optJSONObject("total") == null) return null;
        if (who != null && !who.equals(string(copy, "who"))) return null;
        return copy;
    }

    /**
     * The file and the map key come from the head id.
     */
    private void saveProfile(JSONObject body) {
        long id = body.optJSONObject("head").optLong("id");
        profiles.put(id, body);
        writeFile(profileFile(id), body);
    }

    private static String profileFile(long id) {
        return "profile-" + id + ".json";
    }

    /**
     * Skips the preferences write when nothing changed. The Long.MIN_VALUE default makes a missing
     * stored id count as changed.
     */
    private void setOwn(String who, long id) {
        if (who.equals(prefs.getString(PREF_OWN_WHO, null))
                && prefs.getLong(PREF_OWN_ID, Long.MIN_VALUE) == id) return;
        prefs.edit().putString(PREF_OWN_WHO, who).putLong(PREF_OWN_ID, id).apply();
    }

    /** Сумма и шапка для показа; свои места — из копии таблиц, если она новее профиля. */
    private JSONObject shown(JSONObject copy) {
        JSONObject head = copy.optJSONObject("head");
        try {
            JSONObject result = view(copy.getJSONObject("total"));
            result.put("ok", true);
            result.put("id", head.optLong("id"));
            result.put("nick", head.optString("nick"));
            result.put("me", head.optBoolean("me"));
            result.put("minMatches", head.optInt("minMatches", 3));
            // tables is synchronized too; callers already hold the lock, and Java monitors are
            // reentrant.
            JSONObject fresher = tables(string(copy, "who"));
            JSONObject own = head.optBoolean("me") && fresher != null
                    && fresher.optLong("at") > copy.optLong("at") ? fresher.optJSONObject("mine") : null;
            if (own != null && own.optLong("id") != head.optLong("id")) own = null;
            for (String name : new String[]{"week", "all"}) {
                JSONArray row = own != null && own.optJSONArray(name) != null
                        ? own.optJSONArray(name) : head.optJSONArray(name);
                if (row != null) result.put(name, standingObject(row));
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads [place, points, matches, wins]; a null place is kept as JSON null instead of 0.
     */
    private static JSONObject standingObject(JSONArray row) {
        JSONObject out = new JSONObject();
        try {
            out.put("place", row.isNull(0) ? JSONObject.NULL : row.opt(0));
            out.put("points", row.optLong(1));
            out.put("matches", row.optLong(2));
            out.put("wins", row.optLong(3));
        } catch (JSONException ignore) {
        }
        return out;
    }

    /**
     * Compares points and matches only. When either row is absent, the result is false.
     */
    private static boolean differs(JSONArray a, JSONArray b) {
        return a != null && b != null
                && (a.optLong(1) != b.optLong(1) || a.optLong(2) != b.optLong(2));
    }

    /**
     * Linear search of one table's rows by the id in column R_ID.
     */
    private static JSONArray row(JSONObject tables, String name, long id) {
        JSONObject table = tables.optJSONObject(name);
        JSONArray rows = table != null ? table.optJSONArray("rows") : null;
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row != null && row.optLong(R_ID) == id) return row;
        }
        return null;
    }

    /** Дельта в сумму: лучший счёт и серия — максимум, последних партий — не больше RECENT,
     * остальное складывается. */
    static void add(JSONObject total, JSONObject delta) throws JSONException {
        if (delta.optLong("matches") > 0) {
            total.put("best", total.optLong("matches") > 0
                    ? Math.max(total.optLong("best"), delta.optLong("best")) : delta.optLong("best"));
        }
        // The maximum spree is taken before summed, which adds counts.spree too, and is written
        // back afterwards. Example: total spree 5 and delta spree 3 sum to 8, then become 5.
        long spree = Math.max(spree(total), spree(delta));
        List<JSONArray> recent = new ArrayList<>();
        for (JSONObject part : new JSONObject[]{total, delta}) {
            JSONArray rows = part.optJSONArray("recent");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                if (rows.optJSONArray(i) != null) recent.add(rows.optJSONArray(i));
            }
        }
        // Both recent lists are merged, sorted by end time descending then id descending, and cut
        // to RECENT.
        Collections.sort(recent, (a, b) -> {
            int by = Long.compare(b.optLong(R_END), a.optLong(R_END));
            return by != 0 ? by : Long.compare(b.optLong(R_ID), a.optLong(R_ID));
        });
        total.put("recent", new JSONArray(recent.subList(0, Math.min(RECENT, recent.size()))));

        // The delta is copied through toString, so removing best and recent does not change the
        // caller's object.
        JSONObject rest = new JSONObject(delta.toString());
        rest.remove("best");
        rest.remove("recent");
        summed(total, rest);
        // A spree of 0 leaves counts as summed.
        if (spree > 0) {
            JSONObject counts = total.optJSONObject("counts");
            if (counts == null) total.put("counts", counts = new JSONObject());
            counts.put("spree", spree);
        }
    }

    private static long spree(JSONObject total) {
        JSONObject counts = total.optJSONObject("counts");
        return counts != null ? counts.optLong("spree") : 0L;
    }

    /** Числа складываем, массивы — поэлементно, объекты — рекурсивно. */
    private static void summed(JSONObject total, JSONObject delta) throws JSONException {
        // Objects recurse, and missing children are created. Any other value is added as a long
        // through optLong.
        for (Iterator<String> keys = delta.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object add = delta.get(key);
            if (add instanceof JSONObject) {
                JSONObject child = total.optJSONObject(key);
                if (child == null) total.put(key, child = new JSONObject());
                summed(child, (JSONObject) add);
            } else if (add instanceof JSONArray) {
                JSONArray sum = (JSONArray) add;
                JSONArray base = total.optJSONArray(key);
                JSONArray out = new JSONArray();
                // Arrays are summed element by element up to the shorter length when the total
                // already has one. Example: [1,2,3] plus [10,20] gives [11,22]. Without a base,
                // the delta's values are copied as longs.
                int n = base != null ? Math.min(base.length(), sum.length()) : sum.length();
                for (int i = 0; i < n; i++) {
                    out.put((base != null ? base.optLong(i) : 0) + sum.optLong(i));
                }
                total.put(key, out);
            } else {
                total.put(key, total.optLong(key) + delta.optLong(key));
            }
        }
    }

    /**
     * Top-level counters copied into the view as longs, 0 when absent.
     */
    private static final String[] TOTALS = {"played", "matches", "wins", "losses",
            "quits", "best", "seconds", "active"};

    /** Сумма в виде для показа. */
    static JSONObject view(JSONObject total) throws JSONException {
        JSONObject out = new JSONObject();
        for (String name : TOTALS) out.put(name, total.optLong(name));
        JSONObject counts = total.optJSONObject("counts");
        out.put("counts", counts != null ? new JSONObject(counts.toString()) : new JSONObject());

        JSONObject weapons = total.optJSONObject("weapons");
        List<JSONObject> list = new ArrayList<>();
        long shots = 0, hits = 0, headshots = 0;
        for (Iterator<String> names = weapons != null ? weapons.keys()
                : Collections.<String>emptyIterator(); names.hasNext(); ) {
            String name = names.next();
            JSONArray row = weapons.optJSONArray(name);
            // Weapon rows are [kills, damage, shots, hits, headshots] in WEAPON_COUNTS order. The
            // syringe entry is skipped before anything is counted.
            if (row == null || "syringe".equals(name)) continue; // шприц не показываем
            JSONObject stats = new JSONObject();
            stats.put("name", name);
            for (int i = 0; i < WEAPON_COUNTS.length; i++) stats.put(WEAPON_COUNTS[i], row.optLong(i));
            // итоги выстрелов считаем по всем стволам, и по невидимым в списке
            shots += stats.optLong("shots");
            hits += stats.optLong("hits");
            headshots += stats.optLong("headshots");
            // A weapon with zero kills, damage and shots still adds its hits and headshots to the
            // totals but is left out of the list.
            if (stats.optLong("kills") != 0 || stats.optLong("damage") != 0 || stats.optLong("shots") != 0) list.add(stats);
        }
        // Weapons sort by damage descending, then kills descending, then name.
        Collections.sort(list, (a, b) -> {
            int by = Long.compare(b.optLong("damage"), a.optLong("damage"));
            if (by == 0) by = Long.compare(b.optLong("kills"), a.optLong("kills"));
            return by != 0 ? by : a.optString("name").compareTo(b.optString("name"));
        });
        out.put("shots", shots);
        out.put("hits", hits);
        out.put("headshots", headshots);

        JSONArray classes = new JSONArray();
        JSONArray seconds = total.optJSONArray("classes");
        // Class seconds are read by position in CLASSES order.
        for (int i = 0; i < CLASSES.length; i++) {
            classes.put(new JSONObject().put("name", CLASSES[i]).put("seconds",
                    seconds != null ? seconds.optLong(i) : 0));
        }
        out.put("classes", classes);

        // в сумме — десятые доли XP
        JSONArray xp = new JSONArray();
        JSONArray values = total.optJSONArray("xp");
        // Example: a stored value of 125 shows as 12.5.
        for (int i = 0; i < SKILLS.length; i++) {
            xp.put(new JSONObject().put("name", SKILLS[i])
                    .put("xp", (values != null ? values.optLong(i) : 0) / 10.0));
        }
        out.put("xp", xp);

        out.put("weapons", new JSONArray(list));

        JSONObject teams = total.optJSONObject("teams");
        JSONArray teamRows = new JSONArray();
        // Team entries are keyed "1" and "2" and hold [seconds, matches, wins]; a missing team
        // shows zeros.
        for (int team : TEAMS) {
            JSONArray row = teams != null ? teams.optJSONArray(String.valueOf(team)) : null;
            teamRows.put(new JSONObject()
                    .put("team", team)
                    .put("seconds", row != null ? row.optLong(0) : 0)
                    .put("matches", row != null ? row.optLong(1) : 0)
                    .put("wins", row != null ? row.optLong(2) : 0));
        }
        out.put("teams", teamRows);

        JSONObject maps = total.optJSONObject("maps");
        List<JSONObject> mapList = new ArrayList<>();
        // Map rows are [seconds, matches, wins, points]. The ten maps with the most seconds are
        // kept, with ties ordered by name.
        for (Iterator<String> keys = maps != null ? maps.keys()
                : Collections.<String>emptyIterator(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray row = maps.optJSONArray(key);
            if (row != null) mapList.add(new JSONObject().put("map", key)
                    .put("seconds", row.optLong(0)).put("matches", row.optLong(1))
                    .put("wins", row.optLong(2)).put("points", row.optLong(3)));
        }
        Collections.sort(mapList, (a, b) -> {
            int by = Long.compare(b.optLong("seconds"), a.optLong("seconds"));
            return by != 0 ? by : a.optString("map").compareTo(b.optString("map"));
        });
        out.put("maps", new JSONArray(mapList.subList(0, Math.min(10, mapList.size()))));

        out.put("parts", shownParts(total.optJSONObject("parts")));

        JSONArray recent = new JSONArray();
        JSONArray rows = total.optJSONArray("recent");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            if (row == null) continue;
            // uncut sums all part tenths and rounds half up to whole points. Example: 123 tenths
            // give 12, and 125 give 13.
            JSONObject parts = row.optJSONObject(R_PARTS); // может отсутствовать
            long tenths = 0;
            for (String name : PARTS) tenths += parts != null ? parts.optLong(name) : 0;
            recent.put(new JSONObject()
                    .put("id", row.optLong(R_ID))
                    .put("map", row.optString(R_MAP))
                    .put("end", row.optLong(R_END))
                    .put("team", row.optInt(R_TEAM))
                    .put("points", row.optLong(R_POINTS))
                    .put("counted", row.optLong(R_COUNTED) != 0)
                    .put("won", row.optLong(R_WON) != 0)
                    .put("lost", row.optLong(R_LOST) != 0)
                    .put("kills", row.optLong(R_KILLS))
                    .put("deaths", row.optLong(R_DEATHS))
                    .put("damage", row.optLong(R_DAMAGE))
                    .put("seconds", row.optLong(R_SECONDS))
                    .put("parts", shownParts(parts))
                    .put("uncut", (long) Math.floor((tenths + 5) / 10.0)));
        }
        out.put("recent", recent);
        return out;
    }

    /** Ненулевые статьи баллов по убыванию, баллы округлены из десятых долей. */
    private static JSONArray shownParts(JSONObject parts) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (String name : PARTS) {
            long points = parts != null ? parts.optLong(name) : 0;
            if (points != 0) list.add(new JSONObject().put("name", name)
                    .put("points", (long) Math.floor((points + 5) / 10.0)));
        }
        // Collections.sort is stable, so parts with equal points keep PARTS order.
        Collections.sort(list, (a, b) -> Long.compare(b.optLong("points"), a.optLong("points")));
        return new JSONArray(list);
    }

    /**
     * These orders fix the array positions in stored sums and rows; reordering them misreads
     * existing copies.
     */
    private static final String[] CLASSES = {"soldier", "medic", "engineer", "fieldops", "covertops"};
    private static final String[] WEAPON_COUNTS = {"kills", "damage", "shots", "hits", "headshots"};
    private static final int[] TEAMS = {1, 2};
    /** Статьи баллов. */
    private static final String[] PARTS = {"match", "atEnd", "kills", "assists", "damage",
            "carrierKills", "gibs", "objectives", "revives", "support", "win", "deaths",
            "teamkills", "teamDamage", "loss", "quit", "headshots"};
    private static final String[] SKILLS = {"battle", "engineering", "firstaid",
            "signals", "light", "heavy", "covert"};

    /** Сервис недавно оказался старым — новые вызовы пока не шлём. */
    private boolean oldService() {
        return System.currentTimeMillis() < oldServiceUntil;
    }

    /** Старый сервис отвечает на новые адреса 404 с этим текстом. */
    private static boolean isOldService(RatingApi.Reply reply) {
        // Only a 404 with exactly this error text counts; other 404s are handled as ordinary
        // failures.
        return reply.code == 404 && "Нет такого адреса".equals(reply.error);
    }

    private static String string(JSONObject object, String key) {
        // A missing key or a JSON null gives null instead of the empty string optString would
        // return.
        return object.isNull(key) ? null : object.optString(key);
    }

    /**
     * A missing, unreadable or unparsable file gives null, the same as no copy.
     */
    private JSONObject readFile(String name) {
        File file = new File(dir, name);
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int read; (read = in.read(buf)) > 0; ) out.write(buf, 0, read);
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            return null; // битая копия — её просто нет
        }
    }

    private void writeFile(String name, JSONObject body) {
        // Without the directory, nothing is written, and the in-memory copy stays as the only one.
        if (!dir.isDirectory() && !dir.mkdirs()) return; // нет каталога — копию не пишем
        // The body goes to a .part file first; only the rename touches the real name, so a failed
        // write leaves the previous file unchanged.
        File tmp = new File(dir, name + ".part");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(new File(dir, name))) tmp.delete(); // не переименовался — убираем
    }

    /** shown == null — показывать нечего. */
    static final class Answer {
        /**
         * The display object, or a raw body on old-service and hidden paths.
         */
        final JSONObject shown;
        /** Данные изменились — экран надо перерисовать. */
        final boolean changed;
        /**
         * The reply the caller reads the status and error text from; on local failures it is a
         * synthetic reply with code 0.
         */
        final RatingApi.Reply reply;
        /** Сервер отказал в своей строке. */
        final boolean refused;

        Answer(JSONObject shown, boolean changed, RatingApi.Reply reply, boolean refused) {
            this.shown = shown;
            this.changed = changed;
            this.reply = reply;
            this.refused = refused;
        }
    }
}
