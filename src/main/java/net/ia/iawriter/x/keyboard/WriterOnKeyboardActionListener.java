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
        long now = System.currentTimeMillis();
        KeyEvent e;

        int ch;
        // 4096 is KeyEvent.META_CTRL_ON, so every key is sent with Ctrl held. 4097 adds Shift and
        // 4098 adds Alt.
        int metaState = 4096; // Default
        switch(primaryCode) {
            case 48: // '0' -> Ctrl + Alt + L
                ch = 40;
                metaState = 4098;
                break;
            case 43: // '+' -> Ctrl + Shift + L
                ch = 40;
                metaState = 4097;
                break;
            case 34: // '"' -> Ctrl + Shift + K
                ch = 39;
                metaState = 4097;
                break;
            case 46: // '.' -> Ctrl + Shift + Z
                ch = 54;
                metaState = 4097;
                break;
            // Any other code is sent unchanged as a key code, so the keyboard's codes have to be
            // KeyEvent key codes.
            default: ch = primaryCode; break;
        }

        // Only a key-down event is sent. No matching key-up follows.
        e = new KeyEvent(
                now,
                now,
                KeyEvent.ACTION_DOWN,
                ch,
                0,
                metaState,
                0,
                0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE
        );

        // Sent through onKeyPreIme, so the target handles the key before any input method sees it.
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
