/*
 * Robolectric tests drive the game screen through ETLActivity, started with the launcher's intent
 * extras, and they check what it sends to GaragumEngine. Each test first gives the engine a
 * pipe-separated state built by snap, then starts the activity. It then taps views found by text
 * or id, moves the main looper's clock with tick, and compares the engine's recorded commands, key
 * events and launch arguments. The engine's state and logs are static and shared, so freshEngine
 * resets them before every test. The exact-list assertions rely on that reset.
 */
package com.dalrelix.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The game screen's jobs (issue 3), each run from ETLActivity started with the launcher's
    intent on the SDL and engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GameScreenTest {
    /**
     * Command-line arguments passed through the intent; the first test expects the engine to
     * receive exactly this array.
     */
    private static final String[] ARGS = {"+set", "name", "Boris", "+connect", GaragumConfig.serverAddress()};
    /**
     * A live alias of the engine's static command log, so it shows commands sent by the current
     * activity; last() reads its final entry.
     */
    private static final List<String> sent = GaragumEngine.commands;
    private ETLActivity game;

    @Before
    public void freshEngine() {
        // Runs before each test, so every test starts from the engine's reset state; assertions
        // such as the one expecting exactly four commands depend on that.
        GaragumEngine.reset();
    }

    /** In the game on oasis, an Allied medic holding a Thompson; each "i=v" sets field i. */
    private static String snap(String... set) {
        // Splitting with limit -1 keeps the empty field 18 and the trailing empty field 25, giving
        // 26 fields (indices 0–25); with the default limit the trailing one would be dropped and
        // "25=..." would throw.
        String[] f = "1|1|0|2|1|8|-1|0|3|3|0|0|0|0|oasis|8|0|0||0|0|0|0|0|0|".split("\\|", -1);
        // Only the first '=' separates index from value, so a value may itself contain '=';
        // "18=Карта radar?" replaces field 18 with "Карта radar?".
        for (String s : set) f[Integer.parseInt(s.substring(0, s.indexOf('=')))] = s.substring(s.indexOf('=') + 1);
        return String.join("|", f);
    }

    private ActivityController<ETLActivity> start() {
        // The same four extras the launcher sets: game arguments, room id, room name and chat
        // nick.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ETLActivity.class)
                .putExtra(GaragumLauncher.EXTRA_GAME_ARGS, ARGS)
                .putExtra(GaragumLauncher.EXTRA_ROOM_ID, "official")
                .putExtra(GaragumLauncher.EXTRA_ROOM_NAME, "Official")
                .putExtra(GaragumLauncher.EXTRA_CHAT_NICK, "Boris");
        // setup() takes the activity through create, start, resume and visible before returning
        // it, and each call builds a new activity; the controls test relies on this to see its
        // saved layout.
        ActivityController<ETLActivity> c = Robolectric.buildActivity(ETLActivity.class, intent).setup();
        game = c.get();
        // Lets main-looper work posted during setup run, so the screen has already read the engine
        // state when the test begins.
        tick(100);
        return c;
    }

    private static void tick(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due in that
        // window, including delayed ones.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String last() {
        return sent.get(sent.size() - 1);
    }

    /** The shown TextView with exactly this text, or null. */
    private View find(String text) {
        return find(game.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        // isShown() also requires every ancestor to be visible, so text inside a hidden panel is
        // not found; the match is exact and whole-string.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) return v;
        // Depth-first, in child order, returning the first match found.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void tap(String text) {
        // A text that is not on screen gives null here, and the test then fails with an exception
        // on the next line.
        View v = find(text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private void tap(int text) {
        tap(game.getString(text));
    }

    private static void touch(View v, int action, float x, float y) {
        // Down and event times are 0 and meta state 0; coordinates are relative to the view, and
        // the event is recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private int handIcon() {
        // Robolectric records which resource a drawable was loaded from, so the hand button's
        // current icon is compared as a resource id.
        return shadowOf(game.handButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startHandsArgumentsToEngineAndShowsControls() {
        // No engine state is set, so this checks only the launch arguments and that the hand,
        // voice and pause buttons are shown.
        start();
        assertArrayEquals(ARGS, GaragumEngine.arguments);
        assertTrue(game.handButton.isShown() && game.voiceButton.isShown() && game.pauseButton.isShown());
    }

    @Test
    public void pauseMenuResumesAndLeavesByTwoTaps() {
        GaragumEngine.setState(snap());
        ActivityController<ETLActivity> c = start();
        View pause = game.findViewById(R.id.garagum_pause);
        // The pause button opens the pause panel, and resume closes it without sending anything.
        game.pauseButton.performClick();
        assertTrue(pause.isShown());
        game.findViewById(R.id.garagum_pause_resume).performClick();
        assertFalse(pause.isShown());

        game.pauseButton.performClick();
        // The first leave tap neither disconnects nor finishes; only the second sends "disconnect"
        // and finishes the activity.
        game.findViewById(R.id.garagum_pause_leave).performClick();
        assertFalse(sent.contains("disconnect") || game.isFinishing());
        game.findViewById(R.id.garagum_pause_leave).performClick();
        assertEquals("disconnect", last());
        assertTrue(game.isFinishing());
        // Destroying the activity is what triggers the relogin check below.
        c.pause().stop().destroy();
        // A game ended with the login standing leaves no relogin marker.
        assertFalse(new GameData(game).takeRelogin());
    }

    @Test
    public void controlsEditorPlacesAndActivateKeyHoldAtNextStart() {
        GaragumEngine.setState(snap());
        start();
        game.pauseButton.performClick();
        game.findViewById(R.id.garagum_pause_controls).performClick();
        View hand = game.handButton;
        float x = hand.getX(), y = hand.getY();
        // Drag from (700, 300) to (600, 350): a move of −100 in x and +50 in y, which the second
        // start must reproduce within 1 px.
        touch(hand, MotionEvent.ACTION_DOWN, 700, 300);
        touch(hand, MotionEvent.ACTION_MOVE, 600, 350);
        touch(hand, MotionEvent.ACTION_UP, 600, 350);
        // The key button's label is formatted with the "no key" text, which is how an unbound
        // button reads.
        tap(game.getString(R.string.garagum_controls_key, game.getString(R.string.garagum_controls_key_none)));
        // Pressing E while the editor waits for a key binds it to the hand button.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E));
        tap(R.string.garagum_controls_done);
        // Dragging the hand in the editor pressed nothing.
        assertTrue(sent.isEmpty() && GaragumEngine.keys.isEmpty());

        // A new ETLActivity must restore position and key from saved settings, because nothing is
        // carried over in memory.
        start();
        assertEquals(x - 100, game.handButton.getX(), 1f);
        assertEquals(y + 50, game.handButton.getY(), 1f);
        touch(game.handButton, MotionEvent.ACTION_DOWN, 0, 0);
        touch(game.handButton, MotionEvent.ACTION_UP, 0, 0);
        // In play, the hand now sends the bound key as a down/up pair to the engine's key log
        // instead of a command.
        assertEquals(List.of("down " + KeyEvent.KEYCODE_E, "up " + KeyEvent.KEYCODE_E), GaragumEngine.keys);
        assertTrue(sent.isEmpty());
    }

    @Test
    public void loadoutJoinsWatchesWarnsAndOpensFromPillAndLimbo() {
        // A spectator is asked once to pick a side, and is offered the smaller one.
        GaragumEngine.setState(snap("3=3", "8=5"));
        start();
        tap(R.string.garagum_class_medic);
        tap(R.string.garagum_deploy);
        // The join command the loadout sends for the medic on the side it offers.
        assertEquals("team b 1 8 0", last());
        // No new state arrives to show the join took, so after just over three seconds the screen
        // reports it refused.
        tick(3100);
        assertTrue(find(game.getString(R.string.garagum_join_refused)) != null);

        game.findViewById(R.id.garagum_loadout_close).performClick();
        // The status pill's join entry reopens the closed loadout.
        tap(R.string.garagum_pill_join);
        assertTrue(game.findViewById(R.id.garagum_loadout).isShown());
        game.findViewById(R.id.garagum_loadout_close).performClick();

        // With field 11 set, the loadout opens by itself on the next poll, without any tap.
        GaragumEngine.setState(snap("11=1"));
        tick(100);
        assertTrue(game.findViewById(R.id.garagum_loadout).isShown());
        tap(R.string.garagum_team_spectator);
        tap(R.string.garagum_deploy_watch);
        // Choosing spectator turns the deploy button into watch, which sends "team s" instead of a
        // join.
        assertEquals("team s", last());
    }

    @Test
    public void voteCardAnswersAndHides() {
        GaragumEngine.setState(snap("16=1", "17=25", "18=Карта radar?"));
        start();
        // The card title is the vote label with the seconds from field 17, 25 here.
        String title = game.getString(R.string.garagum_prompt_seconds, game.getString(R.string.garagum_prompt_vote), 25);
        assertTrue(find(title) != null && find("Карта radar?") != null);
        tap(R.string.garagum_vote_yes);
        assertEquals("vote yes", last());
        // Answering hides the card even though the state still carries the vote.
        assertNull(find("Карта radar?"));

        // A second vote with a different text replaces the answered one, and the card returns on
        // the next poll.
        GaragumEngine.setState(snap("16=1", "17=20", "18=Выгнать Bot?"));
        tick(100);
        tap(R.string.garagum_vote_no);
        assertEquals("vote no", last());
        assertNull(find("Выгнать Bot?"));
    }

    @Test
    public void actionRowFollowsTapsOutReadiesAndBuysRespawn() {
        // Dead in limbo, wounded, may ready up, and the shop sells a respawn for 150.
        GaragumEngine.setState(snap("13=" + (0x01 | 0x10 | 0x20 | 0x80), "21=1", "22=150"));
        start();
        // The arrow labels end in the text-style variation selector, so find must get exactly
        // these strings.
        tap("◀︎");
        tap("▶︎");
        tap(R.string.garagum_action_tapout);
        // Tap-out takes a confirmation, and only the confirm tap sends "forcetapout".
        tap(R.string.garagum_action_tapout_confirm);
        tap(R.string.garagum_action_ready);
        assertEquals(List.of("followprev", "follownext", "forcetapout", "ready"), sent);

        // The label is built with the same currency formatting the screen uses, so the test
        // matches it exactly.
        TextView respawn = (TextView) find(game.getString(R.string.garagum_action_respawn, RatingApi.ggc("150")));
        // The first tap sends nothing new, since the last command is still "ready"; only the
        // second sends the purchase.
        respawn.performClick();
        assertEquals("ready", last());
        respawn.performClick();
        assertEquals("gg_buy respawn ui2", last());
        tick(100);
        // While the purchase is pending, the button is disabled and shows the buying text.
        assertFalse(respawn.isEnabled());
        assertEquals(game.getString(R.string.garagum_action_respawn_buying), respawn.getText().toString());

        // Fields 23–25 carry the purchase result; the "^2" prefix is not shown, and the button is
        // enabled again.
        GaragumEngine.setState(snap("13=" + (0x01 | 0x10 | 0x20 | 0x80), "21=1", "22=150",
                "23=1", "24=2", "25=^2Возрождение куплено"));
        tick(100);
        assertTrue(find("Возрождение куплено") != null && respawn.isEnabled());
    }

    @Test
    public void voiceMenuSendsFromBothTabsAndCloses() {
        start();
        game.voiceButton.performClick();
        // Picking a phrase sends it as team chat by default and closes the menu.
        tap(R.string.garagum_voice_medic);
        assertEquals("VoiceTeamChat Medic", last());
        assertNull(find(game.getString(R.string.garagum_voice_medic)));

        game.voiceButton.performClick();
        // The "all" tab switches the same phrases to VoiceChat.
        tap(R.string.garagum_voice_all);
        tap(R.string.garagum_voice_hi);
        assertEquals("VoiceChat Hi", last());
        assertNull(find(game.getString(R.string.garagum_voice_hi)));
    }

    @Test
    public void backClosesMenuThenVoicePanelElsePauses() {
        GaragumEngine.setState(snap());
        start();
        View pause = game.findViewById(R.id.garagum_pause);
        game.pauseButton.performClick();
        // Back closes an open pause panel instead of reopening it.
        game.onBackPressed();
        assertFalse(pause.isShown());
        game.voiceButton.performClick();
        // With the voice panel open, back closes the panel and does not open the pause menu.
        game.onBackPressed();
        assertTrue(find(game.getString(R.string.garagum_voice_medic)) == null && !pause.isShown());
        // With nothing open, back opens the pause menu.
        game.onBackPressed();
        assertTrue(pause.isShown());
    }

    @Test
    public void handTakesClassToolAttacksAndSwitchesBack() {
        // An engineer with a Thompson (bank 3) aims at something dynamite breaks.
        GaragumEngine.setState(snap("4=2", "19=10"));
        start();
        // Before any touch, the icon already shows the tool the hand will take for this target.
        assertEquals(R.drawable.ic_wpn_dynamite, handIcon());
        touch(game.handButton, MotionEvent.ACTION_DOWN, 0, 0);
        // The new state reports the switched weapon in field 15 while the button is held, so the
        // attack can fire on release.
        GaragumEngine.setState(snap("4=2", "19=10", "15=15"));
        tick(100);
        touch(game.handButton, MotionEvent.ACTION_UP, 0, 0);
        // The 800 ms lets the delayed release and the switch back to the earlier bank run.
        tick(800);
        assertEquals(List.of("weaponbank 6", "+attack", "-attack", "weaponbank 3"), sent);

        // Nothing to use a tool on: the activate command.
        GaragumEngine.setState(snap("4=2"));
        tick(100);
        // With field 19 back at its default, the icon returns to the plain hand.
        assertEquals(R.drawable.garagum_ctl_hand, handIcon());
        touch(game.handButton, MotionEvent.ACTION_DOWN, 0, 0);
        touch(game.handButton, MotionEvent.ACTION_UP, 0, 0);
        // Indices 4–5, because the first four entries come from the attack above.
        assertEquals(List.of("+activate", "-activate"), sent.subList(4, 6));
    }

    @Test
    public void handKeepsBreakingWeaponTakesKnifeAndGivesUpWithoutTool() {
        // Something breakable with an MP 40 in hand: the attack comes at once.
        GaragumEngine.setState(snap("19=9", "15=3"));
        start();
        // The held weapon already breaks the target, so no bank switch comes before the attack.
        touch(game.handButton, MotionEvent.ACTION_DOWN, 0, 0);
        touch(game.handButton, MotionEvent.ACTION_UP, 0, 0);
        tick(800);
        assertEquals(List.of("+attack", "-attack"), sent);

        // With a flamethrower the knife bank is taken, and the ka-bar counts as the knife.
        GaragumEngine.setState(snap("19=9", "15=6"));
        tick(100);
        touch(game.handButton, MotionEvent.ACTION_DOWN, 0, 0);
        // Field 15 now reports a different weapon id, which the hand accepts as the knife, so the
        // attack goes ahead.
        GaragumEngine.setState(snap("19=9", "15=48"));
        tick(100);
        touch(game.handButton, MotionEvent.ACTION_UP, 0, 0);
        tick(800);
        // Entries 2–5, after the two from the first part.
        assertEquals(List.of("weaponbank 1", "+attack", "-attack", "weaponbank 3"), sent.subList(2, 6));

        // A medic reviving with no weapon: bank 5; no syringe within 1.5 s, so no attack and no
        // switch back.
        GaragumEngine.setState(snap("19=40", "15=0"));
        tick(100);
        touch(game.handButton, MotionEvent.ACTION_DOWN, 0, 0);
        // Held for 1.6 s, longer than the 1.5 s wait for the tool to appear.
        tick(1600);
        touch(game.handButton, MotionEvent.ACTION_UP, 0, 0);
        tick(800);
        // Only the bank switch remains, from index 6 to the end.
        assertEquals(List.of("weaponbank 5"), sent.subList(6, sent.size()));
    }

    @Test
    public void refusedLoginCheckLeavesReloginMarkerWhenGameEnds() throws InterruptedException {
        // GaragumChat is not installed, so the check in the game is refused.
        ActivityController<ETLActivity> c = start();
        // Moves the main looper's clock by ten minutes and 100 ms, so delayed work scheduled
        // inside that span runs and can start the login check.
        tick(10 * 60 * 1000 + 100);
        // The check runs on a thread named "garagum-login"; each such thread gets up to 5 s to end
        // before the test goes on.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("garagum-login".equals(t.getName())) t.join(5000);
        }
        // Runs whatever the login thread posted back to the main looper before the activity
        // finishes.
        shadowOf(getMainLooper()).idle();
        game.finish();
        c.pause().stop().destroy();
        // After a refused check, the finished and destroyed game leaves the marker that
        // takeRelogin reads; the pause menu test expects no marker when the login held.
        assertTrue(new GameData(game).takeRelogin());
    }
}
