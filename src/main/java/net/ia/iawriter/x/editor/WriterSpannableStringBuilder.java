package net.ia.iawriter.x.editor;

import android.text.SpanWatcher;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UpdateLayout;

import java.lang.reflect.Array;

import net.ia.iawriter.x.markdown.StylecheckForegroundColorSpan;
import net.ia.iawriter.x.markdown.StylecheckStrikethroughSpan;

/**
 * The editor's text. Between startSilentMode and stopSilentMode, span changes are not reported
 * one by one to the SpanWatchers (the TextView and its layout); stopSilentMode then reports the
 * whole changed range once. It also keeps the style-check marks apart from the Markdown spans.
 */
public class WriterSpannableStringBuilder extends SpannableStringBuilder {

    /**
     * Set over the changed range when silent mode ends. As an UpdateLayout span its arrival makes
     * the layout reflow and redraw that range.
     */
    private final UpdateLayout mRefreshSpan = new UpdateLayout() {
    };

    private int mSilentDepth = 0;
    private int mDirtyStart = -1;
    private int mDirtyEnd = -1;

    public WriterSpannableStringBuilder(CharSequence text) {
        super(text);
    }

    /**
     * Calls nest; only the outermost stopSilentMode reports.
     */
    public void startSilentMode() {
        mSilentDepth++;
    }

    public void stopSilentMode() {
        if (mSilentDepth == 0 || --mSilentDepth > 0) {
            return;
        }
        if (mDirtyStart != -1) {
            int start = Math.min(mDirtyStart, length());
            int end = Math.min(mDirtyEnd, length());
            mDirtyStart = -1;
            mDirtyEnd = -1;
            // Added with watchers listening, removed without, so the range is laid out once.
            setSpan(mRefreshSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSilentDepth++;
            removeSpan(mRefreshSpan);
            mSilentDepth--;
        }
    }

    /**
     * Marks start..end as a style-check finding. New spans are made on every call, so each piece
     * of a split finding keeps its own mark; the given spans only supply the kind and colour.
     */
    public void addStyleCheckSpan(StrikethroughSpan strikethroughSpan, ForegroundColorSpan foregroundSpan, int start, int end) {
        setSpan(new StylecheckStrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setSpan(new StylecheckForegroundColorSpan(foregroundSpan.getForegroundColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Removes every style-check mark and leaves all other spans, the Markdown ones included.
     */
    public void removeStylecheckSpans() {
        for (StylecheckStrikethroughSpan span : getSpans(0, length(), StylecheckStrikethroughSpan.class)) {
            removeSpan(span);
        }
        for (StylecheckForegroundColorSpan span : getSpans(0, length(), StylecheckForegroundColorSpan.class)) {
            removeSpan(span);
        }
    }

    @Override
    public void setSpan(Object what, int start, int end, int flags) {
        if (mSilentDepth > 0) {
            markDirty(start, end);
        }
        super.setSpan(what, start, end, flags);
    }

    @Override
    public void removeSpan(Object what) {
        if (mSilentDepth > 0 && getSpanStart(what) != -1) {
            markDirty(getSpanStart(what), getSpanEnd(what));
        }
        super.removeSpan(what);
    }

    /**
     * SpannableStringBuilder finds the watchers to notify through this method, so in silent mode
     * it finds none.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
        if (mSilentDepth > 0 && kind == SpanWatcher.class) {
            return (T[]) Array.newInstance(kind, 0);
        }
        return super.getSpans(queryStart, queryEnd, kind);
    }

    private void markDirty(int start, int end) {
        mDirtyStart = mDirtyStart == -1 ? start : Math.min(mDirtyStart, start);
        mDirtyEnd = Math.max(mDirtyEnd, end);
    }
}
