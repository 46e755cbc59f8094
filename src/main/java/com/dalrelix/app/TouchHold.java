/*
 * Turns raw multi-touch events into a single press and release pair by keeping a finger counter in
 * each listener.
 */
package com.dalrelix.app;

import android.view.MotionEvent;
import android.view.View;

/** Кнопка при удержании: {@code onPress} на первом пальце, {@code onRelease} после подъема
 *  последнего. CANCEL тоже отпускает уже нажатую кнопку. */
final class TouchHold {

    interface Listener {
        void onPress();
        void onRelease();
    }

    private TouchHold() {
    }

    static View.OnTouchListener bind(final Listener listener) {
        return new View.OnTouchListener() {
            // The counter lives in the returned listener, so views bound through separate bind
            // calls keep separate counts.
            private int fingers;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (++fingers == 1) {
                            listener.onPress();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        // The guard ignores an up event when no finger is counted, so the count
                        // never goes negative and onRelease is not called twice.
                        if (fingers > 0 && --fingers == 0) {
                            listener.onRelease();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (fingers > 0) {
                            fingers = 0;
                            listener.onRelease();
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes every event, so the view keeps receiving the later moves
                // and ups of the gesture.
                return true;
            }
        };
    }
}
