package com.dalrelix.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Keys bound to the on-screen controls in the controls editor, kept in SharedPreferences.
    ETLActivity hands it a context before the controls are used. */
final class KeyBindingsManager {
    private static final String PREFS = "garagum_keys";

    private static SharedPreferences prefs;

    private KeyBindingsManager() {
    }

    static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The key code bound to a control, -1 when none is. */
    static int getKeyBinding(String control) {
        return prefs == null ? -1 : prefs.getInt(control, -1);
    }

    /** -1 unbinds the control. */
    static void setKeyBinding(String control, int keyCode) {
        prefs.edit().putInt(control, keyCode).apply();
    }
}
