/*
 * Platform StrikethroughSpan that also implements MarkdownSpan, with no code of its own.
 */
package net.ia.iawriter.markdown;

import android.text.style.StrikethroughSpan;

import unnamed.MarkdownSpan;

public class MDStrikethroughSpan extends StrikethroughSpan implements MarkdownSpan {
}
