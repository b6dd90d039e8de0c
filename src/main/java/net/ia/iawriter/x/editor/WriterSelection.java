/*
 * Moves the caret or changes the selection of a WriterEditText for keyboard-style navigation,
 * stepping over TypographyHelper.WriterReplacementSpan ranges so they act as single units. The
 * move methods either collapse an existing selection toward one side or move a collapsed caret.
 * The extend methods push the start leftward or the end rightward, and the contract methods pull
 * the opposite end back, collapsing when the target crosses the anchor. Each target comes from a
 * finder that uses the widget's Layout, its text or a locale BreakIterator, and most results then
 * pass through spanJumpLeft or spanJumpRight, which skip spans and clamp to the text bounds.
 * moveUp and moveDown return a reference offset that the caller feeds back in to keep a column
 * across repeated vertical moves.
 */
package net.ia.iawriter.x.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Layout;
import android.text.Spannable;

import java.text.BreakIterator;
import java.util.Locale;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.utilities.TypographyHelper;

/**
 * Holds only static methods and no fields; every method reads the current selection from the
 * widget and writes the new one back through setSelection.
 */
class WriterSelection {


    // Collapsed handlers

    public static void moveLeft(final WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        // A non-empty selection collapses to the side chooseHorizontal picks instead of stepping;
        // a caret at 5 targets 4, and at 0 the -1 target is clamped back to 0 by spanJumpLeft.
        if (selStart != selEnd) {
            int horizontal = chooseHorizontal(widget, -1, selStart, selEnd);
            widget.setSelection(horizontal);
        } else {
            int text = spanJumpLeft(widget, selEnd-1);
            widget.setSelection(text);
        }
    }

    public static void moveRight(final WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        if (selStart != selEnd) {
            int horizontal = chooseHorizontal(widget, 1, selStart, selEnd);
            widget.setSelection(horizontal);
        } else {
            // selEnd+1 can pass the text end; spanJumpRight clamps it to the length.
            int text = spanJumpRight(widget, selEnd+1);
            widget.setSelection(text);
        }
    }

    public static void moveToLeftEdge(final WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        if (selStart != selEnd) {
            int horizontal = chooseHorizontal(widget, -1, selStart, selEnd);
            widget.setSelection(horizontal);
        } else {
            // With dir -1, findEdge gives the line start in a left-to-right paragraph and the line
            // end in a right-to-left one.
            int line = findEdge(widget, selStart, -1);
            int text = spanJumpLeft(widget, line);
            widget.setSelection(text);
        }
    }

    public static void moveToRightEdge(final WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        if (selStart != selEnd) {
            int horizontal = chooseHorizontal(widget, 1, selStart, selEnd);
            widget.setSelection(horizontal);
        } else {
            int line = findEdge(widget, selStart, 1);
            int text = spanJumpRight(widget, line);
            widget.setSelection(text);
        }
    }

    public static void moveWordStart(final WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        if (selStart != selEnd) {
            int horizontal = chooseHorizontal(widget, -1, selStart, selEnd);
            widget.setSelection(horizontal);
        } else {
            // BreakIterator boundaries include the ends of words as well as their starts, so this
            // can stop at the space after the previous word.
            int line = findWordStart(widget, selStart);
            int text = spanJumpLeft(widget, line);
            widget.setSelection(text);
        }
    }

    public static void moveWordEnd(final WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        if (selStart != selEnd) {
            int horizontal = chooseHorizontal(widget, 1, selStart, selEnd);
            widget.setSelection(horizontal);
        } else {
            int line = findWordEnd(widget, selStart);
            int text = spanJumpRight(widget, line);
            widget.setSelection(text);
        }
    }

    public static void moveParagraphStart(final WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        if (selStart != selEnd) {
            int horizontal = chooseHorizontal(widget, -1, selStart, selEnd);
            widget.setSelection(horizontal);
        } else {
            int line = findParagraphStart(widget, selStart);
            int text = spanJumpLeft(widget, line);
            widget.setSelection(text);
        }
    }

    public static void moveParagraphEnd(final WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        if (selStart != selEnd) {
            int horizontal = chooseHorizontal(widget, 1, selStart, selEnd);
            widget.setSelection(horizontal);
        } else {
            int line = findParagraphEnd(widget, selStart);
            int text = spanJumpRight(widget, line);
            widget.setSelection(text);
        }
    }

    /**
     * refPosition is an offset whose horizontal position serves as the column to aim for, and -1
     * means use the caret's own; the caller must keep the return value and pass it to the next
     * vertical move. Example: from offset 40 up onto a shorter line, the caret lands at 20; the
     * next call with reference 40 aims at the x of 40, not of 20.
     */
    public static int moveUp(WriterEditText widget, int refPosition) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        if (selStart != selEnd) {
            // Collapsing a selection lands on its smaller end and drops any saved column.
            int text = spanJumpLeft(widget, Math.min(selStart, selEnd));
            widget.setSelection(text);
            refPosition = -1;
        } else {
            int text = getUpPosition(widget, selEnd, refPosition);
            widget.setSelection(spanJumpLeft(widget, text));
            // Only the first move of a run records its starting offset, so later moves keep aiming
            // at that original column.
            if (refPosition == -1)
                refPosition = selStart;
        }
        return refPosition;
    }

    public static int moveDown(WriterEditText widget, int refPosition) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        if (selStart != selEnd) {
            widget.setSelection(spanJumpRight(widget, Math.max(selStart, selEnd)));
            refPosition = -1;
        } else {
            // Same as moveUp but toward the larger end and the next line.
            widget.setSelection(spanJumpRight(widget, getDownPosition(widget, selEnd, refPosition)));
            if (refPosition == -1)
                refPosition = selStart;
        }
        return refPosition;
    }

    // Extending selection

    public static void extendLeft(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        // Only the start moves while selEnd stays as the anchor; spanJumpLeft raises a start of -1
        // to 0.
        widget.setSelection(spanJumpLeft(widget, selStart-1), selEnd);
    }

    public static void extendRight(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        widget.setSelection(selStart, spanJumpRight(widget, selEnd+1));
    }

    public static void extendToLeftEdge(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        // The edge is taken from the line holding selStart, and from selEnd in extendToRightEdge,
        // so each end is measured on its own line.
        int line = findEdge(widget, selStart, -1);
        int text = spanJumpLeft(widget, line);
        widget.setSelection(text, selEnd);
    }

    public static void extendToRightEdge(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int line = findEdge(widget, selEnd, 1);
        int text = spanJumpRight(widget, line);
        widget.setSelection(selStart, text);
    }

    public static void extendWordStart(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int line = findWordStart(widget, selStart);
        int text = spanJumpLeft(widget, line);
        widget.setSelection(text, selEnd);
    }

    public static void extendWordEnd(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int line = findWordEnd(widget, selEnd);
        int text = spanJumpRight(widget, line);
        widget.setSelection(selStart, text);
    }

    public static void extendParagraphStart(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int line = findParagraphStart(widget, selStart);
        int text = spanJumpLeft(widget, line);
        widget.setSelection(text, selEnd);
    }

    public static void extendParagraphEnd(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int line = findParagraphEnd(widget, selEnd);
        int text = spanJumpRight(widget, line);
        widget.setSelection(selStart, text);
    }

    public static void extendUp(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        // Passing -1 takes the column from selStart itself, so repeated extendUp calls keep no
        // saved column.
        int text = getUpPosition(widget, selStart, -1);
        widget.setSelection(spanJumpLeft(widget, text), selEnd);
    }

    public static void extendDown(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        widget.setSelection(selStart, spanJumpRight(widget, getDownPosition(widget, selEnd, -1)));
    }

    public static void contractLeft(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        // Shrinks from the end by one character, skipping a span if the new end lands inside one.
        widget.setSelection(selStart, spanJumpLeft(widget, selEnd-1));
    }

    public static void contractRight(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        widget.setSelection(spanJumpRight(widget, selStart+1), selEnd);
    }

    public static void contractToLeftEdge(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        // Example: selection 10..30 whose end line starts at 25 becomes 10..25; if that line
        // started at 8, the selection collapses to a caret at 10.
        int line = findEdge(widget, selEnd, -1);
        if (line > selStart)
            widget.setSelection(selStart, line);
        else
            widget.setSelection(selStart);
    }

    public static void contractToRightEdge(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int line = findEdge(widget, selStart, 1);
        if (line < selEnd)
            widget.setSelection(line, selEnd);
        else
            widget.setSelection(selEnd);
    }

    public static void contractWordStart(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        // The word boundary is searched from the moving end (selEnd), while selStart stays fixed.
        int line = findWordStart(widget, selEnd);
        if (line > selStart)
            widget.setSelection(selStart, line);
        else
            widget.setSelection(selStart);
    }

    public static void contractWordEnd(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int line = findWordEnd(widget, selStart);
        if (line < selEnd)
            widget.setSelection(line, selEnd);
        else
            widget.setSelection(selEnd);
    }

    public static void contractParagraphStart(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int line = findParagraphStart(widget, selEnd);
        if (line > selStart)
            widget.setSelection(selStart, line);
        else
            widget.setSelection(selStart);
    }

    public static void contractParagraphEnd(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int line = findParagraphEnd(widget, selStart);
        if (line < selEnd)
            widget.setSelection(line, selEnd);
        else
            widget.setSelection(selEnd);
    }

    public static void contractUp(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        // Unlike extendUp, this target is not passed through spanJumpLeft.
        int text = getUpPosition(widget, selEnd, -1);
        if (text > selStart)
            widget.setSelection(selStart, text);
        else
            widget.setSelection(selStart);
    }

    public static void contractDown(WriterEditText widget) {
        int selStart = widget.getSelectionStart();
        int selEnd = widget.getSelectionEnd();
        int text = getDownPosition(widget, selStart, -1);
        if (text < selEnd)
            widget.setSelection(text, selEnd);
        else
            widget.setSelection(selEnd);
    }

    // If you're coming in on the right side, jump over.
    private static int spanJumpLeft(WriterEditText widget, int originalOffset) {
        // getSpans with an empty range returns spans touching the offset, and the jump happens
        // only when exactly one is found. Example: span 10..15 with offset 14, its last character,
        // gives 9, just before the span.
        Spannable text = widget.getText();
        int offset = originalOffset;
        TypographyHelper.WriterReplacementSpan spans[] = text.getSpans(offset, offset, TypographyHelper.WriterReplacementSpan.class);
        if (spans.length == 1) {
            int startSpanOffset = text.getSpanStart(spans[0]);
            if (offset == text.getSpanEnd(spans[0]) - 1) {
                offset = startSpanOffset - 1;
            }
        }
        // Callers can pass -1, for example selStart-1 at the text start, so the result is floored
        // at 0.
        return offset >= 0 ? offset : 0;
    }

    // If you're coming in on the left side, jump over.
    private static int spanJumpRight(WriterEditText widget, int originalOffset) {
        // Example: span 10..15 with offset 11, one step into it, gives 16, past the span end.
        Spannable text = widget.getText();
        int offset = originalOffset;
        TypographyHelper.WriterReplacementSpan spans[] = text.getSpans(offset, offset, TypographyHelper.WriterReplacementSpan.class);
        if (spans.length == 1) {
            int startSpanOffset = text.getSpanStart(spans[0]);
            int endSpanOffset = text.getSpanEnd(spans[0]);
            if (offset == startSpanOffset + 1) {
                offset = endSpanOffset + 1;
            }
        }
        int length = widget.getText().length();
        // Caps offsets such as selEnd+1 or endSpanOffset+1 at the text length.
        return offset > length ? length : offset;
    }

    // Same paragraph direction: keep the horizontal position, otherwise go to the line start.
    private static int getUpPosition(WriterEditText widget, int offset, int refPosition) {
        // getOffsetForHorizontal gives the offset on the previous line nearest the reference x. If
        // that line's paragraph direction differs, x is not comparable and its start is used
        // instead. On the first line the result is 0, the text start.
        final Layout layout = widget.getLayout();
        int line = layout.getLineForOffset(offset);
        if (line > 0) {
            if (layout.getParagraphDirection(line) == layout.getParagraphDirection(line - 1)) {
                return layout.getOffsetForHorizontal(line - 1, refPosition == -1 ? layout.getPrimaryHorizontal(offset) : layout.getPrimaryHorizontal(refPosition));
            }
            return layout.getLineStart(line - 1);
        }
        return 0;
    }

    private static int getDownPosition(WriterEditText widget, int offset, int refPosition) {
        final Layout layout = widget.getLayout();

        int line = layout.getLineForOffset(offset);
        // On the last line the caret goes to the text end, mirroring getUpPosition returning 0 on
        // the first line.
        if (line < layout.getLineCount() - 1) {
            if (layout.getParagraphDirection(line) == layout.getParagraphDirection(line + 1)) {
                return layout.getOffsetForHorizontal(line + 1, refPosition == -1 ? layout.getPrimaryHorizontal(offset) : layout.getPrimaryHorizontal(refPosition));
            }
            return layout.getLineStart(line + 1);
        }
        return widget.length();
    }

    private static int findParagraphStart(WriterEditText widget, int offset) {
        Spannable text = widget.getText();
        // When the character before the offset lies in a single span, the search restarts from the
        // span start so it cannot stop inside the span.
        TypographyHelper.WriterReplacementSpan spans[] = text.getSpans(offset-1, offset-1, TypographyHelper.WriterReplacementSpan.class);
        if (spans.length == 1) {
            offset = text.getSpanStart(spans[0]);
        }

        // Skipping line breaks just before the offset lets a caret already at a paragraph start
        // move on to the previous paragraph. Example: in "ab\n\ncd" from 4 this loop stops at 2,
        // and the next loop walks back to 0.
        for (; offset > 0; offset--) {
            if (text.charAt(offset - 1) != '\r' && text.charAt(offset - 1) != '\n') {
                break;
            }
        }

        // Walks back to just after the preceding break or to 0; from 6 in "ab\n\ncd" this stops at
        // 4.
        for (; offset > 0; offset--) {
            if (text.charAt(offset - 1) == '\r' || text.charAt(offset - 1) == '\n') {
                break;
            }
        }

        return offset;
    }

    private static int findParagraphEnd(WriterEditText widget, int offset) {
        Spannable text = widget.getText();

        // Mirror of findParagraphStart. In "ab\n\ncd", from 2 the first loop skips the breaks to 4
        // and the second loop walks to 6; from 0 the result is 2.
        for (; offset < text.length(); offset++) {
            if (text.charAt(offset) != '\r' && text.charAt(offset) != '\n') {
                break;
            }
        }

        for (; offset < text.length(); offset++) {
            if (text.charAt(offset) == '\r' || text.charAt(offset) == '\n') {
                break;
            }
        }

        return offset;
    }

    public static int findWordStart(WriterEditText widget, int inText) {
        int retValue = inText;

        // The word rules follow the application's configured locale. The iterator is built over a
        // String copy of the whole text on each call.
        Context context = WriterApplication.getContext();
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        BreakIterator wb = BreakIterator.getWordInstance(locale);
        wb.setText(widget.getText().toString());
        // preceding gives the last boundary before the offset. In "hello world" the boundaries are
        // 0, 5, 6 and 11, so 8 gives 6 and 6 gives 5. At 0 there is none, and DONE maps to 0.
        retValue = wb.preceding(retValue);
        if (retValue == BreakIterator.DONE) {
            retValue = 0;
        }

        return retValue;
    }

    public static int findWordEnd(WriterEditText widget, int inText) {
        int retValue = inText;

        Context context = WriterApplication.getContext();
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        BreakIterator wb = BreakIterator.getWordInstance(locale);
        wb.setText(widget.getText().toString());
        // following gives the next boundary after the offset. In "hello world", 0 gives 5 and 5
        // gives 6; DONE at the end maps to the text length.
        retValue = wb.following(retValue);
        if (retValue == BreakIterator.DONE) {
            retValue = widget.length();
        }

        return retValue;
    }

    private static int findEdge(WriterEditText widget, int offset, int dir) {
        final Layout layout = widget.getLayout();
        int line = layout.getLineForOffset(offset);
        // dir times the paragraph direction (1 for left-to-right, -1 for right-to-left) is
        // negative when the visual edge asked for is the logical line start, for example left in a
        // left-to-right paragraph.
        if (dir * layout.getParagraphDirection(line) < 0) {
            return layout.getLineStart(line);
        } else {
            int end = layout.getLineEnd(line);
            if (line == layout.getLineCount() - 1) {
                return end;
            } else {
                // On a line that is not the last, getLineEnd is the first offset of the next line,
                // so end-1 keeps the caret on this line; the last line has no following line, so
                // its end is used as is.
                return end - 1;
            }
        }
    }

    private static int chooseHorizontal(WriterEditText widget, int direction, int off1, int off2) {
        Layout layout = widget.getLayout();
        if (layout.getLineForOffset(off1) ==
                layout.getLineForOffset(off2)) {
            // On one line the pixel positions decide: for direction -1 the offset further left
            // wins, otherwise the one further right. Example: selection 3..8 on a left-to-right
            // line moving left gives 3.
            final float horiz1 = layout.getPrimaryHorizontal(off1);
            final float horiz2 = layout.getPrimaryHorizontal(off2);
            if (direction < 0)
                if (horiz1 < horiz2) {
                    // Whichever side wins, off1 is always passed through spanJumpLeft and off2
                    // through spanJumpRight.
                    return spanJumpLeft(widget, off1);
                } else {
                    return spanJumpRight(widget, off2);
                }
            else
            if (horiz1 > horiz2)  {
                return spanJumpLeft(widget,off1);
            } else
                return spanJumpRight(widget, off2);
        }

        // Across lines, a direction that matches off1's paragraph direction picks the larger
        // offset, otherwise the smaller. In left-to-right text, right gives the later offset and
        // left the earlier one.
        if (layout.getParagraphDirection(
                layout.getLineForOffset(off1)) == direction)
        {
            if (off1 > off2) {
                return spanJumpLeft(widget, off1);
            } else {
                return spanJumpRight(widget, off2);
            }
        } else {
            if (off2 > off1) {
                return spanJumpLeft(widget, off1);
            } else {
                return spanJumpRight(widget, off2);
            }
        }
    }
}
