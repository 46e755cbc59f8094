package com.dalrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrelix.services.GameServices;
import com.garagumgames.garagummobile.GaragumChatApp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** What the launcher shows when the player comes back from the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class AfterGameTest {
    private GameServices services;
    private ActivityController<GaragumLauncher> c;
    private GaragumLauncher l;

    @Before
    public void start() throws Exception {
        services = RatingPanelTest.serve();
        GaragumEngine.reset();
        c = RatingPanelTest.signedIn();
        l = c.get();
    }

    @After
    public void stop() throws Exception {
        services.stop();
        RatingPanelTest.freshStore();
    }

    /** Joins the official room from the list, plays and comes back. */
    private void playOfficial() {
        Ui.tapCard(l, l.getString(R.string.garagum_official_name));
        Intent[] game = new Intent[1];
        Ui.await(() -> (game[0] = shadowOf(l).getNextStartedActivity()) != null);
        c.pause();
        ActivityController<ETLActivity> g = Robolectric.buildActivity(ETLActivity.class, game[0]).setup();
        Ui.idleFor(100);
        g.get().finish();
        g.pause().stop().destroy();
        c.resume();
    }

    /** Lets the points lookup in flight answer. */
    private void looked() throws Exception {
        java.lang.reflect.Field net = GaragumLauncher.class.getDeclaredField("ratingNet");
        net.setAccessible(true);
        ((ExecutorService) net.get(l)).submit(() -> { }).get();
        Ui.idle();
    }

    private String text(int id) {
        return ((TextView) l.findViewById(id)).getText().toString();
    }

    @Test
    public void pointsOfTheRatedGameShowOnceAndOpenItsMatch() throws Exception {
        RatingPanelTest.dataReady(l);
        View popup = l.findViewById(R.id.garagum_rating_popup);
        playOfficial();
        // At 1.5 s the service has no match yet; the next look is at 12 s.
        Ui.idleFor(1500);
        looked();
        services.rating.record(RatingPanelTest.ME, new JSONObject().put("map", "oasis").put("team", 1).put("won", true)
                .put("parts", new JSONObject().put("kills", 120).put("match", 50).put("deaths", -30)));
        Ui.idleFor(10_400);
        looked();
        assertFalse(popup.isShown());
        Ui.idleFor(100);
        looked();
        assertTrue(popup.isShown());
        assertEquals("+14", text(R.id.garagum_rating_popup_points));
        assertEquals(l.getResources().getQuantityString(R.plurals.garagum_rating_popup_word, 14),
                text(R.id.garagum_rating_popup_word));
        assertEquals(l.getString(R.string.garagum_rating_popup_result, l.getString(R.string.garagum_profile_won),
                RoomMaps.title("oasis")), text(R.id.garagum_rating_popup_result));

        popup.performClick();
        Ui.idle();
        assertTrue(!popup.isShown() && Ui.shown(l, l.getString(R.string.garagum_match_title))
                && Ui.shown(l, l.getString(R.string.garagum_match_sum, "+17", "−3")));

        // Another game and no new match: the one shown is not shown again.
        l.findViewById(R.id.garagum_rating_close).performClick();
        playOfficial();
        Ui.idleFor(30_000);
        looked();
        assertFalse(popup.isShown());
    }

    /** Comes back from the game with these marker files written, each name followed by its text. */
    private void back(String... files) throws Exception {
        c.pause();
        Path home = new GameData(l).home;
        Files.createDirectories(home);
        for (int i = 0; i < files.length; i += 2) Files.write(home.resolve(files[i]), files[i + 1].getBytes("UTF-8"));
        c.resume();
    }

    @Test
    public void exitReasonsOwnerClosingAndReloginAreShown() throws Exception {
        String[] reasons = {"Invalid password", "^1Server disconnected", "Connection timed out", "Server is full.",
                "Banned and kicked", "Kicked by the admin", "Protocol version 83", "^3Ghosts ^7ate you"};
        int[] shown = {R.string.garagum_exit_password, R.string.garagum_exit_closed, R.string.garagum_exit_timeout,
                R.string.garagum_exit_full, R.string.garagum_exit_banned, R.string.garagum_exit_kicked,
                R.string.garagum_exit_version};
        for (int i = 0; i < reasons.length; i++) {
            back(GameData.EXIT_FILE, reasons[i]);
            assertEquals(reasons[i], i < shown.length ? l.getString(shown[i])
                    : l.getString(R.string.garagum_exit_other, "Ghosts ate you"), text(R.id.garagum_message));
        }
        // The owner closed the room: that is said, and the engine's reason is dropped.
        back(GameData.EXIT_FILE, "Server disconnected", GameData.ROOM_CLOSED_FILE, "");
        assertEquals(l.getString(R.string.garagum_exit_owner_closed), text(R.id.garagum_message));
        assertFalse(Files.exists(new GameData(l).home.resolve(GameData.EXIT_FILE)));

        // The game's login check failed: GaragumChat is signed out, the gate says so with the note.
        GaragumChatApp.user("not_logged_in", null, null);
        back(GameData.RELOGIN_FILE, "");
        String note = l.getString(R.string.garagum_gate_relogin_note);
        Ui.await(() -> Ui.shown(l, l.getString(R.string.garagum_gate_signed_out)) && Ui.shown(l, note));
        // Signed in again, the next check lets the player through and drops the note.
        GaragumChatApp.user("logged_in", String.valueOf(RatingPanelTest.ME), "Тестер");
        c.pause().resume();
        Ui.await(() -> !Ui.shown(l, note) && !Ui.shown(l, l.getString(R.string.garagum_gate_exit)));
    }
}
