/*
 * Builds and drives a room-creation form on an existing view: name and password fields, three seek
 * bars for player count, bot count and bot level, and a 2×3 grid of map cards created in code.
 * User edits reach changed(), which forwards to the Listener unless filling is set, so values
 * loaded by the constructor or setSettings stay silent. The player bar caps the bot bar at one
 * less than its own value. The chosen map id lives in the map field, which getSettings writes out
 * alongside the bar values. Map previews are decoded on the given executor and posted back to the
 * main thread.
 */
package com.dalrelix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Карточная форма создания комнаты: название, пароль, сетка карт, ползунки игроков и ботов. */
final class RoomForm {
    /** Слушатель изменений значений формы. */
    interface Listener {
        void onChanged();
    }

    /**
     * Enforced by the LengthFilter placed after nameFilter, so it counts only characters that
     * survived cleaning.
     */
    static final int NAME_MAX = 24;
    /**
     * Checked only in check(), not while typing, so one to three characters can still be entered;
     * an empty password is allowed.
     */
    static final int PASSWORD_MIN = 4;
    static final int PASSWORD_MAX = 16;
    /** Пароль принимаем только из латинских букв и цифр. */
    private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9]*");
    private static final int COLOR_RED = 0xFFD0392B;
    private static final int COLOR_TEXT = 0xFFF4F1EA;

    private final Context context;
    private final View root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EditText name;
    private final EditText password;
    private final SeekBar players;
    private final SeekBar bots;
    private final SeekBar level;
    private final TextView playersValue;
    private final TextView botsValue;
    private final TextView levelValue;
    private final TextView objective;
    /**
     * Keyed by map id and filled by buildMapCards; setSettings uses containsKey to reject map ids
     * that have no card.
     */
    private final Map<String, FrameLayout> cards = new HashMap<>();
    private Listener listener;
    /**
     * Starts on the third id of RoomMaps.IDS, which is "goldrush" there.
     */
    private String map = RoomMaps.IDS[2];
    /**
     * True while code itself sets values, so text watchers and seek-bar callbacks fired by those
     * writes do not notify the listener.
     */
    private boolean filling;

    RoomForm(View view, Path base, Executor cpu, boolean noExtractUi) {
        root = view;
        context = view.getContext();
        name = view.findViewById(R.id.garagum_form_name);
        password = view.findViewById(R.id.garagum_form_password);
        players = view.findViewById(R.id.garagum_form_players);
        bots = view.findViewById(R.id.garagum_form_bots);
        level = view.findViewById(R.id.garagum_form_level);
        playersValue = view.findViewById(R.id.garagum_form_players_value);
        botsValue = view.findViewById(R.id.garagum_form_bots_value);
        levelValue = view.findViewById(R.id.garagum_form_level_value);
        objective = view.findViewById(R.id.garagum_form_objective);
        // Filters run in array order: forbidden characters are removed first, then the result is
        // cut to NAME_MAX.
        name.setFilters(new InputFilter[] { RoomForm::nameFilter, new InputFilter.LengthFilter(NAME_MAX) });
        password.setFilters(new InputFilter[] { RoomForm::passwordFilter, new InputFilter.LengthFilter(PASSWORD_MAX) });
        // Пароль — латиницей: подсказываем клавиатуре локаль US.
        latinKeyboard(password, true);
        // Без полноэкранного режима ввода (extract UI).
        if (noExtractUi) {
            name.setImeOptions(name.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            password.setImeOptions(password.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        name.addTextChangedListener(new SimpleWatcher(this::changed));
        password.addTextChangedListener(new SimpleWatcher(this::changed));

        for (SeekBar bar : new SeekBar[] { players, bots, level }) {
            bar.setProgressTintList(ColorStateList.valueOf(COLOR_RED));
            bar.setThumbTintList(ColorStateList.valueOf(COLOR_TEXT));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x55FFFFFF));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only the players bar moves the bots cap, to its progress minus one; for
                    // example, 12 players allows 0..11 bots, and a larger bot value is clamped by
                    // setMax.
                    if (bar == players) RoomForm.this.bots.setMax(progress - 1);
                    showValues();
                    changed();
                }
                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
        }
        buildMapCards(base, cpu);
        // Initial values are set inside filling, so no listener call follows. The explicit
        // setMax(11) matches the cap for 12 players even if the players callback does not fire
        // because the value did not change.
        filling = true;
        players.setProgress(12);
        bots.setMax(11);
        bots.setProgress(6);
        level.setProgress(5);
        selectMap(map);
        filling = false;
        showValues();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Missing keys keep the current values, except password, which falls back to empty. Players is
     * set before the bots cap and the bots value, so the bot count is clamped to the new player
     * count. An unknown map id leaves the current selection unchanged.
     */
    void setSettings(JSONObject json) {
        filling = true;
        name.setText(json.optString("name", name.getText().toString()));
        password.setText(json.optString("password", ""));
        players.setProgress(json.optInt("maxPlayers", players.getProgress()));
        bots.setMax(players.getProgress() - 1);
        bots.setProgress(json.optInt("bots", bots.getProgress()));
        level.setProgress(json.optInt("botLevel", level.getProgress()));
        String selected = json.optString("map", map);
        selectMap(cards.containsKey(selected) ? selected : map);
        filling = false;
        showValues();
    }

    /**
     * Uses the same keys that setSettings reads. The name is trimmed but the password is stored
     * exactly as typed.
     */
    JSONObject getSettings() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name.getText().toString().trim());
            json.put("map", map);
            json.put("maxPlayers", players.getProgress());
            json.put("bots", bots.getProgress());
            json.put("botLevel", level.getProgress());
            json.put("password", password.getText().toString());
        } catch (JSONException expected) {
        }
        return json;
    }

    String name() {
        return name.getText().toString().trim();
    }

    void setName(String value) {
        name.setText(value);
    }

    /**
     * Returns a localized error message, or null when the form is valid. For example, a
     * three-letter password gives the rules message, while an empty one passes.
     */
    String check() {
        if (name().isEmpty()) return context.getString(R.string.garagum_room_name_missing);
        int length = password.getText().length();
        if (length > 0 && length < PASSWORD_MIN)
            return context.getString(R.string.garagum_room_password_rules);
        return null;
    }

    /**
     * Disabled cards stop taking clicks, so the map cannot change while the form is dimmed to 60%
     * alpha.
     */
    void setEnabled(boolean enabled) {
        root.setAlpha(enabled ? 1f : 0.6f);
        for (View child : new View[] { name, password, players, bots, level }) child.setEnabled(enabled);
        for (View child : cards.values()) child.setEnabled(enabled);
    }

    /** Снимает фокус и закрывает клавиатуру над формой. */
    void hideKeyboard() {
        View focus = root.findFocus();
        if (focus != null) focus.clearFocus();
        InputMethodManager input = context.getSystemService(InputMethodManager.class);
        if (input != null) input.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    /**
     * The single gate for every user-driven change: text, bars and card clicks.
     */
    private void changed() {
        if (!filling && listener != null) listener.onChanged();
    }

    private void showValues() {
        playersValue.setText(String.valueOf(players.getProgress()));
        // Zero bots shows a localized "no bots" word instead of the digit.
        botsValue.setText(bots.getProgress() == 0 ? context.getString(R.string.garagum_room_no_bots)
                : String.valueOf(bots.getProgress()));
        levelValue.setText(context.getString(R.string.garagum_room_level_value,
                level.getProgress(), levelWord(context, level.getProgress())));
    }

    /**
     * Groups levels into five words: 0–2, 3–4, 5–7, 8–9 and 10 or more. For example, the default
     * level 5 gives garagum_level_3.
     */
    static String levelWord(Context context, int level) {
        return context.getString(level <= 2 ? R.string.garagum_level_1
                : level <= 4 ? R.string.garagum_level_2 : level <= 7 ? R.string.garagum_level_3
                : level <= 9 ? R.string.garagum_level_4 : R.string.garagum_level_5);
    }

    /**
     * Restyles every card, not only the old and new one: the chosen card gets a 3dp red stroke and
     * full opacity, the others a faint 1dp stroke and 0.82 alpha. It also updates the objective
     * line. It does not notify; callers decide whether to call changed().
     */
    private void selectMap(String id) {
        map = id;
        for (Map.Entry<String, FrameLayout> card : cards.entrySet()) {
            boolean selected = card.getKey().equals(id);
            GradientDrawable stroke = new GradientDrawable();
            stroke.setCornerRadius(dp(12));
            stroke.setStroke(dp(selected ? 3 : 1), selected ? COLOR_RED : 0x30FFFFFF);
            card.getValue().setForeground(stroke);
            card.getValue().setAlpha(selected ? 1f : 0.82f);
        }
        objective.setText(RoomMaps.objective(id));
    }

    /**
     * Lays out RoomMaps.IDS in order with index row*3+column, so the first six ids fill two rows
     * of three. Each card stacks a background, a cropped image, a bottom gradient and a title in
     * one FrameLayout.
     */
    private void buildMapCards(Path base, Executor cpu) {
        LinearLayout grid = root.findViewById(R.id.garagum_form_maps);
        grid.removeAllViews();
        Map<String, ImageView> images = new HashMap<>();
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            // Height 0 with weight 1 makes both rows share the grid height equally.
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
            if (row > 0) lineParams.topMargin = dp(6);
            grid.addView(line, lineParams);
            for (int column = 0; column < 3; column++) {
                String id = RoomMaps.IDS[row * 3 + column];
                FrameLayout card = new FrameLayout(context);
                GradientDrawable background = new GradientDrawable();
                background.setColor(0xFF2A2520);
                background.setCornerRadius(dp(12));
                card.setBackground(background);
                card.setClipToOutline(true);
                card.setClickable(true);
                card.setOnClickListener(view -> {
                    // Clicking the card that is already chosen does nothing and sends no change.
                    if (!id.equals(map)) {
                        selectMap(id);
                        changed();
                    }
                });
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                card.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                images.put(id, image);
                View scrim = new View(context);
                scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] { 0, 0xD0000000 }));
                card.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, dp(34), Gravity.BOTTOM));
                TextView title = new TextView(context);
                title.setText(RoomMaps.title(id));
                title.setTextColor(COLOR_TEXT);
                title.setTextSize(12);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setPadding(dp(8), 0, dp(6), dp(5));
                card.addView(title, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
                // Width 0 with weight 1 splits each row into three equal columns, with a 6dp gap
                // before the second and third.
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
                cardParams.leftMargin = column > 0 ? dp(6) : 0;
                line.addView(card, cardParams);
                cards.put(id, card);
            }
        }
        // Previews load one by one in IDS order on the cpu executor; each bitmap found is posted
        // to the main thread, and a missing levelshot leaves that card's image empty.
        cpu.execute(() -> {
            for (String id : RoomMaps.IDS) {
                Bitmap shot = RoomMaps.levelshot(base, id);
                if (shot != null) handler.post(() -> images.get(id).setImageBitmap(shot));
            }
        });
    }

    /**
     * Returns null when every character is allowed, which keeps the input unchanged. Otherwise it
     * builds a copy lazily, starting at the first rejected character: control characters, DEL and
     * the five listed symbols are dropped. For example, typing a"b yields "ab".
     */
    private static CharSequence nameFilter(CharSequence source, int from, int to,
                                           Spanned destination, int dstart, int dend) {
        StringBuilder clean = null;
        for (int index = from; index < to; index++) {
            char value = source.charAt(index);
            boolean allowed = value >= 0x20 && value != 0x7F && "\"\\;%^".indexOf(value) < 0;
            if (!allowed && clean == null)
                clean = new StringBuilder(source.subSequence(from, index));
            else if (allowed && clean != null)
                clean.append(value);
        }
        return clean;
    }

    /** Подсказывает клавиатуре латинскую раскладку (US) или сбрасывает подсказку. */
    static void latinKeyboard(EditText field, boolean passwordField) {
        // Passing null clears the hint, giving back the keyboard's default language.
        field.setImeHintLocales(passwordField ? new LocaleList(Locale.US) : null);
    }

    /**
     * Keeps the whole input when it already matches PASSWORD. Otherwise only ASCII letters and
     * digits are kept; the value < 128 test is needed because isLetterOrDigit also accepts
     * Cyrillic and other letters. For example, "ab-1" becomes "ab1".
     */
    static CharSequence passwordFilter(CharSequence source, int from, int to,
                                       Spanned destination, int dstart, int dend) {
        CharSequence insertion = source.subSequence(from, to);
        Matcher matcher = PASSWORD.matcher(insertion);
        if (matcher.matches()) return null;
        StringBuilder clean = new StringBuilder();
        for (int index = 0; index < insertion.length(); index++) {
            char value = insertion.charAt(index);
            if (value < 128 && Character.isLetterOrDigit(value)) clean.append(value);
        }
        return clean;
    }

    /**
     * Converts dp to pixels by screen density and rounds; for example, 12 at density 2.75 gives
     * 33.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Runs the callback only after each text change, once the Editable has its new content.
     */
    static final class SimpleWatcher implements TextWatcher {
        private final Runnable changed;

        SimpleWatcher(Runnable changed) {
            this.changed = changed;
        }

        @Override
        public void beforeTextChanged(CharSequence value, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence value, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable value) {
            changed.run();
        }
    }
}
