package com.dalrelix.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.SystemClock;
import android.widget.ImageButton;

import org.libsdl.app.SDLActivity;

/** The hand button: a press takes out the tool that the objective in the crosshair
    needs and attacks with it, or holds the activate key down. After the release the
    weapon bank held before is selected again. */
final class GaragumHand {
    /**
     * Weapons are above IN_HAND and ACTIVATE is below it, so "want > IN_HAND" picks out real
     * weapons only.
     */
    private static final int IN_HAND = 0;
    private static final int WP_KNIFE = 1, WP_KNIFE_KABAR = 48, WP_MEDIC_SYRINGE = 11,
            WP_DYNAMITE = 15, WP_PLIERS = 21, WP_SATCHEL = 27;
    private static final int PC_MEDIC = 1, PC_ENGINEER = 2, PC_COVERTOPS = 4;
    private static final int ACTIVATE = -1;
    private static final int HINT_FORCENONE = 1, HINT_DOOR_LOCKED = 6,
            HINT_DOOR_ROTATING_LOCKED = 7, HINT_BREAKABLE = 9, HINT_BREAKABLE_DYNAMITE = 10,
            HINT_BUILD = 38, HINT_DISARM = 39, HINT_REVIVE = 40, HINT_DYNAMITE = 41,
            HINT_CONSTRUCTIBLE = 42, HINT_LANDMINE = 44, HINT_SATCHELCHARGE = 46,
            HINT_RESTRICTED = 48, HINT_BAD_USER = 49, HINT_COMPLETED = 50,
            HINT_NO_DARM_FIRST_REVIVE = 51;
    private static final int COLOR_ACCENT = 0xFFF2C21B;

    private static final long SWITCH_WAIT_MS = 1500;  // give up waiting for the weapon
    private static final long RESTORE_DELAY_MS = 700; // switch back this long after the release

    private final ImageButton button;
    private final int handIcon;

    private boolean pressed, attacking, activating;
    private int tool = ACTIVATE;          // weapon to hold, IN_HAND, or ACTIVATE
    private int taskSeq;                  // the task sequence at the press
    private int returnBank;               // bank to put the weapon back on, 0 if none
    private long switchDeadline;
    private long restoreAt;

    private int shownIcon, shownColor = Color.WHITE;

    GaragumHand(ImageButton button, int handIcon) {
        this.button = button; this.handIcon = handIcon; this.shownIcon = handIcon;
    }

    /**
     * Repeated presses while held are ignored. A press either holds the activate key, attacks with
     * the tool already in hand, or switches bank and leaves the attack to update.
     */
    void press(GaragumGameMenu.State s) {
        if (pressed) return;
        pressed = true;
        // A new press cancels a pending switch back.
        restoreAt = 0;
        taskSeq = s.taskSeq;
        tool = toolFor(s);
        if (tool == ACTIVATE) {
            activating = true;
            key(true);
        } else if (holds(s.heldWeapon)) {
            attack();
        } else {
            // A returnBank left by an earlier press whose restore has not fired is kept. Two quick
            // presses therefore still return to the bank held before the first one.
            if (returnBank == 0) returnBank = bankOf(s.heldWeapon);
            switchDeadline = SystemClock.uptimeMillis() + SWITCH_WAIT_MS;
            ETLActivity.garagumCommand("weaponbank " + bankOf(tool));
        }
    }

    void release() {
        if (!pressed) return;
        pressed = false;
        letGo();
        // The restore is scheduled only when a bank switch was made.
        if (returnBank != 0) restoreAt = SystemClock.uptimeMillis() + RESTORE_DELAY_MS;
    }

    void cancel() {
        pressed = false;
        letGo();
        returnBank = 0;
        restoreAt = 0;
    }

    void update(GaragumGameMenu.State s, boolean inView) {
        long now = SystemClock.uptimeMillis();

        /* The task changed since the press: stop attacking. */
        if (pressed && attacking && s.taskSeq != taskSeq) letGo();

        /* Attack only once the tool is in hand; give up after SWITCH_WAIT_MS. */
        if (pressed && tool != ACTIVATE && !attacking) {
            // Giving up drops returnBank too, so nothing switches back, and the press does nothing
            // more until release.
            if (holds(s.heldWeapon)) attack();
            else if (now > switchDeadline) { tool = ACTIVATE; returnBank = 0; }
        }

        if (!pressed && restoreAt != 0 && now >= restoreAt) {
            // The restore is skipped out of view or when already on that bank. returnBank is
            // cleared either way, so a skipped restore is not retried.
            if (inView && bankOf(s.heldWeapon) != returnBank)
                ETLActivity.garagumCommand("weaponbank " + returnBank);
            returnBank = 0;
            restoreAt = 0;
        }

        if (!pressed) {
            // Out of view the button always shows the white hand.
            int want = inView ? toolFor(s) : ACTIVATE;
            int icon = handIcon;
            if (want > IN_HAND) icon = ETLActivity.garagumWeaponIcon(want);
            // A 0 icon falls back to the hand.
            if (icon == 0) icon = handIcon;
            int color = inView && actionable(s.cursorHint, want)
                    ? COLOR_ACCENT : Color.WHITE;
            show(icon, color);
        }
    }

    private void attack() { attacking = true; ETLActivity.garagumCommand("+attack"); }

    private void letGo() {
        if (activating) { activating = false; key(false); }
        if (attacking) {
            attacking = false;
            ETLActivity.garagumCommand("-attack");
        }
        // Resetting tool stops update from waiting for a weapon, so a letGo mid-press never leads
        // to a new attack.
        tool = ACTIVATE;
    }

    /* The activate binding from the keys menu; "+activate" is sent only when
       activate is unbound. */
    private static void key(boolean down) {
        int code = KeyBindingsManager.getKeyBinding("activateBtn");
        // -1 means activate has no key bound.
        if (code == -1) ETLActivity.garagumCommand(down ? "+activate" : "-activate");
        else if (down) SDLActivity.onNativeKeyDown(code);
        else SDLActivity.onNativeKeyUp(code);
    }

    /* Whether the weapon wanted by the press is held; IN_HAND needs none. */
    private boolean holds(int weapon) {
        switch (tool) {
            case IN_HAND: return true;
            // The knife hint is also met by the kabar.
            case WP_KNIFE: return weapon == WP_KNIFE || weapon == WP_KNIFE_KABAR;
            default: return weapon == tool;
        }
    }

    private void show(int icon, int color) {
        // Only changed values are pushed to the view, since update runs repeatedly.
        if (icon != shownIcon) { shownIcon = icon; button.setImageResource(icon); }
        if (color != shownColor) {
            shownColor = color;
            button.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    /* What a press should hold, given the objective next to the crosshair.
       IN_HAND keeps the weapon in hand, ACTIVATE uses the activate key. */
    private static int toolFor(GaragumGameMenu.State s) {
        switch (s.cursorHint) {
            case HINT_BREAKABLE:
                // A weapon that breaks the target is kept in hand. Any other is swapped for the
                // knife.
                return breaks(s.heldWeapon) ? IN_HAND : WP_KNIFE;
            case HINT_BREAKABLE_DYNAMITE:
                return s.playerClass == PC_ENGINEER ? WP_DYNAMITE : ACTIVATE;
            case HINT_DYNAMITE:
            case HINT_CONSTRUCTIBLE:
            case HINT_DISARM:
            case HINT_BUILD:
                return s.playerClass == PC_ENGINEER ? WP_PLIERS : ACTIVATE;
            case HINT_REVIVE:
                return s.playerClass == PC_MEDIC ? WP_MEDIC_SYRINGE : ACTIVATE;
            case HINT_SATCHELCHARGE:
                return s.playerClass == PC_COVERTOPS ? WP_SATCHEL : ACTIVATE;
            default:
                return ACTIVATE;
        }
    }

    /**
     * Banks run 1 to 6. 0 means no known bank, which press treats as "nothing to return to".
     */
    private static int bankOf(int weapon) {
        String slot = ETLActivity.garagumSlotForWeapon(weapon);
        if (slot == null) return 0;
        switch (slot) {
            case "primaryBtn": return 3;
            case "pistolBtn": return 2;
            case "grenadeBtn": return 4;
            case "knifeBtn": return 1;
            default:
                if (weapon == WP_MEDIC_SYRINGE || weapon == WP_PLIERS) return 5;
                if (weapon == WP_DYNAMITE || weapon == WP_SATCHEL) return 6;
                return 0;
        }
    }

    /* Whether the button lights up for the hint in the crosshair. */
    private static boolean actionable(int hint, int tool) {
        // A hint that calls for a tool always lights the button.
        if (tool != ACTIVATE) return true;
        switch (hint) {
            case HINT_NO_DARM_FIRST_REVIVE:
            case HINT_COMPLETED:
            case HINT_BAD_USER:
            case HINT_RESTRICTED:
            case 0:                 // no hint
            case HINT_FORCENONE:
            case HINT_BREAKABLE_DYNAMITE:
            case HINT_DOOR_LOCKED:
            case HINT_DOOR_ROTATING_LOCKED:
            case HINT_LANDMINE:
            case HINT_SATCHELCHARGE:
                return false;
        }
        return true;
    }

    /* Held weapons that break what is in sight; with any other the knife is taken. */
    private static boolean breaks(int weapon) {
        switch (weapon) {
            case 1: case 2: case 3: case 7: case 8: case 10: case 14: case 54:
            case 35: case 36:
            case 23: case 24: case 25:
            case 30: case 31: case 32:
            case 39: case 40: case 41: case 42:
            case 45: case 46: case 47: case 48: case 49: case 50:
                return true;
            default:
                return false;
        }
    }
}
