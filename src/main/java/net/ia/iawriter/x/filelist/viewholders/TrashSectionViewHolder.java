/*
 * Binds a section header row in the trash list from a FileInfo. The constructor hides the forward
 * button, the metadata and the active marker once, since bind never shows them again. bind uses
 * the entry's plain name, not its display name, as the heading, keeps it in sectionName and always
 * applies the file background colour.
 */
package net.ia.iawriter.x.filelist.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.FileInfo;

public class TrashSectionViewHolder extends RecyclerView.ViewHolder {

    public View mFileName = null;
    public String sectionName = null;

    private View mBackground = null;

    private final int mFileBackgroundColor;

    public TrashSectionViewHolder(View itemView) {
        super(itemView);
        mFileName = itemView.findViewById(R.id.file_name);
        mBackground = itemView.findViewById(R.id.background);
        mFileBackgroundColor = WriterApplication.getThemeColor(R.attr.file_list_item_file_background);

        // hide fields not needed
        itemView.findViewById(R.id.forward_button).setVisibility(View.GONE);
        itemView.findViewById(R.id.file_metadata).setVisibility(View.GONE);
        itemView.findViewById(R.id.active_marker).setVisibility(View.GONE);
    }

    public void bind(FileInfo file) {
        String name = file.getName();
        // The heading text is kept on the holder so code holding the row can tell which section it
        // shows.
        sectionName = name;
        ((TextView) mFileName).setText(name);
        mBackground.setBackgroundColor(mFileBackgroundColor);
    }
}
