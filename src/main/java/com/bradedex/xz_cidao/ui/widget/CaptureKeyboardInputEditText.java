/*
 * Turns hardware key presses into short strings for a listener while capture is on, and otherwise
 * handles keys as a normal edit text does. Keys are redirected only when capture is enabled and a
 * listener is set.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * A hidden edit text that keeps the focus in a challenge and hands every hardware key to its
 * listener: the typed character, or "DEL", "ENTER", "ESC".
 */
public class CaptureKeyboardInputEditText extends EditText {

    public interface CaptureKeyboardListener {
        void onKeyCaptured(String string);
    }

    private CaptureKeyboardListener captureListener;
    private boolean captureEnabled;

    public CaptureKeyboardInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaptureListener(CaptureKeyboardListener listener) {
        captureListener = listener;
    }

    /**
     * Focusability follows the flag, so a disabled field can't take focus, and enabling grabs
     * focus at once.
     */
    public void setCaptureEnabled(boolean enabled) {
        captureEnabled = enabled;
        setFocusable(enabled);
        setFocusableInTouchMode(enabled);
        if (enabled) {
            requestCaptureFocus();
        }
    }

    /**
     * Does nothing while capture is off, so callers may call it freely to take focus back.
     */
    public void requestCaptureFocus() {
        if (captureEnabled) {
            requestFocus();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!captureEnabled || captureListener == null) {
            return super.onKeyDown(keyCode, event);
        }
        String key;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                key = "DEL";
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                key = "ENTER";
                break;
            case KeyEvent.KEYCODE_ESCAPE:
                key = "ESC";
                break;
            default:
                // getUnicodeChar applies the event's meta state, so Shift with A gives "A"; keys
                // with no character return 0 and take the normal path.
                int ch = event.getUnicodeChar();
                if (ch == 0) {
                    return super.onKeyDown(keyCode, event);
                }
                key = String.valueOf((char) ch);
                break;
        }
        captureListener.onKeyCaptured(key);
        // Consuming the key keeps the edit text from inserting or deleting anything itself.
        return true;
    }
}
