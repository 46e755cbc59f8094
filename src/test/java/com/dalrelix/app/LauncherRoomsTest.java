/*
 * Robolectric tests exercise GaragumLauncher's room features against local GameServices with a
 * signed-in account. They cover the room list and refresh, joining with and without a password,
 * creating rooms in the workshop and buying paid rooms. Each test signs in and marks the guide
 * seen in setUp, then open() waits until the nick, the official room and the game data are all
 * ready. Rooms are created through RoomsApi with a chosen device id, which decides whose room it
 * is. The game the launcher would start is read back as an intent and checked through its argument
 * string.
 */
package com.dalrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrelix.services.GameServer;
import com.dalrelix.services.GameServices;
import com.garagumgames.garagummobile.GaragumChatApp;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher's rooms (issue 6): the list, joining, the workshop and the shop, on the services' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRoomsTest {
    private static final String OFFICIAL = "Официальный сервер";
    /**
     * Every game argument string ends with this connect target followed by the room's port.
     */
    private static final String CONNECT = " +connect " + GaragumConfig.SERVER_HOST + ":";
    private final Context app = RuntimeEnvironment.getApplication();
    private GameServices services;
    /**
     * A bare game server set up when the services are stopped, and closed after the test.
     */
    private GameServer alone;
    private ActivityController<GaragumLauncher> controller;
    private GaragumLauncher launcher;

    @Before
    public void start() throws Exception {
        services = GameServices.start();
        services.rating.account(1042, "Тестер");
        GaragumChatApp.signIn("1042", "Тестер");
        app.getSharedPreferences("garagum_launcher", 0).edit().putBoolean("guide_seen", true).commit();
    }

    @After
    public void stop() {
        services.stop();
        if (alone != null) alone.close();
    }

    /** The launcher signed in, with the game data in place and the rooms listed. */
    private void open() {
        controller = Robolectric.buildActivity(GaragumLauncher.class).setup();
        launcher = controller.get();
        // The download text must also be gone, so the first start's data download is finished
        // before the test taps anything.
        Ui.await(() -> Ui.shown(launcher, "Тестер") && Ui.shown(launcher, OFFICIAL)
                && new GameData(launcher).hasGameData() && !launcher.findViewById(R.id.garagum_download_text).isShown());
    }

    private JSONObject room(String device, String name, String password) throws JSONException {
        // The device id marks the owner, so a room created with the app's own id shows as the
        // user's room; the response body includes the room's id and owner key.
        return RoomsApi.post("/rooms", new JSONObject().put("name", name).put("map", "oasis").put("maxPlayers", 12)
                .put("bots", 4).put("botLevel", 3).put("password", password).put("hours", 3), device, null).body;
    }

    /** The game the launcher starts next. */
    private Intent game() {
        // The launcher may start the game after a network answer, so the test waits for the intent
        // before taking it.
        Ui.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ETLActivity.class.getName(), game.getComponent().getClassName());
        return game;
    }

    private static String args(Intent game) {
        // Joins the argument array with spaces, so whole arguments can be matched with surrounding
        // spaces.
        return String.join(" ", game.getStringArrayExtra(GaragumLauncher.EXTRA_GAME_ARGS));
    }

    /** Waits for the requests the launcher has queued so far and for their answers. */
    private void settle() throws Exception {
        // Reads the launcher's private "net" executor by reflection, so the test can wait on it.
        Field net = GaragumLauncher.class.getDeclaredField("net");
        net.setAccessible(true);
        ((ExecutorService) net.get(launcher)).submit(() -> { }).get();
        Ui.idle();
    }

    @Test
    public void listShowsTheRoomsWithPingsAndRefreshes() throws Exception {
        services.official.join("Wolf", 14, 48);
        // A name starting with "[BOT]" counts as a bot and not as a player, as the "игроков 1 ·
        // ботов 1" line shows.
        services.official.join("[BOT]Sarge", 6, 0);
        room("another-device", "Комната Ивана", "tiger1");
        room(RoomsApi.deviceId(app), "Моя", "");
        open();
        // Three ping lines are expected: the official server and the two created rooms.
        Ui.await(() -> Arrays.stream(Ui.texts(launcher).split("\n")).filter(line -> line.matches("\\d+ мс")).count() == 3);
        String texts = Ui.texts(launcher);
        for (String shown : new String[] {"Комнаты: 3 · игроков: 1", "ОФИЦИАЛЬНЫЙ", "Gold Rush · игроков 1/20 · ботов 1",
                "Siwa Oasis · игроков 0/12 · ботов 4 · ур. 3", "Осталось 2 ч 59 мин", "МОЯ", "Моя комната"}) {
            // Each string must be a whole line of the shown texts, hence the trailing newline in
            // the match.
            assertTrue(shown + " in\n" + texts, texts.contains(shown + "\n"));
        }
        // A room with a password has an ImageView as its card's first child, and the user's own
        // room, which has no password, does not.
        assertTrue(((ViewGroup) Ui.find(launcher, "Комната Ивана").getParent()).getChildAt(0) instanceof ImageView);
        assertFalse(((ViewGroup) Ui.find(launcher, "Моя").getParent()).getChildAt(0) instanceof ImageView);

        room("third-device", "Новая", "");
        // A room added after opening shows only after a refresh, here by the button.
        launcher.findViewById(R.id.garagum_rooms_refresh).performClick();
        Ui.await(() -> Ui.shown(launcher, "Новая"));
        room("fourth-device", "Ещё одна", "");
        View scroll = launcher.findViewById(R.id.garagum_rooms_scroll);
        View.OnTouchListener pull = shadowOf(scroll).getOnTouchListener();
        // A downward pull of 600 px on the room list, from down to up, refreshes it as well.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            pull.onTouch(scroll, MotionEvent.obtain(0, 0, touch[0], 10, touch[1], 0));
        }
        Ui.await(() -> Ui.shown(launcher, "Ещё одна"));
    }

    @Test
    public void withTheServiceDownTheOfficialServerStandsAlone() throws Exception {
        open();
        services.stop();
        // The official server is rebuilt alone on the services' usual port, with no rooms service
        // behind it.
        alone = new GameServer(GameServices.SERVER_PORT);
        alone.reset("Garagum", "radar", 16, 2);
        alone.join("Wolf", 3, 40);
        alone.join("[BOT]Ace", 0, 0);
        launcher.findViewById(R.id.garagum_rooms_refresh).performClick();
        Ui.await(() -> Ui.shown(launcher, launcher.getString(R.string.garagum_rooms_service_down)));
        assertTrue(Ui.texts(launcher), Ui.shown(launcher, "Würzburg Radar · игроков 1/14 · ботов 1"));
        // Creating rooms is disabled while the service is down, but the official server can still
        // be joined.
        assertFalse(launcher.findViewById(R.id.garagum_create).isEnabled());
        Ui.tapCard(launcher, OFFICIAL);
        String args = args(game());
        // The official server is reached on port 7023 with no rating ticket.
        assertTrue(args, args.endsWith(CONNECT + "7023") && !args.contains("gg_ticket"));
    }

    @Test
    public void joinStartsTheGameOrAsksThePassword() throws Exception {
        JSONObject gone = room("leaving-device", "Уходящая", "");
        JSONObject free = room("another-device", "Комната Ивана", "");
        room("locking-device", "Закрытая", "tiger1");
        open();
        // The room is deleted after the list was loaded, so tapping its card finds it gone and
        // removes it from the list.
        RoomsApi.delete("/rooms/" + gone.getString("id"), gone.getString("ownerKey"));
        Ui.tapCard(launcher, "Уходящая");
        Ui.await(() -> Ui.shown(launcher, "Комнаты нет") && !Ui.shown(launcher, "Уходящая"));

        Ui.tapCard(launcher, "Комната Ивана");
        String args = args(game());
        // The Cyrillic nick goes into the game as the name "Tester", the ticket is passed with
        // +setu, and an open room gets no password argument.
        assertTrue(args, args.startsWith("+set fs_homepath ") && args.contains(" +set name Tester ")
                && args.contains(" +setu gg_ticket " + RatingApi.ticket(app, "Тестер") + " ")
                && args.endsWith(CONNECT + free.getInt("port")) && !args.contains("password"));
        // Resuming the launcher between joins lets each tap start a new game.
        controller.pause().resume();
        Ui.tapCard(launcher, OFFICIAL);
        args = args(game());
        assertTrue(args, args.endsWith(CONNECT + "7023") && !args.contains("gg_ticket"));
        controller.pause().resume();

        Ui.tapCard(launcher, "Закрытая");
        TextView ok = launcher.findViewById(R.id.garagum_dialog_ok);
        EditText field = launcher.findViewById(R.id.garagum_dialog_field);
        // An empty password is refused locally with a prompt and never reaches the server.
        ok.performClick();
        assertTrue(Ui.shown(launcher, "Введите пароль"));
        // The empty one was not sent: the server locks after three wrong ones.
        for (String error : new String[] {"Неверный пароль", "Неверный пароль", "Слишком много попыток. Подождите немного."}) {
            field.setText("wrong1");
            ok.performClick();
            // Waits until the button no longer shows the joining text, which is when the server
            // has answered.
            Ui.await(() -> !ok.getText().toString().equals("Входим…"));
            assertTrue(Ui.texts(launcher), Ui.shown(launcher, error) && Ui.shown(launcher, "Пароль комнаты"));
        }
        // After the third wrong password, the button counts down 30 s and stays disabled.
        assertEquals("Ждите 30 с", ok.getText().toString());
        assertFalse(ok.isEnabled());
        Ui.idleFor(1_000);
        assertEquals("Ждите 29 с", ok.getText().toString());
        // Another 29.5 s brings the total past 30 s, so the button is back to "Войти" and enabled.
        Ui.idleFor(29_500);
        assertEquals("Войти", ok.getText().toString());
        assertTrue(ok.isEnabled());
    }

    @Test
    public void workshopCreatesTheRoomAndRemembersItsSettings() throws Exception {
        open();
        Ui.tap(launcher, "Создать комнату");
        EditText name = launcher.findViewById(R.id.garagum_form_name);
        EditText password = launcher.findViewById(R.id.garagum_form_password);
        // The room name defaults to "Комната " followed by the nick.
        assertEquals("Комната Тестер", name.getText().toString());
        name.setText(" ");
        Ui.tap(launcher, "Создать");
        assertTrue(Ui.shown(launcher, "Введите название комнаты"));
        name.setText("Комната Тестер");
        password.setText("ab1");
        Ui.tap(launcher, "Создать");
        // A three-character password is too short under the 4–16 rule.
        assertTrue(Ui.shown(launcher, "Пароль — от 4 до 16 латинских букв и цифр"));
        password.setText("ab12");
        ((SeekBar) launcher.findViewById(R.id.garagum_form_players)).setProgress(8);
        ((SeekBar) launcher.findViewById(R.id.garagum_form_bots)).setProgress(3);
        ((SeekBar) launcher.findViewById(R.id.garagum_form_level)).setProgress(9);
        Ui.tapCard(launcher, "Würzburg Radar");
        Ui.tap(launcher, "3 ч");
        Ui.tap(launcher, "Создать");
        Intent game = game();
        // The launcher stores the owner key by room id and also passes it to the game as an extra.
        String key = RoomsApi.ownerKey(app, game.getStringExtra(GaragumLauncher.EXTRA_ROOM_ID));
        assertNotNull(key);
        assertEquals(key, game.getStringExtra(GaragumLauncher.EXTRA_OWNER_KEY));
        assertTrue(args(game), args(game).contains(" +set password ab12" + CONNECT));
        Ui.await(() -> Ui.shown(launcher, "Würzburg Radar · игроков 0/8 · ботов 3 · ур. 9"));
        JSONObject saved = new JSONObject(app.getSharedPreferences("garagum_launcher", 0).getString("workshop", "{}"));
        // Only map, players, bots, level and hours are remembered for the next room; the name and
        // password are left out.
        assertEquals("{\"map\":\"radar\",\"maxPlayers\":8,\"bots\":3,\"botLevel\":9,\"hours\":3}", saved.toString());

        controller.pause().resume();
        // The user's own room reuses the stored owner key and password when joined again.
        Ui.tap(launcher, "Моя комната");
        game = game();
        assertEquals(key, game.getStringExtra(GaragumLauncher.EXTRA_OWNER_KEY));
        assertTrue(args(game), args(game).contains(" +set password ab12 "));
    }

    @Test
    public void paidRoomsAreBoughtInTheWorkshop() throws Exception {
        open();
        Ui.tap(launcher, "Создать комнату");
        // Lets the workshop's first loads finish, so the switch to selling below takes effect
        // before the next tap.
        settle();
        services.rooms.sell(true);
        Ui.tap(launcher, "Создать");
        // With rooms on sale, the create button becomes a purchase priced by the chosen pack.
        Ui.await(() -> Ui.shown(launcher, "Купить за 30 GGC"));
        assertTrue(Ui.shown(launcher, "Комнаты стали платными — выберите время и купите"));
        assertTrue(Ui.shown(launcher, "6 ч") && Ui.shown(launcher, "12 ч") && Ui.shown(launcher, "24 ч"));
        // The paid packs are 6, 12 and 24 hours; one hour is not offered.
        assertFalse(Ui.shown(launcher, "1 ч"));
        Ui.tap(launcher, "12 ч");
        // Without a rating ticket, buying asks the user to sign in.
        RatingApi.forget(app);
        Ui.tap(launcher, "Купить за 50 GGC");
        assertTrue(Ui.shown(launcher, "Войдите, чтобы покупать"));
        RatingApi.requestTicket(app, "Тестер", "1042");
        Ui.tap(launcher, "Купить за 50 GGC");
        // A ticket alone is not enough: the rating service does not take the payment yet, so it
        // fails.
        Ui.await(() -> Ui.shown(launcher, "Оплата не прошла"));
        services.rooms.withdraw("room-12h");
        // With the 12 h pack withdrawn, this tap fails and the packs are reloaded.
        Ui.tap(launcher, "Купить за 50 GGC");
        // The packs are loaded again: 12 h is gone, and the hours fall back to the first pack.
        Ui.await(() -> !Ui.shown(launcher, "12 ч") && Ui.shown(launcher, "Купить за 30 GGC"));

        services.rating.paid(true);
        Ui.tap(launcher, "Купить за 30 GGC");
        Intent game = game();
        // A successful payment shows a toast with the amount and starts the game with the stored
        // owner key.
        assertEquals("Оплачено 30 GGC", ShadowToast.getTextOfLatestToast());
        assertNotNull(game.getStringExtra(GaragumLauncher.EXTRA_OWNER_KEY));
        assertEquals(RoomsApi.ownerKey(app, game.getStringExtra(GaragumLauncher.EXTRA_ROOM_ID)),
                game.getStringExtra(GaragumLauncher.EXTRA_OWNER_KEY));
    }
}
