/*
 * Lets tests act on a screen as a person would. find walks the decor view tree depth-first to the
 * first shown TextView whose whole text matches. texts dumps every shown non-empty text for
 * assertions and failure messages. tap and tapCard click what find locates, and idle, idleFor and
 * await drive Robolectric's paused main looper.
 */
package com.dalrelix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What a person sees on a screen and taps, for the tests. */
final class Ui {
    private Ui() {}

    /** The shown TextView with exactly this text, or null. */
    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * isShown also requires every ancestor to be visible, so nothing below a hidden view can
     * match. The search is pre-order, so the first match in tree order wins.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static boolean shown(Activity activity, String text) {
        return find(activity, text) != null;
    }

    /** Every shown text, a line each. */
    static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        // Hidden subtrees are cut off at once, since no descendant of a hidden view can be shown.
        if (!v.isShown()) return;
        // Empty texts are skipped so blank views add no empty lines; each text gets its own line,
        // which the kick count in RoomPanelTest depends on.
        if (v instanceof TextView && ((TextView) v).length() > 0) out.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static void tap(Activity activity, String text) {
        TextView view = find(activity, text);
        // On failure, the message lists the whole screen so the missing text can be compared with
        // what was there.
        assertNotNull("no \"" + text + "\" on screen:\n" + texts(activity), view);
        view.performClick();
        idle();
    }

    static void tap(Activity activity, int text) {
        tap(activity, activity.getString(text));
    }

    /** Taps the view that takes the clicks around this text: the card around a room's name. */
    static void tapCard(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("no \"" + text + "\" on screen:\n" + texts(activity), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    static void idle() {
        // Runs only the tasks that are due now; idleFor moves the looper clock forward, which is
        // how delayed tasks such as the 3 s disarm become due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while background threads work (10 s at most). */
    static void await(BooleanSupplier condition) {
        // The deadline uses the wall clock, not looper time, because the background threads being
        // waited on run in real time. Between polls the thread sleeps 20 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
