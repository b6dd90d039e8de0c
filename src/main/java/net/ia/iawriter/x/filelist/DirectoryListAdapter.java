/*
 * Shows folders as rows with their display names. getView reuses or inflates a row, attaches a
 * ViewHolder as its tag the first time, and binds the folder at that position. One click listener
 * serves every row; because the holder is the row's tag and keeps the bound FileInfo, the listener
 * can find which folder was clicked from the view it receives.
 */
package net.ia.iawriter.x.filelist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.filesystem.FileInfo;

class DirectoryListAdapter extends ArrayAdapter<FileInfo> {

    private final ArrayList<FileInfo> mFiles;

    private final LayoutInflater mInflater;

    private final View.OnClickListener mListener;

	DirectoryListAdapter(Activity activity, View.OnClickListener listener, ArrayList<FileInfo> values) {
        // The same list goes to ArrayAdapter, so its count matches mFiles.
        super(activity, R.layout.item_directory_list, values);
		mListener = listener;
		mFiles = values;
		mInflater = activity.getLayoutInflater();
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // reuse views
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_directory_list, parent, false);
        }

        // configure view holder
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // Only a newly inflated row lacks a holder; recycled rows keep the one set here.
        if (viewHolder == null) {
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        // Rebinding on each call replaces any folder left on a recycled row.
        viewHolder.setFile(mFiles.get(position));

        // Every row gets the same listener.
        convertView.setOnClickListener(mListener);

        return convertView;
    }

    public static final class ViewHolder {
        View mFileName = null;
        FileInfo mFile = null;
        ImageView mForwardButton = null;

        ViewHolder(View row) {
            mFileName = row.findViewById(R.id.file_name);
            mForwardButton = row.findViewById(R.id.forward_button);
        }

        /**
         * Stores the folder for the click listener and shows its display name.
         */
        public void setFile(FileInfo file) {
            mFile = file;

            ((TextView)mFileName).setText(file.getDisplayName());
        }
    }
}
