/*
 * Platform UnderlineSpan that also implements MarkdownSpan, with no code of its own.
 */
package net.ia.iawriter.markdown;

import android.text.style.UnderlineSpan;

import unnamed.MarkdownSpan;

public class MDUnderlineSpan extends UnderlineSpan implements MarkdownSpan {
}
