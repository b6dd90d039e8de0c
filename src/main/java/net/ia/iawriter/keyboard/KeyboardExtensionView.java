/*
 * Keyboard view that, after the normal key drawing, paints a thin separator at the right edge of
 * each key whose first code is 22 or 40, in a day, night or abyss variant.
 */
package net.ia.iawriter.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.List;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

public class KeyboardExtensionView extends KeyboardView {

	Context context;

	public KeyboardExtensionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		for (Keyboard.Key aKey : keys) {

			// Draw a separator line after the keys with codes 22 and 40
			if (aKey.codes[0] == 22 || aKey.codes[0] == 40) {

				// The variant follows e(), then f() for the two dark ones; the drawable is looked
				// up on every draw.
				Drawable dr = context.getResources().getDrawable(
						((WriterApplication) context.getApplicationContext()).e() ? 
								((WriterApplication) context.getApplicationContext()).f() ?
										R.drawable.key_separator_abyss : 
											R.drawable.key_separator_night 
										: R.drawable.key_separator_day);
				if (dr != null) {
					// Gives a 1-pixel strip over the middle half of the key: x=100, width=60, y=0,
					// height=80 yields left 159, right 160, top 20, bottom 60.
					int left = aKey.x + aKey.width - 1;
					int top = aKey.y + aKey.height / 4;
					int right = aKey.x + aKey.width;
					int bottom = aKey.y + (aKey.height / 4 * 3);
					dr.setBounds(left, top, right, bottom);
					dr.draw(canvas);
				}
			}
		}
	}
}
