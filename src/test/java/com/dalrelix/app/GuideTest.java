/*
 * Robolectric tests open GaragumLauncher and check its guide: it opens by itself only until "got
 * it" sets guide_seen, the rating help jumps to the rating page, and map pictures appear once
 * GameServices has served the game data. The guide_seen flag lives in the "garagum_launcher"
 * preferences and persists between launchers, so seenLauncher sets it first to keep the guide from
 * opening on its own. Views are found through Ui by their shown text, and map pictures by their
 * content description.
 */
package com.dalrelix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import com.dalrelix.services.GameServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's guide: the first start, the rating help and the map pictures. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartOpensPageZeroOnce() {
        GaragumLauncher first = Robolectric.buildActivity(GaragumLauncher.class).setup().get();
        // The page label is formatted 1-based against a total of five.
        assertTrue(Ui.shown(first, app.getString(R.string.garagum_guide_page, 1, 5)));
        assertTrue(Ui.shown(first, app.getString(R.string.garagum_guide_welcome_title)));
        // Ui.find returns the view with this text, or null, which the next line checks.
        View gotIt = Ui.find(first, app.getString(R.string.garagum_guide_got_it));
        assertTrue(gotIt != null && gotIt.isShown());
        gotIt.performClick();
        assertFalse(Ui.shown(first, app.getString(R.string.garagum_guide_welcome_title)));
        // The flag is stored in the launcher's preferences, which is what keeps the next launcher
        // from opening the guide.
        assertTrue(app.getSharedPreferences("garagum_launcher", 0).getBoolean("guide_seen", false));

        GaragumLauncher next = Robolectric.buildActivity(GaragumLauncher.class).setup().get();
        // A second launcher in the same app, with the flag now true, does not open the guide.
        assertFalse(Ui.shown(next, app.getString(R.string.garagum_guide_welcome_title)));
    }

    @Test
    public void ratingHelpOpensPageFour() {
        GaragumLauncher launcher = seenLauncher();
        // Before the tap, the rating page's heading is not on screen.
        assertFalse(Ui.shown(launcher, app.getString(R.string.garagum_guide_rating_points_head)));
        launcher.findViewById(R.id.garagum_rating_help).performClick();
        // Page 4 of five, the rating.
        assertTrue(Ui.shown(launcher, app.getString(R.string.garagum_guide_page, 5, 5)));
        assertTrue(Ui.shown(launcher, app.getString(R.string.garagum_guide_rating_points_head)));
        // Opened from the help button, the guide shows a close action rather than the first
        // start's "got it".
        assertTrue(Ui.shown(launcher, app.getString(R.string.garagum_guide_close)));
    }

    @Test
    public void downloadedLevelshotsShowInTheGuide() throws Exception {
        // Starts the local services that the launcher downloads game data from; the finally block
        // stops them even if an assertion fails.
        GameServices services = GameServices.start();
        try {
            GaragumLauncher launcher = seenLauncher();
            launcher.findViewById(R.id.garagum_guide).performClick();
            // The download's end has the guide load the pictures again, from the new pak0.pk3.
            Ui.await(() -> picture(launcher, RoomMaps.IDS[RoomMaps.IDS.length - 1]).getDrawable() != null);
            for (String id : RoomMaps.IDS) {
                ImageView picture = picture(launcher, id);
                assertTrue(picture.isShown());
                // Each picture must hold a real bitmap; the map id names any failing assertion.
                assertNotNull(id, ((BitmapDrawable) picture.getDrawable()).getBitmap());
            }
        } finally {
            services.stop();
        }
    }

    // A map's picture, described by the map's title.
    private static ImageView picture(Activity activity, String id) {
        ArrayList<View> found = new ArrayList<>();
        // The search matches content descriptions and not only shown text, because a picture has
        // no text of its own.
        activity.getWindow().getDecorView().findViewsWithText(found, RoomMaps.title(id),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws if no view carries the map's title, which fails the test.
        return (ImageView) found.get(0);
    }

    private GaragumLauncher seenLauncher() {
        // commit() writes the flag before the launcher is built, so its first-start check reads
        // it.
        app.getSharedPreferences("garagum_launcher", 0).edit().putBoolean("guide_seen", true).commit();
        return Robolectric.buildActivity(GaragumLauncher.class).setup().get();
    }
}
