/*
 * Text-color span carrying the MDSpan marker, so it can be told apart as Markdown styling.
 */
package net.ia.iawriter.x.markdown;

import android.text.style.ForegroundColorSpan;

public class MDForegroundColorSpan extends ForegroundColorSpan implements MDSpan {

    public MDForegroundColorSpan(int color) {
        super(color);
    }
}
