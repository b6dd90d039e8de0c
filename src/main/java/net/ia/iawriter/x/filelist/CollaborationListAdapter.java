/*
 * Turns a list of collaboration texts into rows, each with a markdown-styled preview, a marker for
 * the text the application recorded as recently created, and a menu button. getView reuses or
 * inflates a row, attaches a ViewHolder as its tag the first time, and refills that holder for the
 * current position. All rows share one item click listener, and all menu buttons share one menu
 * listener. Each menu button carries its ViewHolder as its tag, so the menu listener can read
 * which text and position were tapped.
 */
package net.ia.iawriter.x.filelist;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.firebase.CollaborationHelper;

class CollaborationListAdapter extends ArrayAdapter<CollaborationHelper.FirebaseText> {

    private final ArrayList<CollaborationHelper.FirebaseText> mTexts;

    private final LayoutInflater mInflater;

    private final View.OnClickListener mOnMenuClickListener;

    private final View.OnClickListener mOnItemClickListener;

	private final WriterApplication mApplication;

	CollaborationListAdapter(Activity activity, ArrayList<CollaborationHelper.FirebaseText> values, View.OnClickListener onItemClickListener, View.OnClickListener onMenuClickListener) {
        // The same list goes to ArrayAdapter, so its count and mTexts stay in step as long as
        // callers change only this one list.
        super(activity, R.layout.item_collaboration_list, values);
		mApplication = (WriterApplication) activity.getApplication();
		mOnItemClickListener = onItemClickListener;
        mOnMenuClickListener = onMenuClickListener;
		mTexts = values;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // reuse views
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_collaboration_list, parent, false);
        }

        // configure view holder
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // A freshly inflated row has no tag yet; a recycled row already carries its holder, so its
        // views are not looked up again.
        if (viewHolder == null) {
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        // fill data
        viewHolder.setText(position, mTexts.get(position), mApplication, mOnMenuClickListener);

        // The listener is the same for every row, so it has to tell rows apart by the view it
        // receives.
        convertView.setOnClickListener(mOnItemClickListener);

        return convertView;
    }

    /**
     * Caches the row's three views and remembers the last bound text and position, so click
     * handlers that receive this holder as a tag know what was tapped.
     */
    public static final class ViewHolder {
        View mActiveMarker = null;
        View mTextView = null;
        View mMenuButton = null;
        CollaborationHelper.FirebaseText mText = null;
        int mPosition = 0;

        ViewHolder(View row) {
            mActiveMarker = row.findViewById(R.id.active_marker);
            mTextView = row.findViewById(R.id.text);
            mMenuButton = row.findViewById(R.id.context_menu_button);
        }

        /**
         * Rebinds every view on each call, because a recycled row may still show another text's
         * marker, styling or listener.
         */
        void setText(int position, CollaborationHelper.FirebaseText text, WriterApplication application, final View.OnClickListener onMenuClickListener) {
            mPosition = position;
            mText = text;

            // marker
			mActiveMarker.setVisibility(
					(application.mCollaborationRecentlyCreated != null && application.mCollaborationRecentlyCreated.equals(mText.id))
					? View.VISIBLE
					: View.GONE);

			// formatted text
            Spannable content = new SpannableString(mText.content.length() > 750 ? mText.content.substring(0, 750) : mText.content);
			// The parser gets the full range of the preview, which the previous line caps at 750
			// characters, so a long text costs no more than a 750-character parse.
			application.mMarkdownParser.parseArea(content, 0, content.length());

			// The locked colour is applied after parsing, over the whole preview, using the
			// theme's editor_blind attribute.
			if (text.locked) {
                int color = WriterApplication.getThemeColor(R.attr.editor_blind);
                content.setSpan(new ForegroundColorSpan(color), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            ((TextView)mTextView).setText(content);
            ((TextView)mTextView).setTypeface(application.mTypographyHelper.iAWriterMonoSpaceRegular);

            // menu button
            mMenuButton.setOnClickListener(onMenuClickListener);
            // Tagging the button with this holder hands the shared menu listener the text and
            // position of this row.
            mMenuButton.setTag(this);
        }
    }

}
