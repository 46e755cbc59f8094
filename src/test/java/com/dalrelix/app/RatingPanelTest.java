/*
 * Drives the launcher's rating panel, profiles, match breakdowns and back navigation under
 * Robolectric in an 800×400 dp landscape screen, against GameServices' rating side, which holds
 * accounts and recorded matches. Then it calls RatingStore's static rules and fetches directly.
 * Before each test the RatingStore singleton is cleared, services start with the account ME,
 * GaragumChatApp is signed into it and the guide is marked seen. After each test the services stop
 * and the store is cleared again. UI tests open the launcher with signedIn(), wait for background
 * fetches with Ui.await and press back through the OnBackPressedDispatcher.
 */
package com.dalrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dalrelix.services.GameServices;
import com.garagumgames.garagummobile.GaragumChatApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The launcher's rating panel, profiles and back, against the rating stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class RatingPanelTest {
    /**
     * The account id, and the same id given to GaragumChatApp, so rows with this id are the ones
     * marked as mine.
     */
    static final long ME = 1042;
    private GameServices services;
    private GaragumLauncher l;

    @Before
    public void start() throws Exception {
        services = serve();
    }

    @After
    public void stop() throws Exception {
        services.stop();
        freshStore();
    }

    /** The services with my account, GaragumChat signed in to it, the guide seen, a new store. */
    static GameServices serve() throws Exception {
        // Clears the store first, so no copy from an earlier test is used against the new server.
        freshStore();
        GameServices services = GameServices.start();
        services.rating.account(ME, "Тестер");
        GaragumChatApp.signIn(String.valueOf(ME), "Тестер");
        // commit() writes at once, so the launcher reads "guide_seen" as true on start and the
        // guide does not cover the screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("garagum_launcher", 0).edit()
                .putBoolean("guide_seen", true).commit();
        return services;
    }

    /** RatingStore is one per process; each test starts with a new one. */
    static void freshStore() throws Exception {
        // Clears the private static "instance" by reflection; the next RatingStore.get makes a new
        // store, which then reads only what is on disk.
        java.lang.reflect.Field instance = RatingStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The launcher once the sign-in check let it through. */
    static ActivityController<GaragumLauncher> signedIn() {
        // setup() takes the activity through create, start, resume and visible. The wait ends when
        // the nick shows, that is, once the gate has let it through.
        ActivityController<GaragumLauncher> c = Robolectric.buildActivity(GaragumLauncher.class).setup();
        Ui.await(() -> Ui.shown(c.get(), "Тестер"));
        return c;
    }

    /** Waits for the game data download of the first start to end. */
    static void dataReady(GaragumLauncher l) {
        // Both must hold: the data is on disk and the download line is hidden.
        Ui.await(() -> new GameData(l).hasGameData() && !l.findViewById(R.id.garagum_download_text).isShown());
    }

    /** A match of this account, ended this many seconds ago. */
    static void play(GameServices services, long user, long points, boolean won, long ago) throws Exception {
        // "end" is in epoch seconds, ago seconds back. With ago = 30 × 86400 the match is a month
        // old and falls outside the week.
        services.rating.record(user, new JSONObject().put("map", "oasis").put("team", 1).put("seconds", 600)
                .put("points", points).put("won", won).put("lost", !won)
                .put("end", System.currentTimeMillis() / 1000 - ago));
    }

    private String plural(int id, int n) {
        // n picks the plural form and also fills its number.
        return l.getResources().getQuantityString(id, n, n);
    }

    private ArrayList<View> markers() {
        ArrayList<View> found = new ArrayList<>();
        // The find-me arrow is found by its content description, not by visible text.
        l.getWindow().getDecorView().findViewsWithText(found, l.getString(R.string.garagum_rating_find_me),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    private void back() {
        // Goes through the dispatcher as a system back would, then runs the posted work so its
        // result can be checked.
        l.getOnBackPressedDispatcher().onBackPressed();
        Ui.idle();
    }

    private void openRating() {
        l.findViewById(R.id.garagum_rating).performClick();
    }

    private void tab(int id) {
        l.findViewById(id).performClick();
        // Lets the posted work of the tab switch run before the next check.
        Ui.idleFor(100);
    }

    /** Eleven players and I, two matches short this week; checks both tables. */
    private void checkTables() throws Exception {
        // Player i plays three matches of 100 + i points each, winning one. Totals run from 303 to
        // 333, so player 11 leads.
        for (int i = 1; i <= 11; i++) {
            services.rating.account(i, "Боец" + i);
            for (int m = 0; m < 3; m++) play(services, i, 100 + i, m == 0, 0);
        }
        // Mine: two matches this week worth 20 in all, and two a month ago worth 10. That is 30
        // over four matches all time, but only two this week, one short of three.
        play(services, ME, 10, true, 0);
        play(services, ME, 10, false, 0);
        play(services, ME, 5, false, 30 * 86400);
        play(services, ME, 5, false, 30 * 86400);
        l = signedIn().get();
        openRating();
        assertTrue(Ui.shown(l, l.getString(R.string.garagum_rating_loading)));
        Ui.await(() -> Ui.shown(l, "Боец11"));
        // The week: eleven ranked, the first with 3 × 111; my standing is the line under the table.
        assertTrue(Ui.shown(l, "333") && !Ui.shown(l, "12"));
        assertTrue(Ui.shown(l, l.getString(R.string.garagum_rating_me_need, plural(R.plurals.garagum_rating_points, 20),
                plural(R.plurals.garagum_rating_matches, 2), plural(R.plurals.garagum_rating_matches, 1))));
        // All time: my row, twelfth with 30, below the fold; the arrow scrolls to it.
        tab(R.id.garagum_rating_all);
        // All time, the eleven totals of 303 to 333 all beat my 30, so my row is twelfth. The line
        // under the table is hidden while my row is in it.
        assertTrue(Ui.shown(l, l.getString(R.string.garagum_rating_you, "Тестер")) && Ui.shown(l, "12") && Ui.shown(l, "30"));
        assertFalse(l.findViewById(R.id.garagum_rating_me).isShown());
        // Exactly one arrow while my row is out of view. After the scroll there is none, so the
        // arrow shows only while the row is hidden.
        assertEquals(1, markers().size());
        markers().get(0).performClick();
        // Robolectric draws no frames: the list's next frame, a second on, scrolls it.
        Ui.idleFor(1000);
        // Applies the scroll step the frame would have run.
        l.findViewById(R.id.garagum_rating_scroll).computeScroll();
        assertEquals(0, markers().size());
    }

    @Test
    public void tablesShowOwnStandingRefreshAndKeepACopy() throws Exception {
        checkTables();
        View refresh = l.findViewById(R.id.garagum_rating_refresh);
        // A third match this week puts me in the week's table on refresh.
        play(services, ME, 10, true, 0);
        tab(R.id.garagum_rating_week);
        refresh.performClick();
        Ui.await(() -> Ui.shown(l, l.getString(R.string.garagum_rating_you, "Тестер")));
        assertFalse(l.findViewById(R.id.garagum_rating_me).isShown());

        // Reopened, the copy shows at once and, fresh, is not asked for again.
        back();
        // Refresh stays enabled because the fresh copy is shown without a new fetch.
        openRating();
        assertTrue(Ui.shown(l, l.getString(R.string.garagum_rating_you, "Тестер")) && refresh.isEnabled());
        // A copy 91 s old shows at once too, and is refreshed.
        play(services, 5, 500, true, 0);
        back();
        // Sets the copy's time 91 s back, just past the 90 s it counts as fresh.
        RatingStore.get(l).tables("Тестер").put("at", System.currentTimeMillis() - 91_000);
        openRating();
        // The old 315 shows at once, with refresh disabled while the new fetch runs, and 815 then
        // replaces it.
        assertTrue(Ui.shown(l, "315") && !refresh.isEnabled());
        Ui.await(() -> Ui.shown(l, "815"));
        assertTrue(refresh.isEnabled() && !Ui.shown(l, "315"));
    }

    @Test
    public void oldServiceShowsTheSameTables() throws Exception {
        // Switches the rating server to its old calls; the same table checks must still pass.
        services.rating.oldService(true);
        checkTables();
    }

    @Test
    public void failureOffersARetry() throws Exception {
        l = signedIn().get();
        // With the server down, opening the panel fails and the retry text carries the error.
        services.stop();
        openRating();
        String retry = l.getString(R.string.garagum_rating_retry, "Нет связи с рейтингом");
        Ui.await(() -> Ui.shown(l, retry));
        // A fresh server with a new player, 3 × 50 = 150, shows that retry fetches again rather
        // than showing a copy.
        services = GameServices.start();
        services.rating.account(ME, "Тестер");
        services.rating.account(7, "Wolf");
        for (int m = 0; m < 3; m++) play(services, 7, 50, true, 0);
        Ui.tap(l, retry);
        Ui.await(() -> Ui.shown(l, "Wolf") && Ui.shown(l, "150"));
    }

    @Test
    public void profilesOpenFromRowsAndMineAndMatchesSplitPoints() throws Exception {
        services.rating.account(7, "Wolf");
        for (int m = 0; m < 3; m++) play(services, 7, 100, true, 0);
        play(services, ME, 5, false, 0);
        play(services, ME, 5, false, 0);
        // The last match: +12 for kills, +5 for playing, −3 for deaths, in tenths.
        services.rating.record(ME, new JSONObject().put("map", "oasis").put("team", 1).put("won", true)
                .put("parts", new JSONObject().put("kills", 120).put("match", 50).put("deaths", -30)));
        l = signedIn().get();
        openRating();
        Ui.await(() -> Ui.shown(l, "Wolf"));
        String recent = l.getString(R.string.garagum_profile_recent);
        Ui.tapCard(l, "Wolf");
        Ui.await(() -> Ui.shown(l, recent));
        assertTrue(Ui.texts(l).contains(l.getString(R.string.garagum_profile_week) + ": 1 "));
        back();
        assertFalse(Ui.shown(l, recent));

        Ui.tap(l, R.string.garagum_profile_mine);
        Ui.await(() -> Ui.shown(l, recent));
        assertTrue(Ui.texts(l).contains(l.getString(R.string.garagum_profile_week) + ": 2 "));
        Ui.tapCard(l, "+14");
        for (String seen : new String[] {l.getString(R.string.garagum_match_title), l.getString(R.string.garagum_match_added),
                l.getString(R.string.garagum_match_taken), "Убийства", "+12", "Участие", "+5", "Смерти", "−3", "+14",
                l.getString(R.string.garagum_match_sum, "+17", "−3")}) {
            assertTrue(seen + " in:\n" + Ui.texts(l), Ui.shown(l, seen));
        }
        // Back unwinds one level at a time: breakdown, then profile, then table, then the panel
        // itself.
        back();
        assertTrue(Ui.shown(l, recent) && !Ui.shown(l, l.getString(R.string.garagum_match_added)));
        back();
        assertTrue(Ui.shown(l, "Wolf") && !Ui.shown(l, recent));
        back();
        assertFalse(l.findViewById(R.id.garagum_rating_panel).isShown());
    }

    @Test
    public void backClosesGuideDialogWorkshopThenProfileAndRating() throws Exception {
        services.rating.account(7, "Wolf");
        for (int m = 0; m < 3; m++) play(services, 7, 100, true, 0);
        // Posted under another device's name, so the room shows in my list as someone else's.
        RoomsApi.post("/rooms", new JSONObject().put("name", "Комната Ивана").put("map", "oasis")
                .put("maxPlayers", 12).put("bots", 4).put("botLevel", 3).put("password", "wolf1")
                .put("hours", 3), "another-device", null);
        l = signedIn().get();
        // Waits for the first-start download to end before the rooms are used.
        dataReady(l);
        Ui.await(() -> Ui.shown(l, "Комната Ивана"));
        openRating();
        Ui.await(() -> Ui.shown(l, "Wolf"));
        String recent = l.getString(R.string.garagum_profile_recent);
        Ui.tapCard(l, "Wolf");
        Ui.await(() -> Ui.shown(l, recent));
        // Stacks, in order, the profile, the create workshop, the room's dialog and the guide.
        // Back must close them in reverse.
        l.findViewById(R.id.garagum_create).performClick();
        Ui.tapCard(l, "Комната Ивана");
        l.findViewById(R.id.garagum_guide).performClick();
        View dialog = l.findViewById(R.id.garagum_dialog), workshop = l.findViewById(R.id.garagum_workshop);
        String guide = l.getString(R.string.garagum_guide_welcome_title);
        assertTrue(Ui.shown(l, guide) && dialog.isShown() && workshop.isShown());

        back();
        assertTrue(!Ui.shown(l, guide) && dialog.isShown());
        back();
        assertTrue(!dialog.isShown() && workshop.isShown());
        back();
        assertTrue(!workshop.isShown() && Ui.shown(l, recent));
        back();
        assertTrue(!Ui.shown(l, recent) && Ui.shown(l, "Wolf"));
        back();
        // Closing the panel does not finish the activity; only the next back does.
        assertFalse(l.findViewById(R.id.garagum_rating_panel).isShown() || l.isFinishing());
        back();
        assertTrue(l.isFinishing());
    }

    // --- the rules of RatingStore under the panel ---

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    private static String ticket() {
        // requestTicket must come first, or ticket() has nothing for the nick.
        RatingApi.requestTicket(RuntimeEnvironment.getApplication(), "Тестер", String.valueOf(ME));
        return RatingApi.ticket(RuntimeEnvironment.getApplication(), "Тестер");
    }

    @Test
    public void tablesRankByPointsWinsMatchesIdAndGiveMyStanding() throws Exception {
        // The order 5, 2, 3, 1, 4 follows points, then the fifth value higher first, then the
        // fourth lower first, then the id lower first. 5 leads on 60 points. Among the 50s, 2 has
        // 3 against 2, 3 beats 1 and 4 on 4 against 5, and 1 and 4 tie on all and go by id.
        JSONObject tables = json("{minMatches: 3, mine: {id: 3, week: [null, 10, 1, 0], all: [1, 70, 5, 3]}, week: {rows: ["
                + "[4, 'd', 50, 5, 2], [1, 'a', 50, 5, 2], [3, 'c', 50, 4, 2], [2, 'b', 50, 6, 3], [5, 'e', 60, 9, 0]]}}");
        JSONArray players = RatingStore.players(tables, "week");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.getJSONObject(i);
            assertEquals(i + 1, p.getInt("place"));
            assertEquals(p.getLong("id") == 3, p.getBoolean("me"));
            order.append(p.getLong("id"));
        }
        assertEquals("52314", order.toString());
        JSONObject week = RatingStore.standing(tables, "week");
        // The week's mine has no place and 1 match. need = minMatches − matches = 3 − 1 = 2, while
        // all time 5 ≥ 3 gives 0.
        assertTrue(week.isNull("place") && week.getInt("points") == 10 && week.getInt("need") == 2);
        JSONObject all = RatingStore.standing(tables, "all");
        assertTrue(all.getInt("place") == 1 && all.getInt("need") == 0);
        // A table with no rows gives an empty array.
        assertEquals(0, RatingStore.players(tables, "all").length());
    }

    @Test
    public void tablesCopyIsFreshForNinetySecondsOfItsWeekAndAnUnchangedReplyRenewsIt() throws Exception {
        long now = System.currentTimeMillis();
        long week = now / 1000 - 3600;
        // One second old is fresh, and 91 s is not. A time 60 s ahead is not fresh either, nor is
        // a weekStart seven days back. A hidden copy with no weekStart counts as fresh.
        assertTrue(RatingStore.fresh(json("{at: " + (now - 1000) + ", weekStart: " + week + "}")));
        assertFalse(RatingStore.fresh(json("{at: " + (now - 91_000) + ", weekStart: " + week + "}")));
        assertFalse(RatingStore.fresh(json("{at: " + (now + 60_000) + ", weekStart: " + week + "}")));
        assertFalse(RatingStore.fresh(json("{at: " + now + ", weekStart: " + (week - 7 * 86400) + "}")));
        assertTrue(RatingStore.fresh(json("{at: " + now + ", hidden: true}")));

        String ticket = ticket();
        RatingStore store = RatingStore.get(RuntimeEnvironment.getApplication());
        JSONObject copy = store.fetchTables("Тестер", ticket).shown;
        long weekStart = copy.getLong("weekStart");
        // Aged two weeks and a minute: the server's 304 renews it and moves its week on.
        copy.put("at", now - 60_000).put("weekStart", weekStart - 14 * 86400);
        assertFalse(RatingStore.fresh(copy));
        RatingStore.Answer again = store.fetchTables("Тестер", ticket);
        // The unchanged reply keeps the same shown object, reports no change, and renews its time
        // and its weekStart.
        assertTrue(again.reply.unchanged() && !again.changed && again.shown == copy);
        assertTrue(RatingStore.fresh(copy) && copy.getLong("weekStart") == weekStart);
    }

    @Test
    public void profileCopyGoesStaleWithTheTablesAgeAndAReturnFromTheGame() throws Exception {
        services.rating.account(7, "Wolf");
        for (int m = 0; m < 3; m++) play(services, 7, 100, true, 0);
        play(services, ME, 10, true, 0);
        String ticket = ticket();
        RatingStore store = RatingStore.get(RuntimeEnvironment.getApplication());
        store.fetchTables("Тестер", ticket);
        store.fetchProfile(7L, "Тестер", ticket);
        // A profile fetched after the tables is fresh.
        assertFalse(store.stale(7L, "Тестер"));
        // Newer tables in which his row moved on.
        play(services, 7, 100, true, 0);
        Thread.sleep(2);
        store.fetchTables("Тестер", ticket);
        assertTrue(store.stale(7L, "Тестер"));
        store.fetchProfile(7L, "Тестер", ticket);
        assertFalse(store.stale(7L, "Тестер"));
        // Two minutes old.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rating/profile-7.json");
        JSONObject copy = json(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        Files.write(file.toPath(), copy.put("at", System.currentTimeMillis() - 121_000).toString().getBytes("UTF-8"));
        freshStore();
        store = RatingStore.get(RuntimeEnvironment.getApplication());
        assertTrue(store.stale(7L, "Тестер"));

        // My own copy is fresh for a day, but not when taken before or just after a game.
        store.fetchProfile(null, "Тестер", ticket);
        assertFalse(store.stale(null, "Тестер"));
        store.backFromGame();
        assertTrue(store.stale(null, "Тестер"));
    }

    @Test
    public void profileSumsAddDeltasAndShowRoundedParts() throws Exception {
        // Counts are summed and best takes the higher, 30. xp adds by position and keeps the new
        // array's length: [1, 2, 3] plus [10, 20] gives [11, 22]. In counts, spree takes the
        // higher value, 4, and kills add up to 15.
        JSONObject total = json("{matches: 2, played: 2, best: 30, xp: [1, 2, 3], counts: {spree: 4, kills: 10}, recent: []}");
        for (int i = 1; i <= 10; i++) total.getJSONArray("recent").put(new JSONArray().put(i).put("oasis").put(i * 100));
        RatingStore.add(total, json("{matches: 1, played: 1, best: 20, xp: [10, 20], counts: {spree: 3, kills: 5},"
                + " recent: [[11, 'radar', 550]]}"));
        JSONArray recent = (JSONArray) total.remove("recent");
        assertEquals(json("{matches: 3, played: 3, best: 30, xp: [11, 22], counts: {spree: 4, kills: 15}}").toString(),
                total.toString());
        // recent keeps the ten entries with the highest third value: 11 (550) goes sixth, and 1
        // (100) drops out.
        assertTrue(recent.length() == 10 && recent.getJSONArray(0).getInt(0) == 10 && recent.getJSONArray(5).getInt(0) == 11
                && recent.getJSONArray(9).getInt(0) == 2);
        // A first counted match gives its best, worse than none as it may be.
        JSONObject first = json("{matches: 0, best: 0}");
        // With no counted match yet, the new best replaces the 0 even though it is lower.
        RatingStore.add(first, json("{matches: 1, best: -5}"));
        assertEquals(-5, first.getLong("best"));

        // Weapons whose first two values are both zero are left out, so only mp40 and knife
        // remain. shots, hits and headshots come from those two only: 40, 20 and 5, without the
        // syringe's 9s.
        JSONObject shown = RatingStore.view(json("{played: 1, xp: [15], weapons: {mp40: [3, 300, 40, 20, 5],"
                + " syringe: [0, 0, 9, 9, 0], knife: [1, 50, 0, 0, 0], colt: [0, 0, 0, 0, 0]},"
                + " recent: [[1, 'oasis', 100, 1, 11, 1, 1, 0, 3, 2, 300, 600, {kills: 127, deaths: -15, atEnd: 3}]]}"));
        JSONArray weapons = shown.getJSONArray("weapons");
        assertTrue(weapons.length() == 2 && weapons.getJSONObject(0).getString("name").equals("mp40")
                && weapons.getJSONObject(1).getString("name").equals("knife"));
        assertTrue(shown.getLong("shots") == 40 && shown.getLong("hits") == 20 && shown.getLong("headshots") == 5);
        // xp is in tenths: 15 shows as 1.5.
        assertEquals(1.5, shown.getJSONArray("xp").getJSONObject(0).getDouble("xp"), 0);
        JSONObject match = shown.getJSONArray("recent").getJSONObject(0);
        // Parts are rounded from tenths and listed from highest to lowest: 127 gives 13, 3 gives 0
        // and −15 gives −1.
        assertEquals(12, match.getLong("uncut"));
        assertEquals("[{\"name\":\"kills\",\"points\":13},{\"name\":\"atEnd\",\"points\":0},{\"name\":\"deaths\",\"points\":-1}]",
                match.getJSONArray("parts").toString());
    }

    @Test
    public void oldServiceIsUsedAfterItsOwn404AndForTenMinutes() throws Exception {
        services.rating.account(7, "Wolf");
        services.rating.record(ME, new JSONObject().put("map", "radar").put("won", true)
                .put("parts", new JSONObject().put("kills", 90)));
        String ticket = ticket();
        RatingStore store = RatingStore.get(RuntimeEnvironment.getApplication());
        // Another 404 is an answer of the new service.
        RatingStore.Answer nobody = store.fetchProfile(999L, "Тестер", ticket);
        assertTrue(nobody.shown == null && nobody.reply.code == 404);
        assertTrue(store.fetchTables("Тестер", ticket).shown.has("tag"));

        services.rating.oldService(true);
        JSONObject tables = store.fetchTables("Тестер", ticket).shown;
        // The old calls give tables with no "tag". My week standing comes out [null, 9, 1, 1] from
        // the one match whose kills of 90 are worth 9.
        assertTrue(!tables.has("tag") && tables.getJSONObject("mine").getJSONArray("week").toString().equals("[null,9,1,1]"));
        JSONObject last = store.lastMatch("Тестер", ticket);
        assertTrue(last.getString("map").equals("radar") && last.getLong("points") == 9);
        RatingStore.Answer wolf = store.fetchProfile(7L, "Тестер", ticket);
        // An old-service profile is returned as changed but not kept, so profile() still gives
        // null.
        assertTrue(wolf.changed && wolf.shown.getString("nick").equals("Wolf") && store.profile(7L, "Тестер") == null);
        // Back to the new service: the store keeps to the old calls for now.
        services.rating.oldService(false);
        // Once switched, the store stays with the old calls, and the tables still have no "tag".
        assertFalse(store.fetchTables("Тестер", ticket).shown.has("tag"));
    }
}
