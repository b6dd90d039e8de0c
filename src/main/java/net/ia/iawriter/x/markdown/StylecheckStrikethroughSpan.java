/*
 * Strikethrough span with its own type, told apart from other strikethroughs by class.
 */
package net.ia.iawriter.x.markdown;

import android.text.style.StrikethroughSpan;

public class StylecheckStrikethroughSpan extends StrikethroughSpan {

    public StylecheckStrikethroughSpan() {
        super();
    }

}
