package com.dalrelix.app;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Voice chat picker: a popup panel over the game with a Team and an All tab, each a grid of
 *  {@value #COLUMNS} voice commands per row. Tapping one sends "VoiceTeamChat <cmd>" or
 *  "VoiceChat <cmd>" and closes the panel.
 *
 *  The panel is at most {@value #PANEL_WIDTH_DP}dp wide and is placed in a free spot of the
 *  overlay, clear of the visible controls ({@link #controlsIn}) and of the screen centre
 *  ({@link #CROSSHAIR_CLEAR_DP}); the list scrolls when it does not fit whole.
 *  The idle timer restarts on every interaction with it, including a scroll. */
final class GaragumVoiceMenu {

    private static final long IDLE_CLOSE_MS = 8_000;
    private static final int TAB_DP = 28;
    private static final int MARGIN_DP = 8;
    // Space kept around each control so the panel does not touch it.
    private static final int CLEARANCE_DP = 6;
    // Half-size of the square kept clear around the screen centre (the crosshair).
    private static final int CROSSHAIR_CLEAR_DP = 20;
    private static final int PANEL_WIDTH_DP = 400;
    private static final int COLUMNS = 3;
    private static final int ROW_DP = 34;
    // Gap between rows, between columns and below the tab bar.
    private static final int ROW_GAP_DP = 6;

    private static final int COLOR_TEXT = 0xFFF4F1EA;
    private static final int COLOR_TEXT_DIM = 0xFF9E988E;
    // Text colour of the selected tab.
    private static final int COLOR_ACCENT = 0xFFF2C21B;

    // A voice command name and the string resource shown for it.
    private static final class Line {
        final String command;
        final int label;

        Line(String command, int label) {
            this.command = command;
            this.label = label;
        }
    }

    private static final Line[] TEAM_LINES = {
            new Line("Medic", R.string.garagum_voice_medic),
            new Line("NeedAmmo", R.string.garagum_voice_ammo),
            new Line("NeedBackup", R.string.garagum_voice_backup),
            new Line("NeedEngineer", R.string.garagum_voice_engineer),
            new Line("FollowMe", R.string.garagum_voice_follow),
            new Line("LetsGo", R.string.garagum_voice_letsgo),
            new Line("CoverMe", R.string.garagum_voice_cover),
            new Line("Incoming", R.string.garagum_voice_incoming),
            new Line("Affirmative", R.string.garagum_voice_yes),
            new Line("Negative", R.string.garagum_voice_no),
            new Line("Thanks", R.string.garagum_voice_thanks),
            new Line("Sorry", R.string.garagum_voice_sorry),
            new Line("FireInTheHole", R.string.garagum_voice_fire_in_hole),
            new Line("HoldFire", R.string.garagum_voice_hold_fire),
            new Line("EnemyDisguised", R.string.garagum_voice_disguised),
            new Line("EnemyWeak", R.string.garagum_voice_enemy_weak),
            new Line("DefendObjective", R.string.garagum_voice_defend),
            new Line("DestroyPrimary", R.string.garagum_voice_destroy),
            new Line("DisarmDynamite", R.string.garagum_voice_disarm),
            new Line("ClearMines", R.string.garagum_voice_clear_mines),
            new Line("NeedOps", R.string.garagum_voice_ops),
            new Line("Move", R.string.garagum_voice_move),
            new Line("AllClear", R.string.garagum_voice_all_clear),
            new Line("CommandAcknowledged", R.string.garagum_voice_acknowledged),
            new Line("CommandCompleted", R.string.garagum_voice_completed),
            new Line("OnDefense", R.string.garagum_voice_on_defense),
            new Line("OnOffense", R.string.garagum_voice_on_offense),
            new Line("Welcome", R.string.garagum_voice_welcome)};

    private static final Line[] GLOBAL_LINES = {
            new Line("Hi", R.string.garagum_voice_hi),
            new Line("Bye", R.string.garagum_voice_bye),
            new Line("GreatShot", R.string.garagum_voice_great_shot),
            new Line("GoodGame", R.string.garagum_voice_good_game),
            new Line("Cheer", R.string.garagum_voice_cheer),
            new Line("Thanks", R.string.garagum_voice_thanks),
            new Line("Welcome", R.string.garagum_voice_welcome),
            new Line("Sorry", R.string.garagum_voice_sorry),
            new Line("Oops", R.string.garagum_voice_oops),
            new Line("Affirmative", R.string.garagum_voice_yes),
            new Line("Negative", R.string.garagum_voice_no),
            new Line("HoldFire", R.string.garagum_voice_hold_fire)};

    private final ETLActivity activity;
    private final LinearLayout panel;
    private final TextView teamTab;
    private final TextView allTab;
    private final ScrollView scroll;
    private final LinearLayout lines;

    /**
     * The main looper, because the close callback changes views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance, so removeCallbacks can find and cancel the posted close.
     */
    private final Runnable idleClose = this::close;

    // Which tab is selected: team chat or all chat.
    private boolean teamShown = true;
    private View anchor;

    GaragumVoiceMenu(ETLActivity activity) {
        this.activity = activity;

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(8), dp(10), dp(10));
        // Taps on the padding and background are taken by the panel instead of reaching the views
        // beneath.
        panel.setClickable(true);
        GradientDrawable chrome = new GradientDrawable();
        chrome.setCornerRadius(dp(16));
        chrome.setColor(0xE6181512);
        chrome.setStroke(dp(1), 0x26FFFFFF);
        panel.setBackground(chrome);
        panel.setVisibility(View.GONE);

        // Tabs span the whole panel and split it 50/50.
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(tabs, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(TAB_DP)));
        teamTab = addTab(tabs, R.string.garagum_voice_team, true);
        allTab = addTab(tabs, R.string.garagum_voice_all, false);

        // The grid sits in a scroller that takes the rest of the panel's height.
        scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setVerticalFadingEdgeEnabled(true);
        scroll.setFadingEdgeLength(dp(16));
        // Scrolling counts as interaction, so the panel does not close while being read.
        scroll.setOnScrollChangeListener((view, sx, sy, ox, oy) -> {
            // Scrolls that happen while hidden, such as the scrollTo in showLines, do not start
            // the timer.
            if (isOpen()) armIdleClose();
        });
        lines = new LinearLayout(activity);
        lines.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(lines, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollParams.topMargin = dp(6);
        panel.addView(scroll, scrollParams);
    }

    void attach(ViewGroup overlay) {
        // A view can have only one parent, so it is removed from any earlier overlay first.
        detach();
        overlay.addView(panel, new RelativeLayout.LayoutParams(
                dp(PANEL_WIDTH_DP), RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    void detach() {
        // Also cancels any pending idle close.
        close();
        if (panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
    }

    boolean isOpen() {
        return panel.getVisibility() == View.VISIBLE;
    }

    void toggle(View from) {
        if (isOpen()) {
            close();
        } else {
            anchor = from;
            // The list must be filled before place() measures it.
            showLines();
            panel.setVisibility(View.VISIBLE);
            place();
            armIdleClose();
        }
    }

    void close() {
        handler.removeCallbacks(idleClose);
        panel.setVisibility(View.GONE);
    }

    /** Put the panel into a free spot of the overlay, clear of the controls and of the screen
     *  centre. If none is found with the centre kept clear, the centre is allowed; if still none,
     *  the panel goes beside the anchor on the side facing the screen centre. */
    private void place() {
        ViewGroup overlay = (ViewGroup) panel.getParent();
        if (overlay == null || anchor == null) return;

        int margin = dp(MARGIN_DP);
        // Never wider than the overlay minus both margins.
        int width = Math.min(dp(PANEL_WIDTH_DP), overlay.getWidth() - 2 * margin);
        // Padding, tab bar and the gap below it: the part of the panel that is not the list.
        int chromeHeight = panel.getPaddingTop() + dp(TAB_DP) + dp(ROW_GAP_DP) + panel.getPaddingBottom();
        // Measured at the panel's exact inner width and with unbounded height, this gives the full
        // height of every row. showLines must have filled the list before this runs.
        lines.measure(View.MeasureSpec.makeMeasureSpec(
                        width - panel.getPaddingLeft() - panel.getPaddingRight(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int naturalHeight = chromeHeight + lines.getMeasuredHeight();

        List<Rect> blocked = controlsIn(overlay);
        // Keep the screen centre clear; this must be the last entry so it can be dropped below.
        int crosshairBox = dp(CROSSHAIR_CLEAR_DP);
        int cx = overlay.getWidth() / 2, cy = overlay.getHeight() / 2;
        blocked.add(new Rect(cx - crosshairBox, cy - crosshairBox, cx + crosshairBox, cy + crosshairBox));

        Rect layout = freeSpot(overlay, blocked, width, chromeHeight, naturalHeight);
        if (layout == null) {
            // Drops the crosshair box, the entry added last above.
            blocked.remove(blocked.size() - 1);
            layout = freeSpot(overlay, blocked, width, chromeHeight, naturalHeight);
        }
        if (layout == null) {
            // No free gap: beside the button that opened it, over the game.
            int height = Math.min(naturalHeight, overlay.getHeight() - 2 * margin);
            float anchorCx = anchor.getX() + anchor.getWidth() / 2f;
            // An anchor right of centre puts the panel on its left side, and the reverse.
            boolean onRight = anchorCx > overlay.getWidth() / 2f;
            float x = onRight ? anchor.getX() - margin - width : anchor.getX() + anchor.getWidth() + margin;
            // Centred vertically on the button.
            float y = anchor.getY() + anchor.getHeight() / 2f - height / 2f;
            // Clamped into the overlay; the outer max means the top-left margin wins when the
            // panel cannot fit.
            x = Math.max(margin, Math.min(x, overlay.getWidth() - margin - width));
            y = Math.max(margin, Math.min(y, overlay.getHeight() - margin - height));
            layout = new Rect(Math.round(x), Math.round(y),
                    Math.round(x) + width, Math.round(y) + height);
        }

        // Setting the exact height leaves the weighted scroller whatever is left below the tabs,
        // so a list taller than the gap scrolls.
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        lp.width = layout.width();
        lp.height = layout.height();
        panel.setLayoutParams(lp);
        panel.setX(layout.left);
        panel.setY(layout.top);
    }

    /** The bounds, grown by the clearance, of every visible control in the overlay that the
     *  panel must stay out of. */
    private List<Rect> controlsIn(ViewGroup overlay) {
        int clearance = dp(CLEARANCE_DP);
        List<Rect> blocked = new ArrayList<>();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            if (child == panel || child.getVisibility() != View.VISIBLE) continue;
            // Views that have not been laid out yet have no size and block nothing.
            if (child.getWidth() == 0 || child.getHeight() == 0) continue;
            int x = Math.round(child.getX()), y = Math.round(child.getY());
            // A view larger than half the overlay in both directions is a backdrop, not a control.
            if (child.getWidth() * 2 > overlay.getWidth() && child.getHeight() * 2 > overlay.getHeight()) continue;
            blocked.add(new Rect(x - clearance, y - clearance,
                    x + child.getWidth() + clearance, y + child.getHeight() + clearance));
        }
        return blocked;
    }

    /** Scans columns of the given width across the overlay in 4dp steps and, in each, the
     *  vertical gaps between the obstacles that cut it. A gap qualifies if it holds the chrome
     *  plus one row; the panel is then sized to the gap, at most maxHeight, and centred on the
     *  anchor where possible. The candidate showing the most whole rows wins, ties going to the
     *  one nearest the anchor. Returns null if no gap qualifies. */
    private Rect freeSpot(ViewGroup overlay, List<Rect> blocked, int width, int chromeHeight, int maxHeight) {
        int margin = dp(MARGIN_DP);
        int row = dp(ROW_DP);
        int gap = dp(ROW_GAP_DP);
        int bottom = overlay.getHeight() - margin;
        float targetX = anchor.getX() + anchor.getWidth() / 2f;
        float targetY = anchor.getY() + anchor.getHeight() / 2f;
        Rect best = null;
        int bestRows = 0;
        float bestScore = Float.MAX_VALUE;
        int step = dp(4);
        for (int left = margin; left + width <= overlay.getWidth() - margin; left += step) {
            int right = left + width;
            List<Rect> cutting = new ArrayList<>();
            for (Rect obstacle : blocked) {
                // Strict comparisons, so an obstacle that only touches the column's edge does not
                // cut it.
                if (obstacle.left < right && obstacle.right > left) cutting.add(obstacle);
            }
            cutting.sort((a, b) -> Integer.compare(a.top, b.top));
            int runTop = margin;
            for (int i = 0; i <= cutting.size(); i++) {
                // An obstacle whose top lies above runTop gives a negative run, which fails the
                // check below; anything reaching below the bottom margin is cut at it.
                int runBottom = i < cutting.size() ? Math.min(cutting.get(i).top, bottom) : bottom;
                int runHeight = runBottom - runTop;
                // Qualifies only with room for the chrome and at least one row. Since maxHeight
                // includes the whole list, rows is then at least 1 and beats the starting bestRows
                // of 0.
                if (runHeight >= chromeHeight + row) {
                    int fitHeight = Math.min(runHeight, maxHeight);
                    // Whole rows that fit below the chrome.
                    int rows = (fitHeight - chromeHeight + gap) / (row + gap);
                    // Centres the panel on the anchor, then clamps it into the gap. runBottom -
                    // fitHeight is never above runTop, because fitHeight is at most runHeight.
                    int top = Math.round(Math.max(runTop, Math.min(
                            targetY - fitHeight / 2f, runBottom - fitHeight)));
                    // dx and dy are zero when the anchor's centre already lies inside the
                    // candidate on that axis.
                    float dx = Math.max(0, Math.max(left - targetX, targetX - right));
                    float dy = Math.max(0, Math.max(top - targetY, targetY - (top + fitHeight)));
                    // Squared distance from the anchor's centre to the candidate.
                    float score = dx * dx + dy * dy;
                    // Strict comparisons keep the first candidate found among equals, which is the
                    // leftmost column and then the highest gap.
                    if (rows > bestRows || (rows == bestRows && score < bestScore)) {
                        best = new Rect(left, top, right, top + fitHeight);
                        bestRows = rows;
                        bestScore = score;
                    }
                }
                if (i < cutting.size()) {
                    // Obstacles are sorted by top only, so an earlier one may reach lower than a
                    // later one; max keeps runTop from moving back up into it.
                    runTop = Math.max(runTop, cutting.get(i).bottom);
                }
            }
        }
        return best;
    }

    /** Close the panel once there has been no interaction with it for {@link #IDLE_CLOSE_MS}. */
    private void armIdleClose() {
        handler.removeCallbacks(idleClose);
        handler.postDelayed(idleClose, IDLE_CLOSE_MS);
    }

    private void showTab(boolean team) {
        teamShown = team;
        showLines();
        armIdleClose();
    }

    private void showLines() {
        styleTab(teamTab, teamShown);
        styleTab(allTab, !teamShown);
        lines.removeAllViews();
        // Rows of COLUMNS cells; an uneven list leaves its last row short on the right.
        Line[] items = teamShown ? TEAM_LINES : GLOBAL_LINES;
        String prefix = teamShown ? "VoiceTeamChat " : "VoiceChat ";
        LinearLayout row = null;
        for (int i = 0; i < items.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(ROW_DP));
                // The first row has no gap above it, which matches the row count in freeSpot.
                rowLp.topMargin = i == 0 ? 0 : dp(ROW_GAP_DP);
                lines.addView(row, rowLp);
            }
            Line line = items[i];
            TextView cell = new TextView(activity);
            cell.setText(line.label);
            cell.setTextColor(COLOR_TEXT);
            // One line; the text shrinks down to 9sp before it is ellipsized.
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            cell.setGravity(Gravity.CENTER);
            cell.setMaxLines(1);
            cell.setAutoSizeTextTypeUniformWithConfiguration(9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
            cell.setEllipsize(TextUtils.TruncateAt.END);
            cell.setPadding(dp(ROW_GAP_DP), 0, dp(ROW_GAP_DP), 0);
            cell.setBackground(plate(0x1FFFFFFF, 10));
            String command = line.command;
            cell.setOnClickListener(view -> {
                // For example, "VoiceTeamChat Medic" on the Team tab, or "VoiceChat Hi" on the All
                // tab.
                ETLActivity.garagumCommand(prefix + command);
                close();
            });
            LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            // Only cells after the first in a row get a leading gap.
            cellLp.setMarginStart(i % COLUMNS == 0 ? 0 : dp(ROW_GAP_DP));
            row.addView(cell, cellLp);
        }
        // Fill the short last row with empty space so its cells keep the width of the rows above.
        if (row != null && items.length % COLUMNS != 0) {
            View filler = new View(activity);
            LinearLayout.LayoutParams fillerLp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, COLUMNS - items.length % COLUMNS);
            // The missing cells' gaps too, so the weights share the same width as in a full row.
            fillerLp.setMarginStart(dp(ROW_GAP_DP) * (COLUMNS - items.length % COLUMNS));
            row.addView(filler, fillerLp);
        }
        // A newly shown list starts at its top.
        scroll.scrollTo(0, 0);
    }

    private TextView addTab(LinearLayout tabs, int label, boolean team) {
        TextView tab = new TextView(activity);
        tab.setText(label);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setLetterSpacing(0.06f);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(view -> showTab(team));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        // The gap goes only before the second tab.
        lp.setMarginStart(team ? 0 : dp(ROW_GAP_DP));
        tabs.addView(tab, lp);
        return tab;
    }

    private void styleTab(TextView tab, boolean selected) {
        tab.setTextColor(selected ? COLOR_ACCENT : COLOR_TEXT_DIM);
        tab.setBackground(plate(selected ? 0x33F2C21B : 0x0FFFFFFF, 10));
    }

    private RippleDrawable plate(int color, int radiusDp) {
        GradientDrawable body = new GradientDrawable();
        body.setCornerRadius(dp(radiusDp));
        body.setColor(color);
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(dp(radiusDp));
        // The opaque mask limits the ripple to the rounded shape.
        mask.setColor(0xFFFFFFFF);
        return new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), body, mask);
    }

    private int dp(int value) {
        // Rounded to whole pixels, so 6dp at density 2.75 gives 16.5, which becomes 17px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
