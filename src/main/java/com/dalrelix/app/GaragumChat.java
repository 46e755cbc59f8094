/*
 * Asks an installed companion app, through its content provider, for the linked user and condenses
 * the reply into one of five states, which also decides how open launches that app. read first
 * checks that the package is installed, then calls the provider's "getUser" method with a fresh
 * token and maps the returned status, user_id and username to a state. Only SIGNED_IN carries a
 * name and user id. latin is a separate helper that transliterates Cyrillic text letter by letter.
 */
package com.dalrelix.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** The GaragumChat content provider.
    Asked for the linked GaragumGames user and, if that is not it, to be opened. */
final class GaragumChat {
    private static final String TAG = "Garagum";
    private static final Uri PROVIDER = Uri.parse("content://com.garagumgames.garagummobile.user");
    static final String PACKAGE = "com.garagumgames.garagummobile";
    private static final String STORE = "https://play.google.com/store/apps/details?id=" + PACKAGE;

    static final int MISSING = 0;     // not installed
    static final int OLD = 1;         // installed, no provider or an unknown answer
    static final int SIGNED_OUT = 2;  // not logged in
    static final int OPEN_ONCE = 3;   // the app asks to be opened
    static final int SIGNED_IN = 4;   // linked

    final int state;
    final String name;   // the trimmed username when SIGNED_IN
    final String userId; // passed on to the rating check; null when not SIGNED_IN

    private GaragumChat(int state, String name) {
        this(state, name, null);
    }

    private GaragumChat(int state, String name, String userId) {
        this.state = state; this.name = name; this.userId = userId;
    }

    static GaragumChat read(Context app) {
        // An uninstalled package returns before the provider is touched; installed() answers true
        // when the lookup fails for any reason other than not found, so that case falls through to
        // the call.
        if (!installed(app)) return new GaragumChat(MISSING, null);
        Bundle r;
        // token() runs inside this try, so a failure while building it ends as OLD, just like a
        // provider exception.
        try {
            r = app.getContentResolver().call(PROVIDER, "getUser", token(), null);
        } catch (Throwable t) {
            Log.i(TAG, "chat: GaragumChat does not answer: " + t);
            return new GaragumChat(OLD, null);
        }
        if (r == null) {
            Log.i(TAG, "chat: GaragumChat has no provider");
            return new GaragumChat(OLD, null);
        }
        String status = r.getString("status");
        String user = r.getString("user_id");
        String name = r.getString("username");
        Log.i(TAG, "chat: GaragumChat says " + status + ", username " + name
                + ", user_id " + (user == null || user.isEmpty() ? "missing" : "given"));
        // SIGNED_IN needs a non-empty user_id and a username that is not blank; a logged_in reply
        // lacking either falls to SIGNED_OUT below, and an unknown or absent status falls to OLD.
        if ("logged_in".equals(status) && user != null && !user.isEmpty()
                && name != null && !name.trim().isEmpty()) {
            return new GaragumChat(SIGNED_IN, name.trim(), user);
        }
        if ("open_app".equals(status)) return new GaragumChat(OPEN_ONCE, null);
        if ("not_logged_in".equals(status) || "logged_in".equals(status))
            return new GaragumChat(SIGNED_OUT, null);
        return new GaragumChat(OLD, null);
    }

    static boolean installed(Context app) {
        try {
            app.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Throwable t) {
            Log.i(TAG, "chat: cannot tell: " + t);
            return true;
        }
    }

    /** Opens GaragumChat, or its store page. */
    static void open(Context app, int state) {
        Intent in = null;
        // MISSING and OLD go straight to the store page; the other states also do when the package
        // has no launcher activity.
        if (state != MISSING && state != OLD)
            in = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        if (in == null) in = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE))
                .setPackage("com.android.vending");
        try {
            app.startActivity(in);
        } catch (Throwable t) {
            // Tried again without the store package, so any app that handles the link can open it.
            try {
                app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE)));
            } catch (Throwable t2) {
                Log.i(TAG, "chat: cannot open GaragumChat or its store page: " + t2);
            }
        }
    }

    /* Transliterates Cyrillic letters to Latin ones. */
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i",
            "y", "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh",
            "sch", "", "y", "", "e", "yu", "ya"};

    /**
     * Each character is lower-cased and looked up in CYRILLIC, and other characters pass through
     * unchanged; for a capital only the first Latin letter is upper-cased, so "Щука" becomes
     * "Schuka". s must not be null.
     */
    static String latin(String s) {
        StringBuilder b = new StringBuilder();
        for (char c0 : s.toCharArray()) {
            char c = Character.toLowerCase(c0);
            int i = CYRILLIC.indexOf(c);
            if (i < 0) { b.append(c0); continue; }
            String l = LATIN[i];
            if (l.isEmpty()) continue;                  // the soft and hard signs
            if (c0 != c) {                              // keep capitals
                l = Character.toUpperCase(l.charAt(0)) + l.substring(1);
            }
            b.append(l);
        }
        return b.toString();
    }

    /** sha-256( random + salt ) hex, appended to the random string. */
    private static String token() throws Exception {
        SecureRandom sr = new SecureRandom();
        StringBuilder rand = new StringBuilder(8);
        // The token is these eight uppercase letters followed by the 64 hex digits of the digest,
        // 72 characters in all.
        for (int i = 0; i < 8; i++) rand.append((char) ('A' + sr.nextInt(26)));
        byte[] h = MessageDigest.getInstance("SHA-256")
                .digest((rand + "SALT_PLACEHOLDER").getBytes("UTF-8"));
        StringBuilder t = new StringBuilder(rand);
        // b & 0xff maps the signed byte to 0..255, so %02x prints exactly two digits instead of a
        // sign-extended value.
        for (byte b : h) t.append(String.format("%02x", b & 0xff));
        return t.toString();
    }
}
