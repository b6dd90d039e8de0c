/*
 * Binds a file row in multi-select mode. Tapping the row toggles its checkbox, and each checkbox
 * change reports the bound position to the checked-item listener. The forward button is reused as
 * a menu icon that opens the file menu for this single file; item visibility is set by
 * ContextMenuHelper, and choices are passed to the pop-up listener with the file and position.
 */
package net.ia.iawriter.x.filelist.viewholders;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filelist.ContextMenuHelper;
import net.ia.iawriter.x.filelist.FileListAdapter;
import net.ia.iawriter.x.filesystem.FileInfo;

public class MultiEditViewHolder extends NormalViewHolder {

    private CheckBox checkBox;
    private ImageView forwardButton;

    public MultiEditViewHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.checkbox);
        forwardButton = itemView.findViewById(R.id.forward_button);
    }

    public void bind(Activity activity, FileInfo file, int k, boolean active, boolean checked, FileListAdapter.onCheckedItemListener onCheckedItemListener, OnPopUpClickedListener onPopUpClickedListener) {
        super.bind(file, k, active);

        // The row click only toggles the checkbox; the change listener on the checkbox then does
        // the reporting.
        itemView.setOnClickListener(view -> {
            checkBox.setChecked(!checkBox.isChecked());
        });

        // The listener is attached before the checked state is restored, so restoring a state that
        // differs from the recycled view's current one also calls onChecked with this position.
        checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onCheckedItemListener.onChecked(k, isChecked));

        checkBox.setChecked(checked);

        forwardButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_menu));
        forwardButton.setVisibility(View.VISIBLE);

        forwardButton.setOnClickListener(view1 -> {
            PopupMenu popupMenu = new PopupMenu(activity, forwardButton);
            popupMenu.inflate(R.menu.file_menu);
            // The menu visibility rules take a list, so a one-element list holding just this file
            // is built.
            ContextMenuHelper.setContextMenuItemsVisibility(popupMenu.getMenu(), new ArrayList<FileInfo>() {{add(file);}}, ((WriterApplication) activity.getApplicationContext()).mFileManager);
            popupMenu.setOnMenuItemClickListener(item -> {
                onPopUpClickedListener.onPopUpClicked(item, file, k);
                return true;
            });
            popupMenu.show();
        });
    }

    public interface OnPopUpClickedListener {
        void onPopUpClicked(MenuItem item, FileInfo file, int position);
    }
}
