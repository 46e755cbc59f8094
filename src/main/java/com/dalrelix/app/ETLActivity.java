package com.dalrelix.app;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.libsdl.app.SDLActivity;

import java.util.LinkedHashMap;
import java.util.Map;

/** The game screen: SDL runs the ET engine, and on SDL's overlay go the hand, voice and pause
    buttons, the game menu, the voice menu and the controls editor. While resumed it reads the
    engine's state every {@value #POLL_MS} ms. */
public class ETLActivity extends SDLActivity {
    private static final long POLL_MS = 100;
    private static final int CONTROL_DP = 56;
    private static final int MARGIN_DP = 12;

    /** Runs a console command in the engine. */
    static native void garagumCommand(String command);

    /** The engine's state snapshot, read by GaragumGameMenu.State.parse. */
    static native String garagumState();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;

    ImageButton handButton;
    ImageButton voiceButton;
    ImageButton pauseButton;
    private GaragumHand hand;
    private GaragumGameMenu menu;
    private GaragumVoiceMenu voice;
    private GaragumControlsEditor editor;
    private GaragumLoginCheck loginCheck;
    /** The last valid state; a hand press acts on it. */
    private GaragumGameMenu.State state = new GaragumGameMenu.State();

    /**
     * The ic_wpn_* picture of an engine weapon number, 0 where there is none. The numbers are the
     * engine's: those of GaragumHand and of GaragumGameMenu's weapon tables, and the rest of the
     * same list (silenced, akimbo, scoped and set-up forms share the base weapon's picture).
     */
    static int garagumWeaponIcon(int weapon) {
        switch (weapon) {
            case 1: case 48: return R.drawable.ic_wpn_knife;    // knife, ka-bar
            case 2: case 14: case 36: case 46: return R.drawable.ic_wpn_luger;
            case 7: case 35: case 39: case 45: return R.drawable.ic_wpn_colt;
            case 3: return R.drawable.ic_wpn_mp40;
            case 8: return R.drawable.ic_wpn_thompson;
            case 10: case 54: return R.drawable.ic_wpn_sten;    // Sten, MP 34
            case 4: case 9: return R.drawable.ic_wpn_grenade;
            case 5: return R.drawable.ic_wpn_panzerfaust;
            case 53: return R.drawable.ic_wpn_bazooka;
            case 6: return R.drawable.ic_wpn_flamethrower;
            case 15: return R.drawable.ic_wpn_dynamite;
            case 22: case 29: return R.drawable.ic_wpn_smoke;   // airstrike marker, smoke bomb
            case 23: case 31: case 41: return R.drawable.ic_wpn_k43;    // Kar98k, K43
            case 24: case 25: case 40: return R.drawable.ic_wpn_garand; // M1 Carbine, Garand
            case 26: return R.drawable.ic_wpn_landmine;
            case 27: case 28: return R.drawable.ic_wpn_satchel;
            case 30: case 47: return R.drawable.ic_wpn_mg42;
            case 49: case 50: return R.drawable.ic_wpn_bar;     // Browning
            case 32: case 42: return R.drawable.ic_wpn_fg42;
            case 34: case 43: case 51: case 52: return R.drawable.ic_wpn_mortar;
            case 37: case 38: return R.drawable.ic_wpn_riflegrenade;
            default: return 0;                                  // syringe, pliers, binoculars…
        }
    }

    /** The on-screen slot of an engine weapon; "toolBtn" for the class tools, null for none. */
    static String garagumSlotForWeapon(int weapon) {
        switch (weapon) {
            case 1: case 48:
                return "knifeBtn";
            case 2: case 7: case 14: case 35: case 36: case 39: case 45: case 46:
                return "pistolBtn";
            case 4: case 9:
                return "grenadeBtn";
            case 3: case 5: case 6: case 8: case 10: case 23: case 24: case 25: case 30: case 31:
            case 32: case 34: case 37: case 38: case 40: case 41: case 42: case 43: case 47:
            case 49: case 50: case 51: case 52: case 53: case 54:
                return "primaryBtn";
            // Syringe, ammo, dynamite, medkit, pliers, airstrike, landmine, satchel and its
            // detonator, smoke bomb, adrenaline.
            case 11: case 12: case 15: case 19: case 21: case 22: case 26: case 27: case 28:
            case 29: case 44:
                return "toolBtn";
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The hand reads the activate key from its first press on.
        KeyBindingsManager.init(this);
        super.onCreate(savedInstanceState);

        handButton = addControl("handBtn", R.drawable.garagum_ctl_hand, R.string.garagum_ctl_hand,
                MARGIN_DP, RelativeLayout.CENTER_VERTICAL);
        voiceButton = addControl("voiceBtn", R.drawable.garagum_ctl_voice, R.string.garagum_ctl_voice,
                2 * MARGIN_DP + CONTROL_DP, RelativeLayout.ALIGN_PARENT_TOP);
        pauseButton = addControl("pauseBtn", R.drawable.garagum_ctl_pause, R.string.garagum_ctl_pause,
                MARGIN_DP, RelativeLayout.ALIGN_PARENT_TOP);

        hand = new GaragumHand(handButton, R.drawable.garagum_ctl_hand);
        handButton.setOnTouchListener(editable(TouchHold.bind(new TouchHold.Listener() {
            @Override
            public void onPress() { hand.press(state); }

            @Override
            public void onRelease() { hand.release(); }
        })));
        voiceButton.setOnClickListener(v -> voice.toggle(v));
        voiceButton.setOnTouchListener(editable(null));
        pauseButton.setOnClickListener(v -> menu.showPauseIfPlaying());
        pauseButton.setOnTouchListener(editable(null));

        menu = new GaragumGameMenu(this);
        menu.attach(mLayout);
        voice = new GaragumVoiceMenu(this);
        voice.attach(mLayout);

        Map<String, View> controls = new LinkedHashMap<>();
        controls.put("handBtn", handButton);
        controls.put("voiceBtn", voiceButton);
        controls.put("pauseBtn", pauseButton);
        editor = new GaragumControlsEditor(this, mLayout, controls);

        loginCheck = new GaragumLoginCheck(this,
                getIntent().getStringExtra(GaragumLauncher.EXTRA_CHAT_NICK));
    }

    /** The launcher's arguments for the engine. */
    @Override
    protected String[] getArguments() {
        String[] args = getIntent().getStringArrayExtra(GaragumLauncher.EXTRA_GAME_ARGS);
        return args != null ? args : super.getArguments();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loginCheck.start();
        handler.post(poll);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(poll);
        loginCheck.stop();
        releaseControls();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A refused login check makes the launcher show the gate with its relogin note.
        if (isFinishing() && loginCheck.failed()) new GameData(this).markRelogin();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (menu.onBack()) return;
        if (voice.isOpen()) {
            voice.close();
            return;
        }
        menu.showPauseIfPlaying();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key the controls editor waits for is its, not the game's.
        return editor.onKey(event) || super.dispatchKeyEvent(event);
    }

    /** Lets go of every held control before a menu covers the game. */
    void releaseControls() {
        hand.cancel();
        editor.cancelDrag();
    }

    /** The pause menu's controls item: edit the places of the controls and the activate key. */
    void openControlsEditor() {
        editor.open();
    }

    private void poll() {
        GaragumGameMenu.State next = menu.poll();
        if (next.valid) {
            state = next;
            hand.update(next, next.inGame && !menu.isShowing());
        }
        handler.postDelayed(poll, POLL_MS);
    }

    /** A round button at the right edge, or where the controls editor last put it. */
    private ImageButton addControl(String name, int icon, int description, int rightDp, int rule) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setContentDescription(getString(description));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0x80181512);
        round.setStroke(dp(1), 0x40FFFFFF);
        button.setBackground(round);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(dp(CONTROL_DP), dp(CONTROL_DP));
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(rule);
        p.rightMargin = dp(rightDp);
        p.topMargin = dp(MARGIN_DP);
        button.setLayoutParams(p);
        GaragumControlsEditor.restore(this, name, button);
        mLayout.addView(button);
        return button;
    }

    /** While the controls editor is open a touch drags the control; otherwise it does its job. */
    private View.OnTouchListener editable(View.OnTouchListener normal) {
        return (v, e) -> editor.isOpen() ? editor.drag(v, e) : normal != null && normal.onTouch(v, e);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
