/*
 * Shows one player's rating profile as a full-screen overlay inside the rating view group, plus a
 * page for one match from the recent list. open() sets the player and calls load(). load() shows
 * the store's cached profile at once and, when forced or when the cache is missing or stale,
 * fetches on the net executor, applying the reply on the UI thread only if the generation counter
 * is unchanged. show() rebuilds the scroll content from the profile JSON; openMatch() replaces it
 * with matchPage() until back() redraws the kept profile at its saved offset. Views are built in
 * code by tile, grid, row and bar helpers.
 */
package com.dalrelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A player's profile page built from the rating data, with a page of its
 * own for a single match opened from the recent list.
 */
final class GaragumProfile {

    /**
     * ARGB colours. COLOR_CARD has a low alpha, so it tints whatever lies behind it; it backs
     * tiles, cards and the stripe on even table rows.
     */
    private static final int COLOR_TEXT = 0xFFF4F1EA;
    private static final int COLOR_DIM = 0xFF9E988E;
    private static final int COLOR_CARD = 0x12FFFFFF;
    private static final int COLOR_ACCENT = 0xFFF2C21B;
    private static final int COLOR_GOOD = 0xFF6CC46C;
    private static final int COLOR_BAD = 0xFFE0604F;
    private static final int COLOR_RED_TEAM = 0xFFD0392B;
    private static final int COLOR_BLUE_TEAM = 0xFF3D7DD8;

    /** Numbers and dates are formatted the Russian way. */
    private static final Locale RU = new Locale("ru", "RU");

    /**
     * String resources indexed by an entry's position in the profile's "classes" array.
     * favourites() and classes() stop at this array's length, so entries beyond it are never drawn
     * or counted.
     */
    private static final int[] CLASS_NAMES = {R.string.garagum_class_soldier, R.string.garagum_class_medic,
            R.string.garagum_class_engineer, R.string.garagum_class_fieldops,
            R.string.garagum_class_covertops};

    /**
     * Both maps are keyed by a weapon's "name" field and filled only through weapon(), so a key is
     * in both or in neither. For keys not listed, weaponName() falls back to the raw key and
     * weapons() leaves the icon empty.
     */
    private static final Map<String, String> WEAPON_NAMES = new HashMap<>();
    private static final Map<String, Integer> WEAPON_ICONS = new HashMap<>();

    private static void weapon(String key, String name, int icon) {
        WEAPON_NAMES.put(key, name);
        WEAPON_ICONS.put(key, icon);
    }

    static {
        // Several keys share one drawable: garand and carbine, k43 and kar98, sten and mp34.
        weapon("knife", "Нож", R.drawable.ic_wpn_knife);
        weapon("luger", "Luger", R.drawable.ic_wpn_luger);
        weapon("colt", "Colt", R.drawable.ic_wpn_colt);
        weapon("mp40", "MP40", R.drawable.ic_wpn_mp40);
        weapon("thompson", "Thompson", R.drawable.ic_wpn_thompson);
        weapon("sten", "Sten", R.drawable.ic_wpn_sten);
        weapon("fg42", "FG42", R.drawable.ic_wpn_fg42);
        weapon("panzerfaust", "Panzerfaust", R.drawable.ic_wpn_panzerfaust);
        weapon("bazooka", "Bazooka", R.drawable.ic_wpn_bazooka);
        weapon("flamethrower", "Огнемёт", R.drawable.ic_wpn_flamethrower);
        weapon("grenade", "Гранаты", R.drawable.ic_wpn_grenade);
        weapon("mortar", "Миномёт", R.drawable.ic_wpn_mortar);
        weapon("dynamite", "Динамит", R.drawable.ic_wpn_dynamite);
        weapon("airstrike", "Авиаудар", R.drawable.ic_wpn_smoke);
        weapon("artillery", "Артиллерия", R.drawable.ic_wpn_artillery);
        weapon("satchel", "Ранцевый заряд", R.drawable.ic_wpn_satchel);
        weapon("riflegrenade", "Гранатомёт", R.drawable.ic_wpn_riflegrenade);
        weapon("landmine", "Мины", R.drawable.ic_wpn_landmine);
        weapon("mg42", "MG42", R.drawable.ic_wpn_mg42);
        weapon("browning", "Browning", R.drawable.ic_wpn_bar);
        weapon("carbine", "Garand", R.drawable.ic_wpn_garand);
        weapon("kar98", "K43", R.drawable.ic_wpn_k43);
        weapon("garand", "Garand (снайпер)", R.drawable.ic_wpn_garand);
        weapon("k43", "K43 (снайпер)", R.drawable.ic_wpn_k43);
        weapon("mp34", "MP34", R.drawable.ic_wpn_sten);
    }

    /**
     * Labels for the skill tiles, keyed by the "name" field of each "xp" entry; skills() shows the
     * raw key for any other name.
     */
    private static final Map<String, String> SKILL_NAMES = new HashMap<>();

    static {
        SKILL_NAMES.put("battle", "БОЕВОЙ");
        SKILL_NAMES.put("engineering", "ИНЖЕНЕРНЫЙ");
        SKILL_NAMES.put("firstaid", "МЕДИЦИНА");
        SKILL_NAMES.put("signals", "СВЯЗЬ");
        SKILL_NAMES.put("light", "ЛЁГКОЕ ОРУЖИЕ");
        SKILL_NAMES.put("heavy", "ТЯЖЁЛОЕ ОРУЖИЕ");
        SKILL_NAMES.put("covert", "СКРЫТНОСТЬ");
    }

    /** Names of the rating parts; unknown keys fall back to themselves. */
    private static final Map<String, String> PART_NAMES = new HashMap<>();

    static {
        PART_NAMES.put("match", "Участие");
        PART_NAMES.put("atEnd", "До конца матча");
        PART_NAMES.put("kills", "Убийства");
        PART_NAMES.put("assists", "Помощь в убийствах");
        PART_NAMES.put("damage", "Урон");
        PART_NAMES.put("carrierKills", "Убит носитель");
        PART_NAMES.put("gibs", "Гибы");
        PART_NAMES.put("objectives", "Задачи карты");
        PART_NAMES.put("revives", "Оживления");
        PART_NAMES.put("support", "Помощь своим");
        PART_NAMES.put("win", "Победы");
        PART_NAMES.put("deaths", "Смерти");
        PART_NAMES.put("teamkills", "Убийства своих");
        PART_NAMES.put("teamDamage", "Урон по своим");
        PART_NAMES.put("loss", "Поражения");
        PART_NAMES.put("quit", "Ранний выход");
        PART_NAMES.put("headshots", "Хедшоты");
    }

    /**
     * Weapons whose shots and hits feed the accuracy tile in battle() and the accuracy column in
     * weapons(); every other weapon shows "—" there. HEADSHOTS below is a subset of this set, so
     * knife, mg42 and browning count for accuracy only.
     */
    private static final Set<String> AIMED = new HashSet<>(Arrays.asList("knife", "luger", "colt",
            "mp40", "thompson", "sten", "fg42", "mg42", "browning", "carbine", "kar98", "garand",
            "k43", "mp34"));

    /** Weapons whose headshots are counted. */
    private static final Set<String> HEADSHOTS = new HashSet<>(Arrays.asList("luger", "colt",
            "mp40", "thompson", "sten", "fg42", "carbine", "kar98", "garand", "k43", "mp34"));

    /**
     * The activity supplies views, strings and runOnUiThread; net runs the blocking fetchProfile
     * away from the UI thread. ticketRefused runs on a 401 reply for a null player id, and help
     * runs from the rules buttons.
     */
    private final Activity activity;
    private final Executor net;
    private final RatingStore store;
    private final Runnable ticketRefused;
    private final Runnable help;

    /**
     * root is the overlay itself; because it is clickable and focusable, it takes touches that
     * would otherwise reach the rating views under it.
     */
    private final FrameLayout root;
    private final TextView title, subtitle, message;
    /**
     * The profile's scroll offset, saved by openMatch() and restored by back().
     */
    private int profileY;
    private final ImageView refresh;
    private final ScrollView scroll;
    private final LinearLayout content;

    /** The page shown now, and which player it belongs to. */
    private Long id;
    /**
     * Read by load() when a request starts, so each fetch uses the player and ticket current at
     * that moment.
     */
    private String who, ticket;
    /**
     * The last profile JSON drawn, kept while a match page covers it. null means nothing usable is
     * shown: load() then draws the next reply whatever it holds, and back() reloads instead of
     * redrawing.
     */
    private JSONObject shown;

    /** The opened match, or null on the main page. */
    private JSONObject match;
    /**
     * generation grows on every load() and close(), and a reply whose captured turn differs is
     * dropped. asking counts fetches in flight, dropped ones included; busy() keeps refresh
     * disabled until it is back at zero.
     */
    private int generation, asking;

    /**
     * Builds the whole view tree once, hidden: a 38dp header row above a frame in which the scroll
     * content and the message text lie on top of each other. root goes into rating at index, which
     * sets its drawing order among rating's children.
     */
    GaragumProfile(Activity activity, ViewGroup rating, int index, Executor net, RatingStore store,
                   Runnable ticketRefused, Runnable close, Runnable help) {
        this.activity = activity; this.net = net; this.store = store;
        this.ticketRefused = ticketRefused; this.help = help;

        root = new FrameLayout(activity);
        root.setBackgroundResource(R.drawable.garagum_bg);
        root.setClickable(true);
        root.setFocusable(true);
        root.setVisibility(View.GONE);

        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(32), dp(10), dp(32), dp(10));
        root.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(38)));

        TextView back = squareButton("‹", R.string.garagum_profile_back);
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        // Inside the lambda, close() is this class's method, not the close parameter. The back
        // arrow first leaves an open match; otherwise it only hides the overlay, while the ✕
        // button runs the caller's close runnable.
        back.setOnClickListener(v -> { if (!back()) close(); });
        header.addView(back, new LinearLayout.LayoutParams(dp(38), dp(38)));

        title = text(null, 20, COLOR_TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMaxWidth(dp(320));
        header.addView(title, margins(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT), 14, 0, 0, 0));

        subtitle = text(null, 13, COLOR_DIM, false);
        subtitle.setSingleLine(true);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        // The subtitle takes the width left after the title, which is capped at 320dp; both cut
        // off with an ellipsis at the end.
        header.addView(subtitle, margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 14, 0, 0, 0));

        refresh = new ImageView(activity);
        refresh.setImageResource(R.drawable.ic_refresh);
        refresh.setBackgroundResource(R.drawable.garagum_secondary_button);
        refresh.setPadding(dp(9), dp(9), dp(9), dp(9));
        refresh.setContentDescription(activity.getString(R.string.garagum_rating_refresh));
        // A forced load, which keeps the current page in view while it fetches.
        refresh.setOnClickListener(v -> load(true));
        header.addView(refresh, margins(new LinearLayout.LayoutParams(dp(38), dp(38)), 14, 0, 0, 0));

        TextView closeButton = squareButton("✕", R.string.garagum_close);
        closeButton.setOnClickListener(v -> close.run());
        header.addView(closeButton, margins(new LinearLayout.LayoutParams(dp(38), dp(38)), 8, 0, 0, 0));

        // message is added after scroll, so when visible it is drawn over the content area.
        FrameLayout view = new FrameLayout(activity);
        page.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        scroll = new ScrollView(activity);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(8));
        scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        view.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        message = text(null, 16, COLOR_DIM, false);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(40), 0, dp(40), 0);
        // Tapping the message retries with a forced load, but only when showMessage() made it
        // clickable.
        message.setOnClickListener(v -> load(true));
        view.addView(message, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        rating.addView(root, index, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    boolean isOpen() { return root.getVisibility() == View.VISIBLE; }

    void open(Long id, String nick, String ticket, String who) {
        // match is reset so that open() always lands on the profile, and who travels with the id
        // to every store call.
        this.id = id; this.ticket = ticket; this.who = who; match = null;
        // A match page hides refresh, and the profile always shows it, so it is restored here.
        refresh.setVisibility(View.VISIBLE);
        title.setText(nick);
        root.setVisibility(View.VISIBLE);
        // Not forced, so a cached profile appears straight away and the net is asked only if the
        // store has none or calls it stale.
        load(false);
    }

    /** Also drops requests still in flight - their replies must not land. */
    void close() {
        // Bumping generation makes any reply still in flight fail its turn check; the content
        // views are left as they are until the next open().
        generation++; match = null;
        root.setVisibility(View.GONE);
    }

    /**
     * Leaves the opened match; reports whether there was one - otherwise it
     * is a page leaving, and the caller should close itself instead.
     */
    boolean back() {
        // On the profile page there is nothing to go back to, so the caller handles it.
        if (match == null) return false;

        match = null; refresh.setVisibility(View.VISIBLE);
        // shown is null when an error replaced the profile while the match page was up; then the
        // profile is loaded again instead of redrawn.
        if (shown != null) {
            // show() with top set jumps to 0 at once. The post restores the saved offset after the
            // rebuilt content is laid out, because before layout the ScrollView would clamp it
            // against the old, empty height.
            var saved = profileY;
            show(shown, true);
            scroll.post(() -> scroll.scrollTo(0, saved));
        } else load(false);
        return true;
    }

    /** Opens the match details page, remembering where the profile was scrolled to. */
    void openMatch(JSONObject game) {
        // Only the profile's offset is saved; opening a match while another is open keeps the
        // earlier value.
        if (match == null) profileY = scroll.getScrollY();
        // match is set before the page is built, so a profile reply landing now only updates shown
        // and leaves this page alone; refresh is hidden because load() draws only the profile.
        match = game; refresh.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        content.removeAllViews();
        title.setText(R.string.garagum_match_title);
        // "end" is in epoch seconds and Date takes milliseconds, hence the factor of 1000; a
        // missing value reads as 0, the epoch start.
        subtitle.setText(RoomMaps.title(game.optString("map")) + "   ·   " +
                new SimpleDateFormat("d MMMM, HH:mm", RU).format(new Date(game.optLong("end") * 1000)));
        matchPage(game);
        scroll.scrollTo(0, 0);
    }

    private void load(boolean fresh) {
        // The turn ties the reply to this call; a later load() or close() changes generation and
        // the reply is then ignored.
        var turn = ++generation;
        // Copies of the fields, so the background task asks for this call's player even if open()
        // changes them meanwhile.
        var target = id; var pass = ticket; var scope = who;

        var cached = store.profile(target, scope);
        // The page is reset unless this is a forced refresh over a profile already shown, with a
        // cache entry present. In that case the current view stays up during the fetch; open(),
        // being unforced, always redraws from cache or shows the loading text.
        if (!fresh || shown == null || cached == null) {
            shown = null;
            if (cached != null) show(cached, true);
            else {
                content.removeAllViews();
                subtitle.setText(null);
                showMessage(activity.getString(R.string.garagum_profile_loading), false);
            }
        }
        // Fetch when forced, when nothing is cached, or when the store calls the cached copy
        // stale; a fresh enough cache sends no request.
        if (fresh || cached == null || store.stale(target, scope)) {
            asking++; busy();
            net.execute(() -> {
                var answer = store.fetchProfile(target, scope, pass);
                activity.runOnUiThread(() -> {
                    // asking is lowered before the turn check, so a dropped reply still re-enables
                    // refresh.
                    asking--; busy();
                    if (turn != generation || activity.isDestroyed()) return;

                    // A changed reply is redrawn at the current offset, or at the top if nothing
                    // was shown; an unchanged one over a shown profile draws nothing. A failure
                    // replaces the page when nothing is shown, or on 401 or 404 even over a shown
                    // profile. Any other failure shows a toast on a forced refresh and nothing
                    // otherwise.
                    var result = answer.reply;
                    if (answer.shown != null) {
                        if (answer.changed || shown == null) show(answer.shown, shown == null);
                    } else if (shown == null || result.code == 401 || result.code == 404) {
                        showError(result, target);
                    } else if (fresh) Toast.makeText(activity, result.error, Toast.LENGTH_SHORT).show();
                });
            });
        }
    }

    /**
     * Refresh stays disabled and dimmed while any fetch is in flight.
     */
    private void busy() {
        refresh.setEnabled(asking == 0);
        refresh.setAlpha(asking == 0 ? 1f : 0.4f);
    }

    /**
     * retry makes the text tappable, and a tap runs load(true).
     */
    private void showMessage(String text, boolean retry) {
        message.setText(text);
        message.setClickable(retry);
        message.setVisibility(View.VISIBLE);
    }

    /**
     * shown is cleared so back() and later loads treat the profile as gone.
     */
    private void showError(RatingApi.Reply result, Long target) {
        shown = null;
        // Only a 401 for a null target runs ticketRefused, and it runs even while a match page is
        // open.
        if (result.code == 401 && target == null) ticketRefused.run();
        // A match page stays as it is; the error shows once back() reloads.
        if (match != null) return;

        content.removeAllViews();
        subtitle.setText(null);
        // 404 shows the reply's own text with no retry; other codes wrap the error in the retry
        // text and make it tappable.
        showMessage(result.code == 404 ? result.error
                : activity.getString(R.string.garagum_rating_retry, result.error),
                result.code != 404);
    }

    private void show(JSONObject profile, boolean top) {
        // Read before the content is cleared, while the old offset still holds.
        var yOffset = scroll.getScrollY();
        shown = profile;
        // With a match page up, the profile is only kept for back().
        if (match != null) return;
        content.removeAllViews();
        subtitle.setText(null);

        // A hidden profile shows its "note" field, or the default hidden text, and no sections.
        if (profile.optBoolean("hidden")) {
            showMessage(profile.optString("note", activity.getString(R.string.garagum_rating_hidden)),
                    false);
            return;
        }

        // "me" marks the viewer's own profile; its nick is then wrapped in the "you" string.
        var nick = profile.optString("nick");
        title.setText(profile.optBoolean("me")
                ? activity.getString(R.string.garagum_rating_you, nick) : nick);
        subtitle.setText(place(profile.optJSONObject("week"), R.string.garagum_profile_week)
                + "   ·   " + place(profile.optJSONObject("all"), R.string.garagum_profile_all));

        // The header is already filled, so an empty profile still shows its name and places.
        if (profile.optInt("played") == 0) {
            showMessage(activity.getString(R.string.garagum_profile_empty), false);
            return;
        }
        // Only reached with data; the earlier returns leave the message over an empty content
        // area.
        message.setVisibility(View.GONE);

        var counts = profile.optJSONObject("counts");
        // An absent "counts" object becomes an empty one, so every counter below reads as 0.
        if (counts == null) counts = new JSONObject();

        // Sections are appended top to bottom in call order; columns() adds its two-pane row to
        // content at the moment it is called.
        favourites(profile);
        games(profile);
        battle(profile, counts);

        var pair = columns(1f, 1f);
        classes(pair[0], profile.optJSONArray("classes"));
        teams(pair[1], profile.optJSONArray("teams"));

        weapons(profile.optJSONArray("weapons"));
        tasks(counts);

        var records = columns(1f, 1f);
        maps(records[0], profile.optJSONArray("maps"));
        parts(records[1], profile.optJSONArray("parts"));

        mistakes(counts, profile.optInt("played"));
        skills(profile.optJSONArray("xp"));
        recent(profile.optJSONArray("recent"));

        // A forced top jumps at once; otherwise the old offset is restored after the new content
        // is laid out.
        if (top) scroll.scrollTo(0, 0);
        else scroll.post(() -> scroll.scrollTo(0, yOffset));
    }

    /**
     * The period's name with the player's place and points, or without the
     * place when the player has none in that period.
     */
    private String place(JSONObject mode, int period) {
        // Example: week {place 3, points 120} gives the place string with the word, 3 and the
        // points plural; a "place" that is JSON null or missing gives the no-place string, since
        // isNull covers both; no week object gives the word alone.
        var word = activity.getString(period);
        if (mode == null) return word;
        var points = points(mode.optInt("points"));
        return mode.isNull("place")
                ? activity.getString(R.string.garagum_profile_no_place, word, points)
                : activity.getString(R.string.garagum_profile_place, word, mode.optInt("place"), points);
    }

    private void favourites(JSONObject profile) {
        var classes = profile.optJSONArray("classes");
        var fav = -1; var longest = 0L;
        // Strict > keeps the earliest class on a tie, and all-zero times leave fav at -1, shown as
        // "—". Example: seconds [300, 900, 900] gives fav 1.
        for (var i = 0; classes != null && i < classes.length() && i < CLASS_NAMES.length; i++) {
            var seconds = classes.optJSONObject(i).optLong("seconds");
            if (seconds > longest) { longest = seconds; fav = i; }
        }
        var favClass = fav < 0 ? new Tile(R.string.garagum_profile_fav_class, "—")
                : new Tile(R.string.garagum_profile_fav_class, activity.getString(CLASS_NAMES[fav]))
                    .note(time(longest));

        var weapons = profile.optJSONArray("weapons");
        // The first weapons entry is taken as the favourite gun, and the first maps entry below as
        // the favourite map, in the order the profile lists them.
        var gun = weapons != null ? weapons.optJSONObject(0) : null;
        var favGun = gun == null ? new Tile(R.string.garagum_profile_fav_weapon, "—")
                : new Tile(R.string.garagum_profile_fav_weapon, weaponName(gun.optString("name")))
                    .note(activity.getString(R.string.garagum_profile_team_line,
                            activity.getString(R.string.garagum_profile_damage_of, number(gun.optLong("damage"))),
                            kills(gun.optLong("kills"))));

        var maps = profile.optJSONArray("maps");
        var best = maps != null ? maps.optJSONObject(0) : null;
        var favMap = best == null ? new Tile(R.string.garagum_profile_fav_map, "—")
                : new Tile(R.string.garagum_profile_fav_map, RoomMaps.title(best.optString("map")))
                    .note(matchesWins(best.optInt("matches"), best.optInt("wins")));

        var teams = profile.optJSONArray("teams");
        JSONObject side = null;
        // Sides with no positive time are skipped; team 1 is red and any other value blue, as
        // everywhere in this class.
        for (var i = 0; teams != null && i < teams.length(); i++) {
            var row = teams.optJSONObject(i);
            if (row == null || row.optLong("seconds") <= 0) continue;
            if (side == null || row.optLong("seconds") > side.optLong("seconds")) side = row;
        }
        var favSide = side == null ? new Tile(R.string.garagum_profile_fav_team, "—")
                : new Tile(R.string.garagum_profile_fav_team, activity.getString(side.optInt("team") == 1
                        ? R.string.garagum_profile_red_of : R.string.garagum_profile_blue_of))
                    .color(side.optInt("team") == 1 ? COLOR_RED_TEAM : COLOR_BLUE_TEAM)
                    .note(time(side.optLong("seconds")));

        // These values are names, so they get 17sp instead of the default 20sp; the four tiles
        // fill one row.
        for (var tile : new Tile[] {favClass, favGun, favMap, favSide}) tile.size = 17;
        grid(content, 4, favClass, favGun, favMap, favSide);
    }

    private void games(JSONObject profile) {
        section(content, R.string.garagum_profile_games);
        var played = profile.optInt("played");
        var matches = profile.optInt("matches");
        var quit = profile.optInt("quits");
        // Example: played 12, matches 10, wins 7 gives "10" with a note naming the 12 played, and
        // wins at 70%. When played equals matches the note is left out; with matches 0 percent()
        // shows "—".
        grid(content, 6,
                new Tile("МАТЧИ В ЗАЧЁТЕ", number(matches))
                        .note(played != matches ? activity.getString(R.string.garagum_profile_played, played) : null),
                new Tile("ПОБЕДЫ", number(profile.optInt("wins"))).color(COLOR_GOOD)
                        .note(percent(profile.optInt("wins"), matches)),
                new Tile("ПОРАЖЕНИЯ", number(profile.optInt("losses")))
                        .note(percent(profile.optInt("losses"), matches)),
                new Tile("УШЁЛ РАНЬШЕ", number(quit)).color(quit > 0 ? COLOR_BAD : COLOR_TEXT),
                new Tile("ЛУЧШИЙ МАТЧ", number(profile.optInt("best"))).color(COLOR_ACCENT)
                        .note(lower(R.string.garagum_profile_head_points)),
                new Tile("В ИГРЕ", time(profile.optLong("seconds")))
                        .note(activity.getString(R.string.garagum_profile_active,
                                time(profile.optLong("active")))));
    }

    private void battle(JSONObject profile, JSONObject counts) {
        section(content, R.string.garagum_profile_battle);
        var humans = counts.optLong("killsHuman");
        var bots = counts.optLong("killsBot");
        var kills = humans + bots;
        var deaths = counts.optLong("deaths");
        var harm = counts.optLong("damageHuman") + counts.optLong("damageBot");
        // played is floored at 1, so the per-match tiles never divide by zero.
        var played = Math.max(1, profile.optInt("played"));

        var shots = 0L; var hits = 0L; var headshots = 0L; var headHits = 0L;
        var weapons = profile.optJSONArray("weapons");
        // Accuracy pools shots and hits of AIMED weapons; the headshot share pools hits of
        // HEADSHOTS weapons only. Example: 40 such hits with 10 headshots gives 25%.
        for (var i = 0; weapons != null && i < weapons.length(); i++) {
            var row = weapons.optJSONObject(i);
            var name = row.optString("name");
            if (AIMED.contains(name)) { shots += row.optLong("shots"); hits += row.optLong("hits"); }
            if (HEADSHOTS.contains(name)) { headHits += row.optLong("hits"); headshots += row.optLong("headshots"); }
        }

        // K/D divides by at least 1: 15 kills and 0 deaths give "15,00" with the Russian decimal
        // comma. Per match, 15 kills over 4 matches give "3,8", and damage 2 500 over 3 gives 833
        // by long division. The twelve tiles fill two rows.
        grid(content, 6,
                new Tile("УБИЙСТВА", number(kills)).color(COLOR_ACCENT)
                        .note(humansBots(humans, bots)),
                new Tile("СМЕРТИ", number(deaths)),
                new Tile("У / С", String.format(RU, "%.2f", (double) kills / Math.max(1, deaths))),
                new Tile("УРОН ВРАГАМ", number(harm))
                        .note(activity.getString(R.string.garagum_profile_taken,
                                number(counts.optLong("damageTaken")))),
                new Tile("АССИСТЫ", number(counts.optLong("assistsHuman") + counts.optLong("assistsBot")))
                        .note(humansBots(counts.optLong("assistsHuman"), counts.optLong("assistsBot"))),
                new Tile("ЛУЧШАЯ СЕРИЯ", number(counts.optLong("spree")))
                        .note("убийств без смерти"),
                new Tile("ТОЧНОСТЬ", percent(hits, shots))
                        .note(activity.getString(R.string.garagum_profile_shots, number(shots))),
                new Tile("ХЕДШОТЫ", number(headshots)).color(headshots > 0 ? COLOR_ACCENT : COLOR_TEXT)
                        .note(headHits > 0 ? activity.getString(R.string.garagum_profile_of_hits,
                                percent(headshots, headHits)) : null),
                new Tile("ГИБЫ", number(counts.optLong("gibs")))
                        .note("добил лежащих"),
                new Tile("УБИТО НОСИТЕЛЕЙ", number(counts.optLong("carrierKills")))
                        .note("с документами врага"),
                new Tile("УБИЙСТВ ЗА МАТЧ", String.format(RU, "%.1f", (double) kills / played)),
                new Tile("УРОН ЗА МАТЧ", number(harm / played)));
    }

    private void classes(LinearLayout where, JSONArray classes) {
        section(where, R.string.garagum_profile_classes);
        // most starts at 1, so every share below has a nonzero divisor.
        var most = 1L; var best = -1;
        for (var i = 0; classes != null && i < classes.length() && i < CLASS_NAMES.length; i++) {
            var seconds = classes.optJSONObject(i).optLong("seconds");
            // The second test picks the first class with any time even when it does not beat the
            // starting 1: seconds [0, 1, 0] gives best 1. After that, only a strictly longer time
            // moves best, so ties keep the earlier class.
            if (seconds > most || (best < 0 && seconds > 0)) { most = Math.max(most, seconds); best = i; }
        }
        // Only as many rows as there are class names; most and best count those rows alone.
        for (var i = 0; classes != null && i < classes.length() && i < CLASS_NAMES.length; i++) {
            var seconds = classes.optJSONObject(i).optLong("seconds");
            // Bars are relative to the longest class: [600, 300] gives shares 1 and 0.5; a class
            // with no time shows "—".
            barRow(where, activity.getString(CLASS_NAMES[i]), null, i == best ? COLOR_ACCENT : COLOR_TEXT,
                    (float) seconds / most, i == best ? COLOR_ACCENT : 0x99F4F1EA,
                    seconds > 0 ? time(seconds) : "—");
        }
    }

    /**
     * Each side's bar is its win rate: 10 matches and 4 wins give share 0.4 and "40%"; a side with
     * no matches gets an empty bar and "—".
     */
    private void teams(LinearLayout where, JSONArray teams) {
        section(where, R.string.garagum_profile_teams);
        for (var i = 0; teams != null && i < teams.length(); i++) {
            var side = teams.optJSONObject(i);
            var red = side.optInt("team") == 1;
            var color = red ? COLOR_RED_TEAM : COLOR_BLUE_TEAM;
            var matches = side.optInt("matches");
            var wins = side.optInt("wins");
            barRow(where, activity.getString(red ? R.string.garagum_profile_red : R.string.garagum_profile_blue),
                    matchesWins(matches, wins), color, matches > 0 ? (float) wins / matches : 0, color,
                    matches > 0 ? activity.getString(R.string.garagum_profile_team_wins, percent(wins, matches))
                            : "—");
        }
    }

    private void weapons(JSONArray weapons) {
        section(content, R.string.garagum_profile_weapons);
        if (weapons == null || weapons.length() == 0) {
            content.addView(text("—", 15, COLOR_DIM, false));
            return;
        }

        // Index -1 makes a header row, shorter and never striped; its label widths match the data
        // cells so the columns line up.
        var head = row(content, -1);
        cell(head, activity.getString(R.string.garagum_profile_head_weapon), 0, COLOR_DIM, true, Gravity.START, 11);
        for (var label : new int[] {R.string.garagum_profile_head_damage, R.string.garagum_profile_head_kills,
                R.string.garagum_profile_head_shots, R.string.garagum_profile_head_hits,
                R.string.garagum_profile_head_accuracy, R.string.garagum_profile_head_headshots,
                R.string.garagum_profile_head_share}) cell(head, activity.getString(label), 80, COLOR_DIM, true, Gravity.END, 11);

        for (var i = 0; i < weapons.length(); i++) {
            var row = weapons.optJSONObject(i);
            var key = row.optString("name");
            var line = row(content, i);
            var icon = new ImageView(activity);
            var picture = WEAPON_ICONS.get(key);
            // Unknown keys get no icon but keep the 46dp slot, so the names stay aligned.
            if (picture != null && picture != 0) icon.setImageResource(picture);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setAlpha(0.85f);
            line.addView(icon, margins(new LinearLayout.LayoutParams(dp(46), dp(18)), 0, 0, 10, 0));
            // The first row is highlighted as the top weapon.
            nameCell(line, weaponName(key), i == 0 ? COLOR_ACCENT : COLOR_TEXT, i == 0);

            var damage = row.optLong("damage");
            var count = row.optLong("kills");
            var used = row.optLong("shots");
            var landed = row.optLong("hits");
            var headshots = row.optLong("headshots");
            var aimed = AIMED.contains(key);
            var deadly = HEADSHOTS.contains(key);

            cell(line, number(damage), 80, COLOR_TEXT, true, Gravity.END, 14);
            cell(line, number(count), 80, COLOR_TEXT, false, Gravity.END, 14);
            cell(line, number(used), 80, COLOR_DIM, false, Gravity.END, 14);
            cell(line, number(landed), 80, COLOR_DIM, false, Gravity.END, 14);
            // Accuracy appears only for aimed weapons with at least one shot. The headshot count
            // and share appear only for HEADSHOTS weapons, the share taken over that weapon's own
            // hits.
            cell(line, aimed && used > 0 ? percent(landed, used) : "—", 80, COLOR_TEXT, false, Gravity.END, 14);
            cell(line, deadly ? number(headshots) : "—", 80, deadly && headshots > 0 ? COLOR_ACCENT : COLOR_DIM,
                    deadly && headshots > 0, Gravity.END, 14);
            cell(line, deadly && landed > 0 ? percent(headshots, landed) : "—", 80, COLOR_DIM, false, Gravity.END, 14);
        }
    }

    /**
     * Eleven tiles in rows of six: the second row holds five tiles and one empty Space.
     */
    private void tasks(JSONObject counts) {
        section(content, R.string.garagum_profile_tasks);
        grid(content, 6,
                new Tile("ОЖИВЛЕНИЯ", number(counts.optLong("revivesHuman") + counts.optLong("revivesBot")))
                        .color(COLOR_ACCENT)
                        .note(humansBots(counts.optLong("revivesHuman"), counts.optLong("revivesBot"))),
                new Tile("АПТЕЧКИ", number(counts.optLong("heals"))).note("отдано своим"),
                new Tile("ПАТРОНЫ", number(counts.optLong("ammo"))).note("отдано своим"),
                new Tile("ПОЧИНКИ", number(counts.optLong("repairs"))).note("техника и пулемёты"),
                new Tile("ПОСТРОЕНО", number(counts.optLong("built"))).note("мосты, стены, вышки"),
                new Tile("ВЗОРВАНО ЦЕЛЕЙ", number(counts.optLong("destroyed"))).color(COLOR_ACCENT),
                new Tile("ДИНАМИТ", number(counts.optLong("planted"))).note("заложено"),
                new Tile("ОБЕЗВРЕЖЕНО", number(counts.optLong("defused"))).note("динамит врага"),
                new Tile("УКРАДЕНО", number(counts.optLong("stolen"))).note("документы, детали"),
                new Tile("ДОСТАВЛЕНО", number(counts.optLong("delivered"))).color(COLOR_ACCENT),
                new Tile("МАСКИРОВКИ", number(counts.optLong("disguises"))).note("форма врага"));
    }

    private void maps(LinearLayout where, JSONArray maps) {
        section(where, R.string.garagum_profile_maps);
        if (maps == null || maps.length() == 0) {
            where.addView(text("—", 15, COLOR_DIM, false));
            return;
        }

        // Header cells use the same fixed widths as the data cells, so the columns line up.
        var head = row(where, -1);
        cell(head, activity.getString(R.string.garagum_profile_head_map), 0, COLOR_DIM, true, Gravity.START, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_matches), 60, COLOR_DIM, true, Gravity.END, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_wins), 64, COLOR_DIM, true, Gravity.END, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_time), 84, COLOR_DIM, true, Gravity.END, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_points), 56, COLOR_DIM, true, Gravity.END, 11);

        for (var i = 0; i < maps.length(); i++) {
            var row = maps.optJSONObject(i);
            var line = row(where, i);
            // The first map is highlighted, as in the weapon table.
            nameCell(line, RoomMaps.title(row.optString("map")), i == 0 ? COLOR_ACCENT : COLOR_TEXT, i == 0);
            cell(line, number(row.optInt("matches")), 60, COLOR_TEXT, false, Gravity.END, 14);
            cell(line, number(row.optInt("wins")), 64, COLOR_TEXT, false, Gravity.END, 14);
            cell(line, time(row.optLong("seconds")), 84, COLOR_DIM, false, Gravity.END, 14);
            cell(line, number(row.optInt("points")), 56, COLOR_ACCENT, true, Gravity.END, 14);
        }
    }

    /**
     * The rating parts as bars, all drawn against the largest absolute
     * amount; losses are drawn by their size too, in the bad colour.
     */
    private void parts(LinearLayout where, JSONArray parts) {
        section(where, R.string.garagum_profile_parts);
        if (parts == null || parts.length() == 0) {
            where.addView(text("—", 15, COLOR_DIM, false));
            return;
        }

        var most = most(parts);
        for (var i = 0; i < parts.length(); i++) partBar(where, parts.optJSONObject(i), most);
    }

    private static long most(JSONArray parts) {
        // Largest absolute points, at least 1. Example: [120, −30, 45] gives 120, so −30 draws a
        // quarter-length bar.
        var most = 1L;
        for (var i = 0; parts != null && i < parts.length(); i++) {
            most = Math.max(most, Math.abs(parts.optJSONObject(i).optLong("points")));
        }
        return most;
    }

    /**
     * Unknown part names show their raw key; the value is printed with its sign by signed(), and
     * the matching scale comes from the caller.
     */
    private void partBar(LinearLayout where, JSONObject part, long most) {
        var key = part.optString("name");
        var points = part.optLong("points");
        barRow(where, PART_NAMES.containsKey(key) ? PART_NAMES.get(key) : key, null, COLOR_TEXT,
                (float) Math.abs(points) / most, points < 0 ? COLOR_BAD : COLOR_ACCENT,
                signed(points));
    }

    /** Damage and kills against the own team, suicides and deaths per match. */
    private void mistakes(JSONObject counts, int played) {
        section(content, R.string.garagum_profile_mistakes);
        var teamkills = counts.optLong("teamkillsHuman") + counts.optLong("teamkillsBot");
        // bad() colours a tile in the bad colour when its count is above zero; killed-by-team and
        // deaths per match keep the default colour, and deaths are divided by played floored at 1.
        grid(content, 6,
                bad(new Tile("УРОН ПО СВОИМ", number(counts.optLong("damageTeam"))), counts.optLong("damageTeam")),
                bad(new Tile("УБИЛ СВОИХ", number(teamkills)), teamkills)
                        .note(humansBots(counts.optLong("teamkillsHuman"), counts.optLong("teamkillsBot"))),
                bad(new Tile("ГИБЫ СВОИХ", number(counts.optLong("teamGibs"))), counts.optLong("teamGibs")),
                new Tile("УБИТ СВОИМИ", number(counts.optLong("killedByTeam"))).note("не по вашей вине"),
                bad(new Tile("САМОУБИЙСТВА", number(counts.optLong("suicides"))), counts.optLong("suicides")),
                new Tile("СМЕРТЕЙ ЗА МАТЧ", String.format(RU, "%.1f", (double) counts.optLong("deaths") / Math.max(1, played))));
    }

    private static Tile bad(Tile tile, long mistakes) {
        return tile.color(mistakes > 0 ? COLOR_BAD : COLOR_TEXT);
    }

    private void skills(JSONArray xp) {
        section(content, R.string.garagum_profile_xp);
        // A null xp array gives no tiles, so only the section title shows.
        var tiles = new Tile[xp == null ? 0 : xp.length()];
        var highest = 0d;
        // The first pass finds the top amount so the second can mark it. Every skill equal to it
        // is accented and a zero is dimmed. Example: [120.4, 300, 300] shows 120, 300, 300 with
        // both 300s accented.
        for (var i = 0; i < tiles.length; i++) highest = Math.max(highest, xp.optJSONObject(i).optDouble("xp", 0));
        for (var i = 0; i < tiles.length; i++) {
            var row = xp.optJSONObject(i);
            var key = row.optString("name");
            var amount = row.optDouble("xp", 0);
            tiles[i] = new Tile(SKILL_NAMES.containsKey(key) ? SKILL_NAMES.get(key) : key, number(Math.round(amount)))
                    .color(amount > 0d && amount >= highest ? COLOR_ACCENT : amount > 0d ? COLOR_TEXT : COLOR_DIM);
        }
        // Seven columns, one tile each.
        grid(content, 7, tiles);
    }

    private void recent(JSONArray recent) {
        section(content, R.string.garagum_profile_recent);
        if (recent == null || recent.length() == 0) {
            content.addView(text("—", 15, COLOR_DIM, false));
            return;
        }
        // Short month names, unlike the full month in the match page subtitle.
        var when = new SimpleDateFormat("d MMM, HH:mm", RU);

        var head = row(content, -1);
        cell(head, activity.getString(R.string.garagum_profile_head_when), 130, COLOR_DIM, true, Gravity.START, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_map), 0, COLOR_DIM, true, Gravity.START, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_team), 96, COLOR_DIM, true, Gravity.START, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_result), 110, COLOR_DIM, true, Gravity.START, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_kd), 76, COLOR_DIM, true, Gravity.END, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_damage), 76, COLOR_DIM, true, Gravity.END, 11);
        cell(head, activity.getString(R.string.garagum_profile_head_points), 64, COLOR_DIM, true, Gravity.END, 11);
        // An empty header cell over the arrow column, keeping the headers aligned with the data.
        cell(head, null, 24, COLOR_DIM, false, Gravity.END, 11);

        for (var i = 0; i < recent.length(); i++) {
            var game = recent.optJSONObject(i);
            var red = game.optInt("team") == 1;
            var counted = game.optBoolean("counted");

            var line = row(content, i);
            // Replaces the plain stripe row() set with a ripple that keeps it.
            tappable(line, i);
            // Each listener captures its own game object, so a tap opens that row's match.
            line.setOnClickListener(v -> openMatch(game));
            cell(line, when.format(new Date(game.optLong("end") * 1000)), 130, COLOR_DIM, false, Gravity.START, 14);
            nameCell(line, RoomMaps.title(game.optString("map")), COLOR_TEXT, false);
            cell(line, activity.getString(red ? R.string.garagum_profile_red : R.string.garagum_profile_blue),
                    96, red ? COLOR_RED_TEAM : COLOR_BLUE_TEAM, true, Gravity.START, 14);
            cell(line, result(game), 110, resultColor(game), true, Gravity.START, 14);
            cell(line, game.optInt("kills") + " / " + game.optInt("deaths"), 76, COLOR_TEXT, false, Gravity.END, 14);
            cell(line, number(game.optLong("damage")), 76, COLOR_TEXT, false, Gravity.END, 14);
            var points = game.optInt("points");
            // Uncounted matches show "—" in place of points.
            cell(line, counted ? signed(points) : "—", 64, points < 0 ? COLOR_BAD : COLOR_ACCENT,
                    true, Gravity.END, 14);
            cell(line, "›", 24, COLOR_DIM, false, Gravity.END, 18);
        }
    }

    /** The match result, shared by the recent list and the match page. */
    private String result(JSONObject game) {
        // Order matters: an uncounted match is never reported as won or lost, and a counted one
        // with neither flag is a draw. resultColor follows the same order, dimming both draws and
        // uncounted matches.
        return activity.getString(!game.optBoolean("counted") ? R.string.garagum_profile_not_counted
                : game.optBoolean("won") ? R.string.garagum_profile_won
                        : game.optBoolean("lost") ? R.string.garagum_profile_lost
                                : R.string.garagum_profile_draw);
    }

    private static int resultColor(JSONObject game) {
        if (!game.optBoolean("counted")) return COLOR_DIM;
        if (game.optBoolean("won")) return COLOR_GOOD;
        if (game.optBoolean("lost")) return COLOR_BAD;
        return COLOR_DIM;
    }

    /**
     * One match on a page of its own: the summary tiles, then for a counted
     * match the rating parts split into gains and losses, with the total.
     */
    private void matchPage(JSONObject game) {
        var counted = game.optBoolean("counted");
        var red = game.optInt("team") == 1;
        var points = game.optLong("points");

        section(content, R.string.garagum_match_summary);
        // The six summary tiles fill one row.
        grid(content, 6,
                new Tile("ОЧКИ", counted ? signed(points) : "—").color(counted ? signColor(points) : COLOR_DIM)
                        .note(counted ? activity.getString(R.string.garagum_match_to_rating) : null),
                new Tile("ИТОГ", result(game)).color(resultColor(game)),
                new Tile("КОМАНДА", activity.getString(red ? R.string.garagum_profile_red : R.string.garagum_profile_blue))
                        .color(red ? COLOR_RED_TEAM : COLOR_BLUE_TEAM),
                new Tile("УБИЙСТВА / СМЕРТИ", game.optLong("kills") + " / " + game.optLong("deaths")),
                new Tile("УРОН", number(game.optLong("damage"))),
                new Tile("В ИГРЕ", time(game.optLong("seconds"))));

        var parts = game.optJSONArray("parts");
        // Without counted parts the page ends with a note card and the rules button.
        if (!counted || parts == null || parts.length() == 0) {
            var note = text(activity.getString(counted ? R.string.garagum_match_no_parts
                    : R.string.garagum_match_not_counted), 15, COLOR_DIM, false);
            note.setPadding(dp(14), dp(12), dp(14), dp(12));
            note.setBackground(card(COLOR_CARD));
            content.addView(note, margins(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT), 0, 12, 0, 0));
            helpButton(content, Gravity.START);
            return;
        }

        // One scale for both columns, so gains and losses compare by bar length.
        var most = most(parts);
        var split = columns(1f, 1f);
        section(split[0], R.string.garagum_match_added);
        section(split[1], R.string.garagum_match_taken);

        // Gains and losses are summed separately.
        var added = 0L; var taken = 0L;
        for (var i = 0; i < parts.length(); i++) {
            var part = parts.optJSONObject(i);
            var value = part.optLong("points");
            // Zero parts are left out of both lists.
            if (value == 0L) continue;
            // taken stays negative, so signed() prints it with its minus sign. Example: parts +50,
            // +20, −15 give added +70 and taken −15.
            if (value > 0L) added += value; else taken += value;
            partBar(split[value > 0L ? 0 : 1], part, most);
        }
        // A pane holding only its section label got no bars, so it gets the "nothing" line.
        for (var i = 0; i < 2; i++)
            if (split[i].getChildCount() == 1)
                split[i].addView(text(activity.getString(i == 0 ? R.string.garagum_match_nothing_added
                        : R.string.garagum_match_nothing_taken), 14, COLOR_DIM, false));

        var total = new LinearLayout(activity);
        total.setOrientation(LinearLayout.HORIZONTAL);
        total.setGravity(Gravity.CENTER_VERTICAL);
        total.setPadding(dp(14), dp(8), dp(10), dp(8));
        total.setBackground(card(COLOR_CARD));
        content.addView(total, margins(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT), 0, 14, 0, 0));
        var sum = text(activity.getString(R.string.garagum_match_total), 12, COLOR_DIM, true);
        sum.setLetterSpacing(0.08f);
        total.addView(sum);
        total.addView(text(signed(points), 26, signColor(points), true),
                margins(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT), 14, 0, 0, 0));

        var audit = new LinearLayout(activity);
        audit.setOrientation(LinearLayout.VERTICAL);
        total.addView(audit, margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 16, 0, 8, 0));
        audit.addView(fitText(activity.getString(R.string.garagum_match_sum, signed(added), signed(taken)),
                13, COLOR_TEXT, false));
        // "uncut" defaults to points, so the extra line appears only when the reply carries a
        // different raw total: uncut 180 against points 150 picks the cap string, and uncut −90
        // against −60 the floor string.
        var uncut = game.optLong("uncut", points);
        if (uncut != points)
            audit.addView(fitText(activity.getString(uncut > points ? R.string.garagum_match_cap
                    : R.string.garagum_match_floor, number(Math.abs(points)), signed(uncut)), 12, COLOR_DIM, false));

        // The rules button sits at the row's end, after the audit column has taken the free width.
        helpButton(total, Gravity.END);
    }

    private void helpButton(LinearLayout where, int gravity) {
        var rules = text(activity.getString(R.string.garagum_guide_rating_help), 14, COLOR_ACCENT, true);
        rules.setGravity(Gravity.CENTER);
        rules.setPadding(dp(16), 0, dp(16), 0);
        rules.setBackgroundResource(R.drawable.garagum_secondary_button);
        rules.setOnClickListener(v -> help.run());
        var place = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(38));
        // Gravity goes into the layout params; the top margin is added only in a vertical parent,
        // where the button sits below the note card.
        place.gravity = gravity;
        if (where.getOrientation() == LinearLayout.VERTICAL) place.topMargin = dp(12);
        where.addView(rules, place);
    }

    /**
     * Lays the tiles out in rows of the given number of equal columns; a
     * short last row is filled up with empty space.
     */
    private void grid(LinearLayout where, int columns, Tile... tiles) {
        // Example: 11 tiles in 6 columns. Base 0 fills slots 0–5; base 6 fills tiles 6–10 and puts
        // a Space in slot 11.
        for (var base = 0; base < tiles.length; base += columns) {
            var line = new LinearLayout(activity);
            line.setOrientation(LinearLayout.HORIZONTAL);
            where.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            for (var slot = base; slot < base + columns; slot++) {
                // Inner edges get 3dp each and the outer edges none; the MATCH_PARENT height lets
                // the tiles of one row take the row's full height.
                var place = margins(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f),
                        slot == base ? 0 : 3, 3, slot == base + columns - 1 ? 0 : 3, 3);
                line.addView(slot < tiles.length ? tile(tiles[slot]) : new Space(activity), place);
            }
        }
    }

    /**
     * Label, value and optional note, each a FitLine, so long text shrinks instead of wrapping.
     */
    private View tile(Tile tile) {
        var box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(12), dp(7), dp(10), dp(8));
        box.setBackground(card(COLOR_CARD));

        var label = fitText(tile.label != null ? tile.label : activity.getString(tile.labelId),
                11, COLOR_DIM, true);
        label.setLetterSpacing(0.04f);
        box.addView(label);
        box.addView(fitText(tile.value, tile.size, tile.color, true));
        if (tile.note != null) box.addView(fitText(tile.note, 11, COLOR_DIM, false));
        return box;
    }

    /**
     * A tile's label is either a resource id or a ready string; labelId is read only when label is
     * null. note() and color() return the tile for chaining, and size is set directly.
     */
    private static final class Tile {
        final int labelId;
        final String label, value;
        String note;
        int color = COLOR_TEXT;
        int size = 20;
        Tile(int label, String value) { this.labelId = label; this.label = null; this.value = value; }
        Tile(String label, String value) { this.labelId = 0; this.label = label; this.value = value; }
        Tile note(String note) { this.note = note; return this; }
        Tile color(int color) { this.color = color; return this; }
    }

    /** Two vertical panes side by side, weighted by the given shares. */
    private LinearLayout[] columns(float first, float second) {
        // -2 is the WRAP_CONTENT value. The inner margins of 12dp each leave 24dp between the
        // panes, and the row is always appended to content.
        var row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        var panes = new LinearLayout[2];
        for (var i = 0; i < 2; i++) {
            panes[i] = new LinearLayout(activity);
            panes[i].setOrientation(LinearLayout.VERTICAL);
            row.addView(panes[i], margins(new LinearLayout.LayoutParams(0,
                    -2, i == 0 ? first : second), i == 0 ? 0 : 12, 0, i == 0 ? 12 : 0, 0));
        }
        return panes;
    }

    private void section(LinearLayout where, int name) {
        var label = text(activity.getString(name), 12, COLOR_DIM, true);
        label.setLetterSpacing(0.08f);
        where.addView(label, margins(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT), 4, 14, 0, 5));
    }

    /**
     * A labelled bar: the name with an optional note under it, a track
     * filled by the share, and the value on the right.
     */
    private void barRow(LinearLayout where, String name, String note, int nameColor, float share,
                        int barColor, String value) {
        var line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setMinimumHeight(dp(28));
        line.setPadding(dp(4), 0, dp(4), 0);
        where.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        var labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(fitText(name, 14, nameColor, false));
        if (note != null) labels.addView(fitText(note, 11, COLOR_DIM, false));
        // The fixed 140dp name column and 84dp value column keep the bars aligned across rows.
        line.addView(labels, margins(new LinearLayout.LayoutParams(dp(140), WRAP_CONTENT), 0, 3, 8, 3));

        var track = new LinearLayout(activity);
        track.setOrientation(LinearLayout.HORIZONTAL);
        track.setBackground(card(0x14FFFFFF));
        // weightSum 1000, with the bar's weight as the filled part: share 0.25 gives weight 250, a
        // quarter of the track. share is clamped to 0–1, and a bar that rounds to 0 is not added.
        track.setWeightSum(1000);
        var filled = Math.round(1000 * Math.max(0, Math.min(1, share)));
        if (filled > 0) {
            var bar = new View(activity);
            bar.setBackground(card(barColor));
            track.addView(bar, new LinearLayout.LayoutParams(0, MATCH_PARENT, filled));
        }
        line.addView(track, margins(new LinearLayout.LayoutParams(0, dp(8), 1f), 0, 0, 10, 0));

        var figure = fitText(value, 13, COLOR_DIM, false);
        figure.setGravity(Gravity.END);
        line.addView(figure, new LinearLayout.LayoutParams(dp(84), WRAP_CONTENT));
    }

    /** Ripple background for a tappable row, keeping the stripe of even rows. */
    private void tappable(LinearLayout line, int index) {
        // The mask bounds the ripple to the rounded card shape; odd rows have no content layer, so
        // they stay unstriped.
        var mask = card(0xFFFFFFFF);
        line.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                index % 2 == 0 ? card(COLOR_CARD) : null, mask));
    }

    private LinearLayout row(LinearLayout where, int index) {
        var line = new LinearLayout(activity);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(dp(12), 0, dp(12), 0);
        // Index -1 is used for header rows, which are shorter; only even data rows get the stripe.
        line.setMinimumHeight(dp(index < 0 ? 22 : 32));
        if (index >= 0 && index % 2 == 0) line.setBackground(card(COLOR_CARD));
        where.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return line;
    }

    private TextView cell(LinearLayout line, String text, int width, int color, boolean strong,
                          int gravity, int size) {
        var view = text(text, size, color, strong);
        view.setGravity(gravity | Gravity.CENTER_VERTICAL);
        // Small captions get a little letter spacing.
        if (size < 13) view.setLetterSpacing(0.04f);
        // Width 0 makes the weighted column that takes the free space; other widths are fixed dp.
        line.addView(view, width == 0
                ? new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f) : new LinearLayout.LayoutParams(dp(width), WRAP_CONTENT));
        return view;
    }

    /** The weighted name column; its text shrinks to fit. */
    private void nameCell(LinearLayout line, String text, int color, boolean strong) {
        var view = fitText(text, 14, color, strong);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        line.addView(view, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    }

    private TextView squareButton(String sign, int description) {
        var button = text(sign, 18, COLOR_TEXT, false);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.garagum_secondary_button);
        button.setContentDescription(activity.getString(description));
        return button;
    }

    private TextView text(String value, int sp, int color, boolean strong) {
        return style(new TextView(activity), value, sp, color, strong);
    }

    private TextView fitText(String value, int sp, int color, boolean strong) {
        return style(new FitLine(activity), value, sp, color, strong);
    }

    private static TextView style(TextView view, String value, int sp, int color, boolean strong) {
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (strong) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /**
     * A single line that shrinks (down to 70%) until it fits the width its
     * parent gave it. Measured against the size set last, not the shrunk one.
     */
    private static final class FitLine extends TextView {
        /**
         * The last size asked for, in pixels; onMeasure shrinks from it but never stores the
         * shrunk size.
         */
        private float size;

        FitLine(Context context) {
            super(context);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
        }

        /**
         * getTextSize() returns pixels, so size is in pixels whatever unit was passed.
         */
        @Override public void setTextSize(int unit, float value) {
            super.setTextSize(unit, value);
            this.size = getTextSize();
        }

        @Override protected void onMeasure(int widthMeasure, int heightMeasure) {
            var room = MeasureSpec.getSize(widthMeasure) - getCompoundPaddingLeft()
                    - getCompoundPaddingRight();
            // Fitting is skipped before any size is set, without usable room, or when the parent
            // leaves the width open.
            if (size > 0 && room > 0 && MeasureSpec.getMode(widthMeasure) != MeasureSpec.UNSPECIFIED) {
                var paint = new TextPaint(getPaint());
                paint.setTextSize(size);
                var wide = paint.measureText(getText().toString());
                // Two pixels of slack, and room for the spacing after the last letter.
                var fits = room - 2 - getLetterSpacing() * size;
                // Example: size 40px, room 102 and no spacing give fits 100. Text 200px wide gives
                // 40·100/200 = 20, below the floor of 28, so 28px; text 80px wide keeps 40px.
                var fit = wide > fits ? Math.max(size * 0.7f, size * fits / wide) : size;
                // super, not this, so size keeps the requested value and a later measure with more
                // room can grow back to it.
                if (fit != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, fit);
            }
            super.onMeasure(widthMeasure, heightMeasure);
        }
    }

    private GradientDrawable card(int argb) {
        var card = new GradientDrawable();
        card.setCornerRadius(dp(10));
        card.setColor(argb);
        return card;
    }

    private LinearLayout.LayoutParams margins(LinearLayout.LayoutParams place, int left, int top, int right, int bottom) {
        // Start and end margins follow the layout direction; all four values are in dp.
        place.setMarginStart(dp(left));
        place.topMargin = dp(top);
        place.setMarginEnd(dp(right));
        place.bottomMargin = dp(bottom);
        return place;
    }

    private static String weaponName(String key) {
        var name = WEAPON_NAMES.get(key);
        return name != null ? name : key;
    }

    /**
     * Thousands are grouped with the Russian locale's separator.
     */
    private static String number(long value) { return String.format(RU, "%,d", value); }
    /**
     * Zero gets no sign, and negatives get the minus character rather than a hyphen: −30 prints as
     * "−30".
     */
    private static String signed(long value) { return (value > 0 ? "+" : value < 0 ? "−" : "") + number(Math.abs(value)); }

    private static int signColor(long value) { return value > 0 ? COLOR_ACCENT : value < 0 ? COLOR_BAD : COLOR_DIM; }

    /**
     * Rounded to whole percent: 1 of 3 gives 33% and 2 of 3 gives 67%; a whole of 0 gives "—".
     */
    private static String percent(long part, long whole) {
        return whole > 0 ? Math.round(100.0 * part / whole) + "%" : "—";
    }

    /**
     * Lowercased with Russian locale rules.
     */
    private String lower(int textId) { return activity.getString(textId).toLowerCase(RU); }
    private String time(long seconds) { return RoomsApi.timeLeft(activity, seconds); }
    private String humansBots(long humans, long bots) {
        return activity.getString(R.string.garagum_profile_humans_bots, number(humans), number(bots));
    }
    private String matchesWins(int matches, int wins) {
        return activity.getString(R.string.garagum_profile_team_line,
                activity.getResources().getQuantityString(R.plurals.garagum_rating_matches, matches, matches),
                activity.getResources().getQuantityString(R.plurals.garagum_rating_wins, wins, wins));
    }
    /**
     * The plural form is picked from the count clamped to int range, while the printed number
     * keeps the full long value.
     */
    private String kills(long count) {
        return activity.getResources().getQuantityString(R.plurals.garagum_profile_kills,
                (int) Math.min(count, Integer.MAX_VALUE), number(count));
    }
    private String points(int points) {
        return activity.getResources().getQuantityString(R.plurals.garagum_rating_points, points, points);
    }
    /**
     * Rounded to the nearest pixel: at density 2.625, 38dp is 99.75 and becomes 100px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
}
