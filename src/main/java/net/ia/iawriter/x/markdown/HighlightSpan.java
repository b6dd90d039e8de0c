/*
 * Background-color span carrying the MDSpan marker; the no-argument form uses a fixed hex color,
 * the other takes any color int.
 */
package net.ia.iawriter.x.markdown;

import android.graphics.Color;
import android.text.style.BackgroundColorSpan;

public class HighlightSpan extends BackgroundColorSpan implements MDSpan {

    public HighlightSpan() {
        super(Color.parseColor("#fefe04"));
    }

    public HighlightSpan(int color) {
        super(color);
    }
}
