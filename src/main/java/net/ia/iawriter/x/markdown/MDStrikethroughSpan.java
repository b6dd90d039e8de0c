/*
 * Strikethrough span tagged with MDSpan so Markdown styling can be identified.
 */
package net.ia.iawriter.x.markdown;

import android.text.style.StrikethroughSpan;

public class MDStrikethroughSpan extends StrikethroughSpan implements MDSpan {
}
