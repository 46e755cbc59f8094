package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry serves. It keeps
 * only the members this project uses, in SDL's shape: an Activity whose content is a RelativeLayout
 * overlay (mLayout, where the game's controls go), the engine's arguments, the static key entry
 * points and the activity's end when the engine quits. On a device SDL's own files take its place.
 */
public class SDLActivity extends Activity {
    /** The running activity; the engine's exit ends it. */
    protected static SDLActivity mSingleton;
    /** The overlay over the game's surface. */
    protected static RelativeLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        // SDL runs the engine's main with these arguments; the engine calls handleNativeExit
        // when it quits.
        nativeRunMain("main", "SDL_main", getArguments());
    }

    /** Command line handed to the engine's main; SDL's default is none. */
    protected String[] getArguments() {
        return new String[0];
    }

    /** The engine has quit: the activity ends with it. */
    public static void handleNativeExit() {
        if (mSingleton != null) mSingleton.finish();
    }

    public static native int nativeRunMain(String library, String function, Object arguments);

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);
}
