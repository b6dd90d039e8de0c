/*
 * Draws the soft-keyboard extension row: the standard KeyboardView rendering, plus a thin vertical
 * separator at the right edge of each key whose first code is 22 or 40, with the separator
 * drawable picked from the application's night and abyss settings.
 */
package net.ia.iawriter.x.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.List;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

public class KeyboardExtensionView extends KeyboardView {
    Context mContext;

    public KeyboardExtensionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Relies on a keyboard having been set on the view before it draws.
        List<Keyboard.Key> keys = getKeyboard().getKeys();

        for(Keyboard.Key key: keys) {
            // Only the first entry of each key's codes is checked.
            if(key.codes[0] == 22 || key.codes[0] == 40) {
                // Draw a separator at the right edge of the key
                Drawable dr = mContext.getResources().getDrawable(
                        ((WriterApplication)mContext.getApplicationContext()).isNightMode() ?
                                (((WriterApplication)mContext.getApplicationContext()).isNightModeAbyssSelected() ?
                                R.drawable.key_separator_abyss :
                                R.drawable.key_separator_night) :
                                R.drawable.key_separator_day
                );

                if(dr != null) {
                    // One pixel wide at the key's right edge, covering the middle half of its
                    // height: y 0 and height 100 give 25 to 75, while integer division makes
                    // height 10 give 2 to 6.
                    dr.setBounds(key.x + key.width - 1, key.y + key.height / 4, key.x + key.width, key.y + key.height / 4 * 3);
                    dr.draw(canvas);
                }
            }
        }
    }
}
