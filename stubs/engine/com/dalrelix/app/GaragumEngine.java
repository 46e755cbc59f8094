package com.dalrelix.app;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine (the native library behind ETLActivity and SDL), which can't run
 * here: a Robolectric shadow of ETLActivity's natives and, in {@link Sdl}, of SDL's. It takes the
 * arguments SDL starts it with, answers garagumState with the snapshot a run or a test sets (the
 * pipe-separated line GaragumGameMenu.State.parse reads), records every command and key it is sent,
 * and quits on "disconnect" and "quit", which ends the activity as the engine's exit does.
 */
@Implements(ETLActivity.class)
public class GaragumEngine extends ShadowActivity {
    /** The engine's command line, as SDL handed it over. */
    static String[] arguments;
    /** Commands in the order sent. */
    static final List<String> commands = new ArrayList<>();
    /** Keys in the order sent: "down 33", "up 33". */
    static final List<String> keys = new ArrayList<>();
    private static String state;

    /** Sets the snapshot garagumState answers; null reads as unavailable. */
    static void setState(String snapshot) {
        state = snapshot;
    }

    @Implementation
    protected static void garagumCommand(String command) {
        commands.add(command);
        if ("disconnect".equals(command) || "quit".equals(command)) SDLActivity.handleNativeExit();
    }

    @Implementation
    protected static String garagumState() {
        return state;
    }

    /** A fresh engine: no arguments, commands, keys or snapshot. */
    static void reset() {
        arguments = null;
        commands.clear();
        keys.clear();
        state = null;
    }

    /** SDL's native side: starts the engine and hands it keys. */
    @Implements(SDLActivity.class)
    public static class Sdl extends ShadowActivity {
        @Implementation
        protected static int nativeRunMain(String library, String function, Object args) {
            arguments = (String[]) args;
            return 0;
        }

        @Implementation
        protected static void onNativeKeyDown(int keycode) {
            keys.add("down " + keycode);
        }

        @Implementation
        protected static void onNativeKeyUp(int keycode) {
            keys.add("up " + keycode);
        }
    }
}
