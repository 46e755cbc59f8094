/*
 * Robolectric tests follow GaragumLauncher's first start against local GameServices and the
 * GaragumChatApp test controls. One test downloads the game data, interrupts it and resumes it
 * with room taps. Another walks the sign-in gate through each GaragumChat state and a rating check
 * that loses the account. A third checks retries of an unanswered login check. Each test builds
 * the launcher with the guide marked seen, pauses and resumes it to make it check again, and waits
 * on shown text through Ui.
 */
package com.dalrelix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrelix.services.GameServices;
import com.garagumgames.garagummobile.GaragumChatApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The launcher's first start (issue 6): the game data, and the sign-in gate over GaragumChat and the rating. */
@RunWith(RobolectricTestRunner.class)
public class LauncherGateTest {
    /**
     * Store page the install and update buttons must open, built from GaragumChatApp.PACKAGE.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=" + GaragumChatApp.PACKAGE;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in a test that never starts the services, so stop() only stops services that were
     * started.
     */
    private GameServices services;

    @Before
    public void guideSeen() {
        // Runs before each test so the first-start guide does not cover the launcher.
        app.getSharedPreferences("garagum_launcher", 0).edit().putBoolean("guide_seen", true).commit();
    }

    @After
    public void stop() {
        if (services != null) services.stop();
    }

    @Test
    public void firstStartSyncsAndDownloadsTheGameData() throws Exception {
        services = GameServices.start();
        // The same id and nick are given to the rating service and to GaragumChat, so the sign-in
        // check succeeds.
        services.rating.account(1042, "Тестер");
        GaragumChatApp.signIn("1042", "Тестер");
        File root = new File(app.getExternalFilesDir(null), "dalrelix");
        // A leftover pak in a legacy folder, which the first start must remove.
        File stale = new File(root, "legacy/legacy_old.pk3");
        assertTrue(stale.getParentFile().mkdirs());
        Files.write(stale.toPath(), new byte[] {1});
        int size = services.data.file("pak0.pk3").length;
        // The service serves pak0.pk3 only up to a third of its length, so the first download ends
        // short.
        services.data.cutAfter(size / 3);

        GaragumLauncher launcher = Robolectric.buildActivity(GaragumLauncher.class).setup().get();
        TextView message = launcher.findViewById(R.id.garagum_message);
        Ui.await(message::isShown);
        // The message reports the bytes received, e.g. for a 900-byte pak, "300 of 900".
        assertEquals(failed(launcher, size / 3, size), message.getText().toString());
        ProgressBar progress = launcher.findViewById(R.id.garagum_download_progress);
        assertTrue(progress.getProgress() > 0);
        // After the failure, the download text falls back to 0 and 0.
        assertEquals(launcher.getString(R.string.garagum_download_title, 0, 0),
                ((TextView) launcher.findViewById(R.id.garagum_download_text)).getText().toString());
        assertFalse(stale.exists());
        // The stale file is gone while the home/legacy directory is kept.
        assertTrue(new File(root, "home/legacy").isDirectory());

        // A tap on a room starts it again, from the partial file.
        Ui.await(() -> Ui.shown(launcher, "Тестер") && Ui.shown(launcher, "Официальный сервер"));
        Ui.tapCard(launcher, "Официальный сервер");
        Ui.await(message::isShown);
        // The retry resumes from the partial file and is cut again, so it reaches twice the cut:
        // 600 of 900 in the example above.
        assertEquals(failed(launcher, 2 * (size / 3), size), message.getText().toString());
        // A negative cut lets the whole file through, so the next tap finishes.
        services.data.cutAfter(-1);
        Ui.tapCard(launcher, "Официальный сервер");
        Ui.await(() -> new GameData(app).hasGameData() && !progress.isShown());
        for (String name : GaragumConfig.DATA_FILES) {
            // Each data file on disk must match the service's bytes exactly; the file name labels
            // any mismatch.
            assertArrayEquals(name, services.data.file(name), Files.readAllBytes(new File(root, "etmain/" + name).toPath()));
        }
        assertFalse(message.isShown());
    }

    /**
     * The expected failure text, built the same way as the launcher's: the tap-to-retry string
     * around the incomplete-file detail.
     */
    private static String failed(Context context, int got, int size) {
        return context.getString(R.string.garagum_download_failed_tap,
                "incomplete pak0.pk3: " + got + " of " + size + " bytes");
    }

    @Test
    public void gateFollowsGaragumChatAndTheRating() throws Exception {
        services = GameServices.start();
        // The controller is kept so pause().resume() can make the launcher check GaragumChat again
        // after each change.
        ActivityController<GaragumLauncher> controller = Robolectric.buildActivity(GaragumLauncher.class).setup();
        GaragumLauncher launcher = controller.get();
        // With GaragumChat not installed, the gate shows this status and nick, and its button
        // opens the store page.
        gate(launcher, "Для игры нужен GaragumChat", "GaragumChat не установлен");
        assertStore(opened(launcher, "Установить GaragumChat"));

        // An installed app reporting "new_status" is treated as outdated.
        GaragumChatApp.install("new_status", null, null);
        controller.pause().resume();
        gate(launcher, "Обновите GaragumChat", "GaragumChat устарел");
        assertStore(opened(launcher, "Обновить GaragumChat"));

        GaragumChatApp.user("not_logged_in", null, null);
        controller.pause().resume();
        gate(launcher, "Войдите в GaragumChat", "Вход не выполнен");
        // Once GaragumChat is installed, the open button starts it by package instead of going to
        // the store.
        assertEquals(GaragumChatApp.PACKAGE, opened(launcher, "Открыть GaragumChat").getComponent().getPackageName());

        GaragumChatApp.user("open_app", null, null);
        controller.pause().resume();
        gate(launcher, "Откройте GaragumChat хотя бы раз", "Откройте GaragumChat");

        services.rating.account(1042, "Тестер");
        // A logged-in user the rating service knows passes the gate: the nick is shown, there is
        // no exit button, and a ticket is stored.
        GaragumChatApp.user("logged_in", "1042", "Тестер");
        controller.pause().resume();
        Ui.await(() -> Ui.shown(launcher, "Тестер"));
        assertTrue(Ui.shown(launcher, "Вы играете как") && !Ui.shown(launcher, "Выйти"));
        assertTrue(RatingApi.currentTicket(app) != null);

        // The rating no longer knows the account: the ticket is forgotten.
        services.reset();
        // The gate shows that the sign-in is not confirmed, the ticket is dropped, and exit
        // finishes the launcher.
        controller.pause().resume();
        gate(launcher, "Вход не подтверждён", "Вход не выполнен");
        assertNull(RatingApi.currentTicket(app));
        assertEquals(GaragumChatApp.PACKAGE, opened(launcher, "Открыть GaragumChat").getComponent().getPackageName());
        Ui.tap(launcher, "Выйти");
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void unansweredCheckIsRetriedWithDoublingWaits() throws Exception {
        // No services run in this test, so every login check goes unanswered until they are
        // started below.
        GaragumChatApp.signIn("1042", "Тестер");
        GaragumLauncher launcher = Robolectric.buildActivity(GaragumLauncher.class).setup().get();
        Ui.await(() -> Ui.shown(launcher, "Сервис входа не отвечает"));
        // A one-element array, so the lambda in the loop reads the count as it changes.
        int[] checks = {1};
        // The waits double from 10 s and stop growing at 120 s.
        for (long wait : new long[] {10_000, 20_000, 40_000, 80_000, 120_000, 120_000}) {
            // Each wait counts from the answer before, which comes back at the time of its check.
            Ui.idleFor(wait - 100);
            assertEquals(wait + " ms", checks[0], unanswered());
            Ui.idleFor(100);
            checks[0]++;
            Ui.await(() -> unanswered() == checks[0] && Ui.shown(launcher, "Повторить"));
        }
        // With the services started and the account known, a manual retry passes the gate.
        services = GameServices.start();
        services.rating.account(1042, "Тестер");
        Ui.tap(launcher, "Повторить");
        Ui.await(() -> Ui.shown(launcher, "Тестер"));
    }

    /** The checks that got no answer, as the launcher logs them. */
    private static long unanswered() {
        // Counts only log lines with the "Garagum" tag and exactly this message.
        return ShadowLog.getLogsForTag("Garagum").stream().filter(log -> log.msg.equals("garagum login: no answer")).count();
    }

    private static void gate(GaragumLauncher launcher, String status, String nick) {
        Ui.await(() -> Ui.shown(launcher, status));
        // On failure, the message lists all shown texts.
        assertTrue(Ui.texts(launcher), Ui.shown(launcher, nick));
    }

    private static Intent opened(GaragumLauncher launcher, String button) {
        Ui.tap(launcher, button);
        // Taking the next started activity also removes it, so each button's intent is read only
        // once.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static void assertStore(Intent intent) {
        assertEquals(STORE, intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }
}
