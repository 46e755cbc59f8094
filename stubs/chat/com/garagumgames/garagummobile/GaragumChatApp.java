/*
 * Stand-in for GaragumChat (com.garagumgames.garagummobile), the sign-in app, on the Robolectric
 * device: install() puts its package there, with a launch activity for GaragumChat.open, and
 * registers its UserProvider; user() sets what the provider answers.
 */
package com.garagumgames.garagummobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public final class GaragumChatApp {
    public static final String PACKAGE = "com.garagumgames.garagummobile";
    public static final String AUTHORITY = PACKAGE + ".user";

    private GaragumChatApp() {
    }

    /** Installs GaragumChat with this account state. */
    public static void install(String status, String userId, String username) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        packages.installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        Robolectric.buildContentProvider(UserProvider.class).create(AUTHORITY);
        user(status, userId, username);
    }

    /** Installs GaragumChat signed in to this account. */
    public static void signIn(String userId, String username) {
        install("logged_in", userId, username);
    }

    /** What getUser answers from now on; null leaves a field out. */
    public static void user(String status, String userId, String username) {
        UserProvider.status = status;
        UserProvider.userId = userId;
        UserProvider.username = username;
    }
}
