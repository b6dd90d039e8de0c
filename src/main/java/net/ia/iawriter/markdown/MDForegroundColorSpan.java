/*
 * Platform ForegroundColorSpan that also implements MarkdownSpan, handing its color to the
 * superclass.
 */
package net.ia.iawriter.markdown;

import android.text.style.ForegroundColorSpan;

import unnamed.MarkdownSpan;

public class MDForegroundColorSpan extends ForegroundColorSpan implements MarkdownSpan {

    public MDForegroundColorSpan(int color) {
        super(color);
    }
}
