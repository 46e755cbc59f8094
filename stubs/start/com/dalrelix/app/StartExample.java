/*
 * The start example (the README's start command), no test: surefire's default includes do not
 * match its name. It does the host's part under Robolectric: starts the game's services and
 * GaragumChat stand-ins (signed in), runs GaragumLauncher until the rooms show, saves what the
 * screen shows to target/start-launcher.png and prints its texts; then it taps the official room
 * and does the same for ETLActivity, started with the launcher's intent (target/start-game.png).
 *   mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dalrelix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrelix.services.GameServices;
import com.garagumgames.garagummobile.GaragumChatApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
public class StartExample {

    @Test
    public void start() throws Exception {
        GameServices services = GameServices.start();
        try {
            services.rating.account(1042, "Тестер");
            services.official.join("Wolf", 14, 48);
            services.official.join("[BOT]Sarge", 6, 0);
            // A room another player made.
            RoomsApi.post("/rooms", new JSONObject().put("name", "Комната Ивана").put("map", "oasis")
                    .put("maxPlayers", 12).put("bots", 4).put("botLevel", 3).put("password", "")
                    .put("hours", 3), "another-device", null);
            GaragumChatApp.signIn("1042", "Тестер");

            GaragumLauncher launcher = Robolectric.buildActivity(GaragumLauncher.class).setup().get();
            String official = launcher.getString(R.string.garagum_official_name);
            View card = runUntil(() -> {
                TextView name = find(launcher.getWindow().getDecorView(), official);
                return name != null && new GameData(launcher).hasGameData()
                        && !launcher.findViewById(R.id.garagum_download_text).isShown() ? name : null;
            });
            // On the first start the guide covers the launcher: the player closes it.
            launcher.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            show(launcher, "start-launcher");

            while (!card.hasOnClickListeners()) card = (View) card.getParent();
            card.performClick();
            Intent game = runUntil(() -> shadowOf(launcher).getNextStartedActivity());
            Activity etl = Robolectric.buildActivity(ETLActivity.class, game).setup().get();
            runUntil(() -> null, 2_000);
            show(etl, "start-game");
        } finally {
            services.stop();
        }
    }

    /** Runs the main looper and lets the background threads work until there is an answer. */
    private static <T> T runUntil(Supplier<T> answer) throws InterruptedException {
        T got = runUntil(answer, 30_000);
        if (got == null) throw new AssertionError("nothing came in 30 s");
        return got;
    }

    private static <T> T runUntil(Supplier<T> answer, long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T got = answer.get();
            if (got != null) return got;
        }
        return null;
    }

    /** Writes target/<name>.png and prints the texts shown. */
    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println(activity.getClass().getSimpleName() + " (target/" + name + ".png) shows:\n  "
                + (texts.isEmpty() ? "(no text)" : String.join("\n  ", texts)));
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
