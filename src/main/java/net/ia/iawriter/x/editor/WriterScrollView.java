package net.ia.iawriter.x.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The editor's ScrollView. It reports every scroll position change to one listener, which the
 * editor uses to leave focus mode when the user scrolls away.
 */
public class WriterScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener mScrollViewListener = null;

    public WriterScrollView(Context context) {
        super(context);
    }

    public WriterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WriterScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; null stops the reports.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(x, y, oldx, oldy);
        }
    }
}
