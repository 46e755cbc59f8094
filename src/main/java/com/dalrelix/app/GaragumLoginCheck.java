package com.dalrelix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** While in the game: every 10 minutes asks GaragumChat and the rating check whether
    the login still stands; after a failure it asks again in 30 seconds. A failure
    stays on until the next answer says otherwise. */
final class GaragumLoginCheck {
    private static final String TAG = "Garagum";
    private static final long INTERVAL_MS = 10 * 60 * 1000;
    private static final long RETRY_MS = 30 * 1000;

    private final Context app;
    private final String nick;
    /**
     * Results come back through the main looper, so asking, failed and the rescheduling change
     * there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::check;
    private boolean stopped, asking, failed;

    GaragumLoginCheck(Context app, String nick) {
        this.app = app.getApplicationContext();
        this.nick = nick;
    }

    void start() {
        stopped = false;
        handler.removeCallbacks(check);
        // The first check comes only after a full interval. Calling start again restarts that
        // wait.
        handler.postDelayed(check, INTERVAL_MS);
    }

    void stop() {
        stopped = true;
        handler.removeCallbacks(check);
    }

    boolean failed() { return failed; }

    private void check() {
        // While a request is out, further triggers are dropped, so at most one worker runs.
        if (asking || stopped) return;
        asking = true;
        new Thread(() -> {
            GaragumChat c = GaragumChat.read(app);
            // Anything but SIGNED_IN with an exactly equal nick counts as refused (1), and the
            // rating check is not asked.
            int v = c.state == GaragumChat.SIGNED_IN && nick != null && nick.equals(c.name)
                    ? RatingApi.verify(app, c.name, c.userId) : 1;
            Log.i(TAG, "login check in the game: " + (v == 0 ? "ok"
                    : v == 1 ? "refused" : "no answer"));
            handler.post(() -> {
                asking = false;
                // After stop, a late answer is dropped. failed keeps its old value and nothing is
                // rescheduled.
                if (stopped) return;
                failed = v != 0;
                // A start during the request has posted its own check: it is replaced, not doubled.
                handler.removeCallbacks(check);
                handler.postDelayed(check, failed ? RETRY_MS : INTERVAL_MS);
            });
        }, "garagum-login").start();
    }
}
