package com.dalrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrelix.services.GameServer;
import com.dalrelix.services.GameServices;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The owner's panel of a room in the game, and the engine snapshot the game menu reads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class RoomPanelTest {
    /** In the game on oasis, an Allied medic holding a Thompson. */
    private static final String SNAP = "1|1|0|2|1|8|-1|0|3|3|0|0|0|0|oasis";
    /**
     * Set only by the test that starts services; the parse-only tests leave it null, which stop()
     * checks for.
     */
    private GameServices services;
    private ETLActivity game;

    @After
    public void stop() throws Exception {
        if (services != null) services.stop();
        RatingPanelTest.freshStore();
    }

    /**
     * The owner view of a room, read with the owner key; the tests read its settings, players and
     * expiresIn.
     */
    private static JSONObject owner(String id, String key) {
        return RoomsApi.get("/rooms/" + id + "/owner", null, key).body;
    }

    /**
     * Returns -1 when Wolf is not in the roster, so a missing player can't be mistaken for a score
     * of 0 after a restart.
     */
    private static int wolfScore(String id, String key) throws Exception {
        JSONArray players = owner(id, key).getJSONArray("players");
        for (int i = 0; i < players.length(); i++) {
            if (players.getJSONObject(i).getString("name").equals("Wolf")) return players.getJSONObject(i).getInt("score");
        }
        return -1;
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper after the click runs the UI work it posted before any assertion reads
     * the screen.
     */
    private void click(int id) {
        game.findViewById(id).performClick();
        Ui.idle();
    }

    @Test
    public void ownerAppliesChangesKicksRestartsExtendsBuysAndCloses() throws Exception {
        services = RatingPanelTest.serve();
        GaragumEngine.reset();
        ActivityController<GaragumLauncher> c = RatingPanelTest.signedIn();
        GaragumLauncher l = c.get();
        RatingPanelTest.dataReady(l);
        l.findViewById(R.id.garagum_create).performClick();
        l.findViewById(R.id.garagum_workshop_create).performClick();
        // A one-element array lets the polling lambda store the intent it finds, since a lambda
        // may only capture effectively final locals.
        Intent[] started = new Intent[1];
        Ui.await(() -> (started[0] = shadowOf(l).getNextStartedActivity()) != null);
        String id = started[0].getStringExtra(GaragumLauncher.EXTRA_ROOM_ID);
        // The key from the launch intent authorizes every owner call made below.
        String key = started[0].getStringExtra(GaragumLauncher.EXTRA_OWNER_KEY);
        assertNotNull(key);
        GameServer room = services.rooms.server(id);
        // Wolf starts with score 5, the number checked before and after the restart.
        room.join("Wolf", 5, 48);
        room.join("Tester", 0, 30);
        // The launcher is only paused so that it can be resumed at the end to show why the game
        // ended.
        c.pause();
        // The snapshot must be set before the game activity is built, so the menu reads a valid
        // in-game state from the start.
        GaragumEngine.setState(SNAP);
        ActivityController<ETLActivity> g = Robolectric.buildActivity(ETLActivity.class, started[0]).setup();
        game = g.get();
        Ui.idleFor(100);
        game.pauseButton.performClick();
        click(R.id.garagum_pause_room);
        // Apply stays disabled until the panel has loaded the room's settings, which happens off
        // the main thread.
        Ui.await(() -> game.findViewById(R.id.garagum_room_apply).isEnabled());
        EditText name = game.findViewById(R.id.garagum_form_name);
        assertEquals(l.getString(R.string.garagum_room_default_name, "Тестер"), name.getText().toString());

        // Settings: nothing changed, nothing sent; then only what changed here is sent, so the
        // 20 places another device of the owner set meanwhile stay.
        click(R.id.garagum_room_apply);
        assertEquals(game.getString(R.string.garagum_room_no_changes), text(R.id.garagum_room_message));
        // Stands in for the other device by posting maxPlayers 20 directly; the check below proves
        // that saving the name did not overwrite it.
        RoomsApi.post("/rooms/" + id + "/settings", new JSONObject().put("maxPlayers", 20), null, key);
        name.setText("Вечерняя");
        click(R.id.garagum_room_apply);
        Ui.await(() -> text(R.id.garagum_room_message).equals(game.getString(R.string.garagum_room_saved)));
        JSONObject settings = owner(id, key).getJSONObject("settings");
        assertTrue(settings.getString("name").equals("Вечерняя") && settings.getInt("maxPlayers") == 20);

        // The roster: a kick button for Wolf alone, not for me or the bots.
        click(R.id.garagum_room_tab_manage);
        String kick = game.getString(R.string.garagum_room_kick);
        Ui.await(() -> Ui.shown(game, "Wolf"));
        assertTrue(Ui.shown(game, game.getString(R.string.garagum_room_you)) && Ui.shown(game, "[BOT]Bot1"));
        // Splitting the dump on the kick label with a newline on each side counts the lines that
        // are exactly that label: one such line gives two pieces, so length - 1 is 1.
        assertEquals(1, Ui.texts(game).split("\n" + kick + "\n", -1).length - 1);

        // Restart by two taps; one tap alone disarms after 3 s.
        String restart = game.getString(R.string.garagum_room_restart);
        // The first tap only arms the button; advancing the clock 3000 ms disarms it, and Wolf's
        // score still being 5 proves nothing was restarted.
        click(R.id.garagum_room_restart);
        assertEquals(game.getString(R.string.garagum_room_confirm), text(R.id.garagum_room_restart));
        Ui.idleFor(3000);
        assertEquals(restart, text(R.id.garagum_room_restart));
        assertEquals(5, wolfScore(id, key));
        // Two taps inside the window confirm the restart, which sets the scores back to 0.
        click(R.id.garagum_room_restart);
        click(R.id.garagum_room_restart);
        Ui.await(() -> text(R.id.garagum_room_message).equals(game.getString(R.string.garagum_room_restarted)));
        assertEquals(0, wolfScore(id, key));

        Ui.tap(game, kick);
        Ui.await(() -> text(R.id.garagum_room_message).equals(game.getString(R.string.garagum_room_kicked, "Wolf")));
        Ui.idleFor(1500);
        Ui.await(() -> !Ui.shown(game, "Wolf"));

        // Free hours: 6 h made, 3 more.
        Ui.tap(game, game.getString(R.string.garagum_room_extend_chip, 3));
        // Formatting with an empty argument gives the message's fixed prefix, so startsWith
        // matches whatever time is appended.
        String extended = game.getString(R.string.garagum_room_extended, "");
        Ui.await(() -> text(R.id.garagum_room_message).startsWith(extended));
        // 6 hours at creation plus 3 gives 9 hours (32400 s); the 8.9-hour bound (32040 s) allows
        // for the seconds the test has used.
        assertTrue(owner(id, key).getLong("expiresIn") > 8.9 * 3600);

        // Sold time: the shop refuses until it is paid; two taps buy a pack.
        services.rooms.sell(true);
        click(R.id.garagum_room_close);
        click(R.id.garagum_pause_room);
        click(R.id.garagum_room_tab_manage);
        String pack = game.getString(R.string.garagum_room_extend_pack, 6, "30");
        String confirm = game.getString(R.string.garagum_room_extend_confirm, "30");
        Ui.await(() -> Ui.shown(game, pack));
        Ui.tap(game, pack);
        Ui.tap(game, confirm);
        Ui.await(() -> text(R.id.garagum_room_message).equals("Оплата не прошла"));
        services.rating.paid(true);
        Ui.tap(game, pack);
        Ui.tap(game, confirm);
        // As with the free hours, the empty last argument leaves a prefix that startsWith can
        // match.
        String bought = game.getString(R.string.garagum_room_extended_paid, 6, "30", "");
        Ui.await(() -> text(R.id.garagum_room_message).startsWith(bought));
        // 9 hours plus the 6-hour pack gives 15 hours; 14.9 hours leaves the same margin as above.
        assertTrue(owner(id, key).getLong("expiresIn") > 14.9 * 3600);

        // Closing the room by two taps: the marker, "disconnect", and the launcher says why.
        click(R.id.garagum_room_delete);
        // The first delete tap only arms, so no command has reached the engine yet.
        assertFalse(GaragumEngine.commands.contains("disconnect"));
        click(R.id.garagum_room_delete);
        Ui.await(() -> GaragumEngine.commands.contains("disconnect"));
        assertTrue(game.isFinishing() && Files.exists(new GameData(game).home.resolve(GameData.ROOM_CLOSED_FILE)));
        // The room is gone on the server, so the owner endpoint now answers 404.
        assertEquals(404, RoomsApi.get("/rooms/" + id + "/owner", null, key).code);
        g.pause().stop().destroy();
        c.resume();
        assertEquals(l.getString(R.string.garagum_exit_owner_closed),
                ((TextView) l.findViewById(R.id.garagum_message)).getText().toString());
    }

    @Test
    public void snapshotsOfAnotherShapeAreInvalid() {
        assertFalse(GaragumGameMenu.State.parse(null).valid);
        // SNAP has 15 fields; this one stops before the map, and the next one starts with 2
        // instead of 1.
        assertFalse(GaragumGameMenu.State.parse("1|1|0|2|1|8|-1|0|3|3|0|0|0|0").valid);
        assertFalse(GaragumGameMenu.State.parse("2" + SNAP.substring(1)).valid);
        // A bad number in a later field spoils the whole snapshot.
        assertFalse(GaragumGameMenu.State.parse(SNAP + "|8|x|0|").valid);
    }

    @Test
    public void snapshotFieldsFlagsAndOptionalTailsAreRead() {
        // 0x55 is 85, binary 1010101; its bits alternate, and so do the eight flags expected
        // below. Without a tail, heldWeapon, promptText and shopOn keep their defaults.
        GaragumGameMenu.State s = GaragumGameMenu.State.parse("1|1|9|2|4|10|3|25|5|6|1|7|8|" + 0x55 + "|radar");
        assertTrue(s.valid && s.inGame && s.catchers == 9 && s.team == 2 && s.playerClass == 4 && s.weapon == 10
                && s.latchedClass == 3 && s.latchedWeapon == 25 && s.axis == 5 && s.allies == 6 && s.spectators == 1
                && s.limboSeq == 7 && s.pauseSeq == 8 && s.map.equals("radar"));
        assertTrue(s.dead && !s.intermission && s.binoculars && !s.prone && s.limbo && !s.wounded && s.ready && !s.canReady);
        assertTrue(s.heldWeapon == 0 && s.promptText.isEmpty() && !s.shopOn);

        // The first tail is four fields: held weapon 8, prompt 1, 25 seconds and the prompt text;
        // cursorHint stays 0.
        s = GaragumGameMenu.State.parse(SNAP + "|8|1|25|Карта radar?");
        assertTrue(s.valid && s.heldWeapon == 8 && s.prompt == 1 && s.promptSeconds == 25
                && s.promptText.equals("Карта radar?") && s.cursorHint == 0);
        // The second tail adds cursor hint, task sequence, shop on, price, shop sequence and
        // result. The price 1e3 is expected back as "0", while 2.5 below is kept as written.
        s = GaragumGameMenu.State.parse(SNAP + "|8|0|0||10|4|1|1e3|2|1");
        assertTrue(s.valid && s.cursorHint == 10 && s.taskSeq == 4 && s.shopOn && s.shopPrice.equals("0")
                && s.shopSeq == 2 && s.shopResult == 1 && s.shopText.isEmpty());
        s = GaragumGameMenu.State.parse(SNAP + "|8|0|0||10|4|1|2.5|3|2|^2Куплено");
        assertTrue(s.valid && s.shopPrice.equals("2.5") && s.shopResult == 2 && s.shopText.equals("^2Куплено"));
    }
}
