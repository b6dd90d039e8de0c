/*
 * Leading-margin span carrying the MDSpan marker; one argument indents every line equally, two set
 * the first-line and remaining-line margins separately.
 */
package net.ia.iawriter.x.markdown;

import android.text.style.LeadingMarginSpan;

public class MDLeadingMarginSpanStandard extends LeadingMarginSpan.Standard implements MDSpan {


    public MDLeadingMarginSpanStandard(int every) {
        super(every);
    }

    public MDLeadingMarginSpanStandard(int first, int rest) {
        super(first, rest);
    }
}
