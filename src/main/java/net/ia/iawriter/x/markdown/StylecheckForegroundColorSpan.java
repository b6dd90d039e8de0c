/*
 * Foreground colour span with its own type, so it can be told apart from other colour spans by
 * class.
 */
package net.ia.iawriter.x.markdown;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;

public class StylecheckForegroundColorSpan extends ForegroundColorSpan {

    public StylecheckForegroundColorSpan(@ColorInt int color) {
        super(color);
    }

}
