package net.ia.iawriter.x.editor.searchDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The quick-search panel. It lies over the dimmed layer that closes the search on touch, so it
 * keeps every touch that lands on it and no child handles: a tap on the panel's own background
 * must not fall through and close the search.
 */
public class LinearLayoutSearch extends LinearLayout {

    public LinearLayoutSearch(Context context) {
        super(context);
    }

    public LinearLayoutSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        return true;
    }
}
