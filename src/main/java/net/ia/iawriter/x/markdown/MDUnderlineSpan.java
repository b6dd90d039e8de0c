/*
 * Underline styling carrying the MDSpan marker, separating Markdown spans from other spans.
 */
package net.ia.iawriter.x.markdown;

import android.text.style.UnderlineSpan;

public class MDUnderlineSpan extends UnderlineSpan implements MDSpan {
}
