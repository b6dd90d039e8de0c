/*
 * Turns soft-keyboard key presses into key-down events sent directly to an EditText through
 * onKeyPreIme. onKey maps four character codes to Ctrl+Alt or Ctrl+Shift shortcuts on L, K or Z,
 * and any other primary code is used directly as an Android key code with Ctrl held. Only onKey
 * acts; the press, release, text and swipe callbacks do nothing.
 */
package net.ia.iawriter.x.keyboard;

import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.widget.EditText;

/** Forwards keyboard keys to the target view as key events */
public class WriterOnKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {
    private EditText mTarget;

    public WriterOnKeyboardActionListener(EditText target) {
        this.mTarget = target;
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Used as both down time and event time; only ACTION_DOWN is sent, with no matching
        // ACTION_UP.
        long now = System.currentTimeMillis();
        KeyEvent e;

        int keyCode;
        int metaState = KeyEvent.META_CTRL_ON; // Default
        switch(primaryCode) {
            case 48: // '0' -> Ctrl + Alt + L
                keyCode = KeyEvent.KEYCODE_L;
                metaState = KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON;
                break;
            case 43: // '+' -> Ctrl + Shift + L
                keyCode = KeyEvent.KEYCODE_L;
                metaState = KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON;
                break;
            case 34: // '"' -> Ctrl + Shift + K
                keyCode = KeyEvent.KEYCODE_K;
                metaState = KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON;
                break;
            case 46: // '.' -> Ctrl + Shift + Z
                keyCode = KeyEvent.KEYCODE_Z;
                metaState = KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON;
                break;
            // Any other primary code is taken as an Android KeyEvent key code and sent with Ctrl
            // alone.
            default: keyCode = primaryCode; break;
        }

        // Repeat count, device id and scan code are all 0, and the flags mark the event as coming
        // from a soft keyboard that keeps touch mode.
        e = new KeyEvent(
                now,
                now,
                KeyEvent.ACTION_DOWN,
                keyCode,
                0,
                metaState,
                0,
                0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE
        );

        // Delivered through onKeyPreIme, so the target's pre-IME key handling receives the
        // shortcut.
        this.mTarget.onKeyPreIme(e.getKeyCode(), e);
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }
}
