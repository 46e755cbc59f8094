package com.dalrelix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
        assertTrue(shown(first, app.getString(R.string.garagum_guide_page, 1, 5)));
        assertTrue(shown(first, app.getString(R.string.garagum_guide_welcome_title)));
        View gotIt = find(first, app.getString(R.string.garagum_guide_got_it));
        assertTrue(gotIt != null && gotIt.isShown());
        gotIt.performClick();
        assertFalse(shown(first, app.getString(R.string.garagum_guide_welcome_title)));
        assertTrue(app.getSharedPreferences("garagum_launcher", 0).getBoolean("guide_seen", false));

        GaragumLauncher next = Robolectric.buildActivity(GaragumLauncher.class).setup().get();
        assertFalse(shown(next, app.getString(R.string.garagum_guide_welcome_title)));
    }

    @Test
    public void ratingHelpOpensPageFour() {
        GaragumLauncher launcher = seenLauncher();
        assertFalse(shown(launcher, app.getString(R.string.garagum_guide_rating_points_head)));
        launcher.findViewById(R.id.garagum_rating_help).performClick();
        // Page 4 of five, the rating.
        assertTrue(shown(launcher, app.getString(R.string.garagum_guide_page, 5, 5)));
        assertTrue(shown(launcher, app.getString(R.string.garagum_guide_rating_points_head)));
        assertTrue(shown(launcher, app.getString(R.string.garagum_guide_close)));
    }

    @Test
    public void refreshedPicturesShowTheLevelshots() throws Exception {
        GaragumLauncher launcher = seenLauncher();
        File etmain = new File(launcher.getExternalFilesDir(null), "dalrelix/etmain");
        assertTrue(etmain.mkdirs() || etmain.isDirectory());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(etmain, "pak0.pk3")))) {
            for (String id : RoomMaps.IDS) {
                zip.putNextEntry(new ZipEntry("levelshots/" + id + ".tga"));
                // A 2 x 2 uncompressed 24-bit TGA: an 18 byte header, then blue, green, red pixels.
                byte[] tga = new byte[18 + 12];
                tga[2] = 2;
                tga[12] = 2;
                tga[14] = 2;
                tga[16] = 24;
                for (int i = 18; i < tga.length; i += 3) tga[i + 2] = (byte) 0xC0;
                zip.write(tga);
            }
        }
        Object guide = field(launcher, "guide");
        guide.getClass().getDeclaredMethod("refreshPictures").invoke(guide);
        // The pictures are read on the launcher's side executor and posted to the main thread.
        ((ExecutorService) field(launcher, "side")).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();

        launcher.findViewById(R.id.garagum_guide).performClick();
        for (String id : RoomMaps.IDS) {
            ArrayList<View> found = new ArrayList<>();
            launcher.getWindow().getDecorView().findViewsWithText(found, RoomMaps.title(id),
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            ImageView picture = (ImageView) found.get(0);
            assertTrue(picture.isShown());
            // RoomMaps keeps shots read before, so any levelshot will do, but not an empty picture.
            assertNotNull(id, ((BitmapDrawable) picture.getDrawable()).getBitmap());
        }
    }

    private GaragumLauncher seenLauncher() {
        app.getSharedPreferences("garagum_launcher", 0).edit().putBoolean("guide_seen", true).commit();
        return Robolectric.buildActivity(GaragumLauncher.class).setup().get();
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static boolean shown(Activity activity, String text) {
        View view = find(activity, text);
        return view != null && view.isShown();
    }

    // The view whose text is exactly the given one; findViewsWithText skips hidden subtrees.
    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (text.contentEquals(((TextView) view).getText())) return view;
        }
        return null;
    }
}
