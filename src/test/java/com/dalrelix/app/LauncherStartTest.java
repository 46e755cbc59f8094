/*
 * Builds GaragumLauncher through create, start and visible and checks its first screen before any
 * sign-in answer. The rooms view is visible, the gate's checking text shows, and the version line
 * is garagum_version filled with "2.86.0".
 */
package com.dalrelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts with its layout, under its sign-in gate while the sign-in is checked. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    @Test
    public void startsUnderTheGateWhileChecking() {
        GaragumLauncher launcher = Robolectric.buildActivity(GaragumLauncher.class)
                .create().start().visible().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.garagum_rooms).getVisibility());
        assertTrue(Ui.shown(launcher, launcher.getString(R.string.garagum_gate_checking)));
        assertEquals(launcher.getString(R.string.garagum_version, "2.86.0"),
                ((TextView) launcher.findViewById(R.id.garagum_version)).getText().toString());
    }
}
