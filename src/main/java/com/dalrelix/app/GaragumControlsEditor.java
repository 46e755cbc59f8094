/*
 * Builds a hidden card on the game overlay with a title, a key button and a done button, and hands
 * the host two entry points: drag() for touches on the controls and onKey() for key events, both
 * of which act only while the card is visible. open() loads the current activate binding before
 * showing the card. done() writes each control's position in pixels under its name plus "_x" and
 * "_y", stores the chosen key and hides the card. restore() reads those positions back when a
 * control is created, so it must run before the control is first laid out.
 */
package com.dalrelix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

/** Редактор управления поверх игры: кнопки перетаскиваются на новые места, а действию
 *  назначается клавиша. «Готово» сохраняет и то и другое; следующий запуск берёт их отсюда. */
final class GaragumControlsEditor {
    /**
     * The positions have their own preferences file, apart from the one KeyBindingsManager keeps
     * the key in.
     */
    private static final String PREFS = "garagum_controls";
    private static final String ACTIVATE = "activateBtn";

    private static final int COLOR_TEXT = 0xFFF4F1EA;
    private static final int COLOR_ACCENT = 0xFFF2C21B;

    private final ETLActivity activity;
    /** Кнопки по именам, под которыми хранятся их места. */
    private final Map<String, View> controls;
    /**
     * The card's visibility is the editor's open state: isOpen() reads it and done() hides it.
     */
    private final LinearLayout bar;
    private final TextView keyButton;

    /** Клавиша действия до «Готово»; -1 — без клавиши. */
    private int key = -1;
    /**
     * Set by a tap on the key button and cleared by the next key down or by done(); onKey() claims
     * keys only while it is set.
     */
    private boolean waitingKey;
    /**
     * The control taken by the last ACTION_DOWN; moves reported for any other view are ignored.
     */
    private View dragged;
    /**
     * Offset from the finger to the view's corner, so the control keeps its grip instead of
     * jumping: view X 500 and finger 520 give dragX -20, and a finger moved to 600 puts X at 580.
     */
    private float dragX, dragY;

    GaragumControlsEditor(ETLActivity activity, ViewGroup overlay, Map<String, View> controls) {
        this.activity = activity;
        this.controls = controls;

        bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        bar.setPadding(dp(14), dp(10), dp(14), dp(12));
        // Clickable, so touches on the card are consumed and never reach the game beneath it.
        bar.setClickable(true);
        GradientDrawable card = new GradientDrawable();
        card.setCornerRadius(dp(16));
        card.setColor(0xE6181512);
        card.setStroke(dp(1), 0x26FFFFFF);
        bar.setBackground(card);
        bar.setVisibility(View.GONE);

        TextView title = new TextView(activity);
        title.setText(R.string.garagum_controls_title);
        title.setTextColor(COLOR_ACCENT);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        bar.addView(title);

        keyButton = addButton(v -> {
            waitingKey = true;
            showKey();
        });
        addButton(v -> done()).setText(R.string.garagum_controls_done);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlay.addView(bar, p);
    }

    /** Ставит кнопку на место, сохранённое редактором, если оно есть. */
    static void restore(Context context, String name, View control) {
        SharedPreferences prefs = prefs(context);
        // Only "_x" is checked because done() always writes "_x" and "_y" together; a control that
        // was never saved keeps the layout its caller gave it.
        if (!prefs.contains(name + "_x")) return;
        ViewGroup.LayoutParams old = control.getLayoutParams();
        // Без правил RelativeLayout считает поля от левого верхнего угла.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(old.width, old.height);
        p.leftMargin = prefs.getInt(name + "_x", 0);
        p.topMargin = prefs.getInt(name + "_y", 0);
        control.setLayoutParams(p);
    }

    boolean isOpen() {
        return bar.getVisibility() == View.VISIBLE;
    }

    void open() {
        // The stored key is read again on each opening, so a key picked but not confirmed with
        // done is dropped.
        key = KeyBindingsManager.getKeyBinding(ACTIVATE);
        waitingKey = false;
        showKey();
        bar.setVisibility(View.VISIBLE);
    }

    /** Тянет кнопку за палец, пока редактор открыт. */
    boolean drag(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = v;
                dragX = v.getX() - e.getRawX();
                dragY = v.getY() - e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != v) break;
                ViewGroup parent = (ViewGroup) v.getParent();
                // Кнопка не уходит за край экрана.
                v.setX(Math.max(0, Math.min(e.getRawX() + dragX, parent.getWidth() - v.getWidth())));
                v.setY(Math.max(0, Math.min(e.getRawY() + dragY, parent.getHeight() - v.getHeight())));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = null;
                break;
            default:
                break;
        }
        // Every action is consumed, so while the editor is open a control never does its usual
        // job.
        return true;
    }

    /** Отпускает перетаскиваемую кнопку там, где она сейчас. */
    void cancelDrag() {
        // Only the reference is dropped; the view stays at its current X/Y, which done() saves
        // later.
        dragged = null;
    }

    /** Пока редактор ждёт клавишу, нажатие достаётся ему; Назад снимает клавишу. */
    boolean onKey(KeyEvent e) {
        // Returning false lets ETLActivity pass the key on to the game.
        if (!isOpen() || !waitingKey) return false;
        // Only the key down chooses the key, but its key up is claimed too, because waitingKey is
        // already cleared only after the down.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            key = e.getKeyCode() == KeyEvent.KEYCODE_BACK ? -1 : e.getKeyCode();
            waitingKey = false;
            showKey();
        }
        return true;
    }

    private void done() {
        SharedPreferences.Editor prefs = prefs(activity).edit();
        for (Map.Entry<String, View> control : controls.entrySet()) {
            // Positions are whole pixels, not dp, taken from getX/getY, which include the
            // translation that setX applied while dragging.
            prefs.putInt(control.getKey() + "_x", Math.round(control.getValue().getX()));
            prefs.putInt(control.getKey() + "_y", Math.round(control.getValue().getY()));
        }
        prefs.apply();
        // -1, from Back or from no choice at all, clears the binding.
        KeyBindingsManager.setKeyBinding(ACTIVATE, key);
        dragged = null;
        waitingKey = false;
        bar.setVisibility(View.GONE);
    }

    private void showKey() {
        if (waitingKey) {
            keyButton.setText(R.string.garagum_controls_key_wait);
        } else {
            // The key is named after its KeyEvent constant without the prefix, e.g.
            // KEYCODE_VOLUME_UP shows as VOLUME_UP.
            keyButton.setText(activity.getString(R.string.garagum_controls_key, key == -1
                    ? activity.getString(R.string.garagum_controls_key_none)
                    : KeyEvent.keyCodeToString(key).replace("KEYCODE_", "")));
        }
    }

    /**
     * Each button goes at full width below the ones added before it, so the key button sits above
     * Done.
     */
    private TextView addButton(View.OnClickListener onClick) {
        TextView button = new TextView(activity);
        button.setBackgroundResource(R.drawable.garagum_pill);
        button.setTextColor(COLOR_TEXT);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(44));
        button.setPadding(dp(18), dp(9), dp(18), dp(9));
        button.setOnClickListener(onClick);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(8);
        bar.addView(button, p);
        return button;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * E.g. at density 2.0, 14 dp gives 28 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
