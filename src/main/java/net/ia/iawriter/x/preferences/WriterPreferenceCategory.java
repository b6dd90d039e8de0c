/*
 * Centers each preference category's title horizontally and vertically once the framework binds
 * the category's row view; the three constructors only pass their arguments on to
 * PreferenceCategory.
 */
package net.ia.iawriter.x.preferences;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * This class is used to center the title of each PreferenceCategory.
 */
public class WriterPreferenceCategory extends PreferenceCategory {

    public WriterPreferenceCategory(Context context) {
        super(context);
    }

    public WriterPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WriterPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        // The base binding runs first, so the title view is filled in before its gravity is
        // changed here.
        super.onBindView(view);

        TextView title = view.findViewById(android.R.id.title);
        // A row layout without a view of id android.R.id.title is left as it is.
        if (title != null) {
            title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
    }
}
