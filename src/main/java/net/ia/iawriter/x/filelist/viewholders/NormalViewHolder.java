/*
 * Binds one file-list row from a FileInfo. It sets the display name and shows the active marker
 * only when the row is active. Files get a relative modified time measured against now and the
 * file background colour, while directories hide the time, get the directory colour and show the
 * forward button. Both theme colours are resolved once per holder in the constructor and reused on
 * every bind.
 */
package net.ia.iawriter.x.filelist.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.FileInfo;

public class NormalViewHolder extends RecyclerView.ViewHolder {

    /**
     * Kept as a plain View so subclasses can treat it as a different TextView subtype, as
     * EditViewHolder does with its edit text.
     */
    public View mFileName = null;
    public FileInfo mFile = null;

    private TextView mMetadata = null;
    private ImageView mForwardButton = null;
    private View mBackground = null;
    private View mActiveMarker = null;

    private final int mFileBackgroundColor;
    private final int mDirectoryBackgroundColor;

    public NormalViewHolder(View itemView) {
        super(itemView);
        mFileName = itemView.findViewById(R.id.file_name);

        mMetadata = itemView.findViewById(R.id.file_metadata);
        mForwardButton = itemView.findViewById(R.id.forward_button);
        mBackground = itemView.findViewById(R.id.background);
        mActiveMarker = itemView.findViewById(R.id.active_marker);

        mFileBackgroundColor = WriterApplication.getThemeColor(R.attr.file_list_item_file_background);
        mDirectoryBackgroundColor = WriterApplication.getThemeColor(R.attr.file_list_item_directory_background);
    }

    public void bind(FileInfo file, int k, boolean active) {
        // Stores the bound entry so code that holds this holder can read which file the row shows.
        mFile = file;

        ((TextView) mFileName).setText(file.getDisplayName());

        if (active) {
            mActiveMarker.setVisibility(View.VISIBLE);
        } else {
            mActiveMarker.setVisibility(View.GONE);
        }

        // Some row layouts have no file_metadata view, so the time is set only when the view was
        // found.
        if(mMetadata != null) {

            if (file.isDirectory()) {
                mMetadata.setVisibility(View.GONE);
            } else {
                mMetadata.setVisibility(View.VISIBLE);
                mMetadata.setText(FileInfo.getRelativeTime(file.getLastModified(), new Date()));
            }
        }

        if (file.isDirectory()) {
            mBackground.setBackgroundColor(mDirectoryBackgroundColor);
            mForwardButton.setVisibility(View.VISIBLE);
        } else {
            mBackground.setBackgroundColor(mFileBackgroundColor);
            mForwardButton.setVisibility(View.GONE);
        }
    }
}
