/*
 * Builds the whole view tree once in the constructor and adds it, hidden, to the launcher's
 * content. open() sets the close label, shows a page and reveals the overlay; close() hides it and
 * runs the launcher's callback. show() rebuilds only the scrolling body from PAGES, while the map
 * gallery is built once and attached again on page 0, so pictures loaded on a side thread survive
 * page changes. The page index is the only state that changes between calls, and show() keeps it
 * in range.
 */
package com.dalrelix.app;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.concurrent.Executor;

/**
 * The launcher's guide: a full screen overlay of pages laid over the launcher's content, built in
 * code like the sign-in gate. Page 0 greets the player and shows the maps, pages 1 to 3 explain
 * signing in, the rooms and the game's controls, and page 4 the rating. The maps' levelshots are
 * read from the game data on the side executor and posted back to the main thread.
 */
final class GaragumGuide {
    private static final int COLOR_ACCENT = 0xFFF2C21B;
    private static final int COLOR_DIM = 0xFF9E988E;
    private static final int COLOR_TEXT = 0xFFF4F1EA;
    /**
     * A faint white tint behind each map card.
     */
    private static final int COLOR_CARD = 0x12FFFFFF;
    /**
     * Fills a picture box until its levelshot arrives.
     */
    private static final int COLOR_SHOT = 0xFF1E1B17;

    // Each page is its title and its intro, then pairs of a heading and its text.
    private static final int[][] PAGES = {
            { R.string.garagum_guide_welcome_title, R.string.garagum_guide_welcome_text,
                    R.string.garagum_guide_start_head, R.string.garagum_guide_start_text,
                    R.string.garagum_guide_maps_head, R.string.garagum_guide_maps_text },
            { R.string.garagum_guide_signin_title, R.string.garagum_guide_signin_text,
                    R.string.garagum_guide_signin_need_head, R.string.garagum_guide_signin_need_text,
                    R.string.garagum_guide_signin_name_head, R.string.garagum_guide_signin_name_text,
                    R.string.garagum_guide_signin_wait_head, R.string.garagum_guide_signin_wait_text },
            { R.string.garagum_guide_rooms_title, R.string.garagum_guide_rooms_text,
                    R.string.garagum_guide_rooms_join_head, R.string.garagum_guide_rooms_join_text,
                    R.string.garagum_guide_rooms_create_head, R.string.garagum_guide_rooms_create_text,
                    R.string.garagum_guide_rooms_owner_head, R.string.garagum_guide_rooms_owner_text },
            { R.string.garagum_guide_controls_title, R.string.garagum_guide_controls_text,
                    R.string.garagum_guide_controls_hand_head, R.string.garagum_guide_controls_hand_text,
                    R.string.garagum_guide_controls_loadout_head, R.string.garagum_guide_controls_loadout_text,
                    R.string.garagum_guide_controls_menu_head, R.string.garagum_guide_controls_menu_text },
            { R.string.garagum_guide_rating_title, R.string.garagum_guide_rating_text,
                    R.string.garagum_guide_rating_points_head, R.string.garagum_guide_rating_points_text,
                    R.string.garagum_guide_rating_counted_head, R.string.garagum_guide_rating_counted_text,
                    R.string.garagum_guide_rating_place_head, R.string.garagum_guide_rating_place_text,
                    R.string.garagum_guide_rating_week_head, R.string.garagum_guide_rating_week_text },
    };

    private final GaragumLauncher activity;
    /**
     * Runs the levelshot reads so the main thread never waits on file access.
     */
    private final Executor side;
    private final Path etmain;
    /**
     * Run after every close, whichever way it is reached.
     */
    private final Runnable onClosed;

    /**
     * The root frame; its visibility is what isOpen() reports.
     */
    private final View overlay;
    private final LinearLayout column;
    private final TextView counter;
    private final TextView title;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final Button previous;
    private final Button next;
    private final Button close;
    // The map cards, shown on page 0; pictures are in RoomMaps.IDS order.
    private final View gallery;
    private final ImageView[] pictures = new ImageView[RoomMaps.IDS.length];

    /**
     * Index into PAGES; show() keeps it between 0 and the last page.
     */
    private int page;

    GaragumGuide(GaragumLauncher activity, View content, Executor side, Path etmain, Runnable onClosed) {
        this.activity = activity;
        this.side = side;
        this.etmain = etmain;
        this.onClosed = onClosed;

        column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);

        LinearLayout head = new LinearLayout(activity);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = text(activity.getString(R.string.garagum_guide_label), 13, COLOR_ACCENT, true);
        label.setLetterSpacing(0.12f);
        // Zero width with weight 1 lets the label take the spare width, which pushes the counter
        // to the right end.
        head.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        counter = text(null, 13, COLOR_DIM, true);
        head.addView(counter, wrap());
        column.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        title = text(null, 26, COLOR_TEXT, true);
        title.setLetterSpacing(0.02f);
        LinearLayout.LayoutParams titleParams = wrap();
        titleParams.topMargin = dp(2);
        column.addView(title, titleParams);

        scroll = new ScrollView(activity);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Room on the right for the scroll bar.
        body.setPadding(0, 0, dp(12), dp(8));
        scroll.addView(body, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll take only what the head, title and foot
        // leave, so the buttons stay on screen however long a page is.
        LinearLayout.LayoutParams scrollParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        scrollParams.topMargin = dp(8);
        column.addView(scroll, scrollParams);

        // Previous on the left; next and close on the right.
        LinearLayout foot = new LinearLayout(activity);
        foot.setOrientation(LinearLayout.HORIZONTAL);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        previous = button(R.drawable.garagum_secondary_button, R.string.garagum_guide_previous);
        // At page 0 page - 1 would be clamped to 0, though the button is hidden there anyway.
        previous.setOnClickListener(v -> show(page - 1));
        foot.addView(previous, new LinearLayout.LayoutParams(dp(140), dp(44)));
        // An empty view with weight 1 as a spacer, pushing next and close to the right.
        foot.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        next = button(R.drawable.garagum_play_button, R.string.garagum_guide_next);
        next.setOnClickListener(v -> show(page + 1));
        foot.addView(next, new LinearLayout.LayoutParams(dp(140), dp(44)));
        close = button(R.drawable.garagum_secondary_button, R.string.garagum_guide_close);
        close.setOnClickListener(v -> close());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(dp(140), dp(44));
        closeParams.setMarginStart(dp(10));
        foot.addView(close, closeParams);
        LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footParams.topMargin = dp(8);
        column.addView(foot, footParams);

        // Built once, so the same picture views are filled by refreshPictures() and shown each
        // time page 0 is.
        gallery = gallery();

        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundResource(R.drawable.garagum_bg);
        // Clickable and focusable so touches do not reach the launcher beneath.
        frame.setClickable(true);
        frame.setFocusable(true);
        frame.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Hidden until open() is called.
        frame.setVisibility(View.GONE);
        ((ViewGroup) content).addView(frame, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = frame;
    }

    /** Shows the given page; the automatic first opening's close button reads as an acknowledgement. */
    void open(int page, boolean firstTime) {
        close.setText(firstTime ? R.string.garagum_guide_got_it : R.string.garagum_guide_close);
        show(page);
        overlay.setVisibility(View.VISIBLE);
        // Pictures still missing, e.g. from before the game data arrived, are tried again.
        for (ImageView picture : pictures) {
            if (picture.getDrawable() == null) {
                // One refresh reads every map, so the loop stops at the first missing picture.
                refreshPictures();
                break;
            }
        }
    }

    void close() {
        overlay.setVisibility(View.GONE);
        onClosed.run();
    }

    boolean isOpen() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    /** Reads the levelshots again; a map without one keeps what it shows. */
    void refreshPictures() {
        // The whole loop runs on the side executor; each bitmap is posted on its own, so pictures
        // appear one by one as they are read.
        side.execute(() -> {
            for (int i = 0; i < pictures.length; i++) {
                Bitmap shot = RoomMaps.levelshot(etmain, RoomMaps.IDS[i]);
                // A map with no levelshot keeps its earlier picture or the dark box.
                if (shot == null) continue;
                ImageView picture = pictures[i];
                activity.runOnUiThread(() -> {
                    // The post can run after the launcher is gone, so the picture is set only
                    // while the activity still lives.
                    if (!activity.isDestroyed()) picture.setImageBitmap(shot);
                });
            }
        });
    }

    /** The view the launcher pads clear of a display cutout. */
    View column() {
        return column;
    }

    private void show(int wanted) {
        // Out of range pages are clamped to the first or last.
        page = Math.max(0, Math.min(wanted, PAGES.length - 1));
        int[] parts = PAGES[page];
        // The counter is one-based: page 0 passes 1 and the page count.
        counter.setText(activity.getString(R.string.garagum_guide_page, page + 1, PAGES.length));
        title.setText(parts[0]);
        // Invisible rather than gone, so the buttons beside them keep their places.
        previous.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
        next.setVisibility(page < PAGES.length - 1 ? View.VISIBLE : View.INVISIBLE);

        // Clearing the body also detaches the gallery, which is needed before it is added again,
        // because a view that still has a parent cannot be added.
        body.removeAllViews();
        TextView intro = text(activity.getString(parts[1]), 16, COLOR_TEXT, false);
        intro.setLineSpacing(dp(3), 1f);
        body.addView(intro, wrap());
        // Ids are read two at a time from index 2; page 0, with six ids, takes pairs at 2 and 4
        // and stops at 6.
        for (int i = 2; i + 1 < parts.length; i += 2) {
            TextView heading = text(activity.getString(parts[i]), 15, COLOR_ACCENT, true);
            heading.setLetterSpacing(0.04f);
            LinearLayout.LayoutParams headingParams = wrap();
            headingParams.topMargin = dp(14);
            body.addView(heading, headingParams);
            TextView line = text(activity.getString(parts[i + 1]), 15, COLOR_TEXT, false);
            line.setLineSpacing(dp(3), 1f);
            LinearLayout.LayoutParams lineParams = wrap();
            lineParams.topMargin = dp(4);
            body.addView(line, lineParams);
        }
        if (page == 0) {
            LinearLayout.LayoutParams galleryParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            galleryParams.topMargin = dp(10);
            body.addView(gallery, galleryParams);
        }
        // Each new page starts at its top instead of the last page's scroll position.
        scroll.scrollTo(0, 0);
    }

    // The maps in rows of three cards: the levelshot, the title and the objective.
    private View gallery() {
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < RoomMaps.IDS.length; i++) {
            // A new row starts at maps 0, 3, 6 and so on; since map 0 starts one, row is never
            // null when a card is added.
            if (i % 3 == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Rows after the first get space above them; the first sits flush with the text.
                if (i > 0) rowParams.topMargin = dp(10);
                grid.addView(row, rowParams);
            }
            String id = RoomMaps.IDS[i];
            LinearLayout card = new LinearLayout(activity);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(8), dp(8), dp(8), dp(10));
            card.setBackground(shape(COLOR_CARD, 14));

            ImageView picture = new ImageView(activity);
            picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A dark box until the levelshot is read.
            picture.setBackground(shape(COLOR_SHOT, 10));
            // Clipping to the outline makes the bitmap follow the rounded corners of the dark box.
            picture.setClipToOutline(true);
            picture.setContentDescription(RoomMaps.title(id));
            card.addView(picture, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(96)));
            // Kept in RoomMaps.IDS order, which refreshPictures() uses to match each levelshot to
            // its box.
            pictures[i] = picture;

            TextView name = text(RoomMaps.title(id), 14, COLOR_TEXT, true);
            LinearLayout.LayoutParams nameParams = wrap();
            nameParams.topMargin = dp(6);
            card.addView(name, nameParams);
            card.addView(text(RoomMaps.objective(id), 12, COLOR_DIM, false), wrap());

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            // Only the second and third card of a row get a gap before them.
            if (i % 3 > 0) cardParams.setMarginStart(dp(10));
            row.addView(card, cardParams);
        }
        return grid;
    }

    private TextView text(CharSequence value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        // The single-argument setTextSize takes sp, so the sizes follow the user's font scale.
        view.setTextSize(sp);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    // Styled like the gate's buttons.
    private Button button(int drawable, int text) {
        // The launcher supplies the styled button so the guide matches the gate.
        Button button = activity.gateButton(drawable);
        button.setText(text);
        return button;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * E.g. at density 3.0, 140 dp gives 420 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
