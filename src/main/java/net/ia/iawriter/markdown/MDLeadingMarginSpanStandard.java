/*
 * Platform standard leading-margin span that also implements MarkdownSpan, handing its margin to
 * the superclass.
 */
package net.ia.iawriter.markdown;

import android.text.style.LeadingMarginSpan;

import unnamed.MarkdownSpan;

public class MDLeadingMarginSpanStandard extends LeadingMarginSpan.Standard implements MarkdownSpan {

    public MDLeadingMarginSpanStandard(int margin) {
        super(margin);
    }
}
