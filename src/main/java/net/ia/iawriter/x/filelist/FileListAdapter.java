/*
 * Supplies RecyclerView rows for the file list in three kinds: normal rows, one inline-edit row at
 * mEditPosition, and multi-select rows. Multi-select mode outranks the edit position, turning
 * every row into a multi-select row. In that mode checkedItems records the selection by position,
 * and each toggle invalidates the options menu so that it is rebuilt for the new selection. Each
 * bind compares the file with the file manager's current file, ignoring revision. getSelectedItems
 * reads checkedItems, so it may be called only while multi-select is on.
 */
package net.ia.iawriter.x.filelist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filelist.viewholders.EditViewHolder;
import net.ia.iawriter.x.filelist.viewholders.MultiEditViewHolder;
import net.ia.iawriter.x.filelist.viewholders.NormalViewHolder;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface onCheckedItemListener {
        void onChecked(int position, boolean checked);
    }

    private final Activity activity;

	private ArrayList<FileInfo> mFiles;

	private final LayoutInflater mInflater;

	private final View.OnClickListener mOnClickListener;

	private final FileManager mFileManager;

	private final TextView.OnEditorActionListener mEditorActionListener;

	private final MultiEditViewHolder.OnPopUpClickedListener onContextMenuClickedListener;

	/**
	 * -1 means no row is being edited inline.
	 */
	private int mEditPosition = -1;

	private final int NORMAL_TYPE = 0;
	private final int EDIT_TYPE = 1;
	private final int MULTI_EDIT_TYPE = 2;

	private boolean editMode = false;
	private boolean[] checkedItems;

	FileListAdapter(Activity activity,
					TextView.OnEditorActionListener editorActionListener,
					View.OnClickListener onItemClickListener,
					MultiEditViewHolder.OnPopUpClickedListener onContextMenuClickedListener,
					ArrayList<FileInfo> values) {
		this.activity = activity;
		mFileManager = ((WriterApplication) activity.getApplication()).mFileManager;
		mEditorActionListener = editorActionListener;
		mOnClickListener = onItemClickListener;
		this.onContextMenuClickedListener = onContextMenuClickedListener;
		mFiles = values;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The view type comes from getItemViewType; unknown values fall back to a normal row.
		switch (viewType) {
			case EDIT_TYPE:
				return new EditViewHolder(mInflater.inflate(R.layout.item_file_list_edit, parent, false));
			case MULTI_EDIT_TYPE:
				return new MultiEditViewHolder(mInflater.inflate(R.layout.item_file_list_multi_edit, parent, false));
			case NORMAL_TYPE:
			default:
				return new NormalViewHolder(mInflater.inflate(R.layout.item_file_list, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		FileInfo file = mFiles.get(position);
		// Revision is ignored so that the current file is still marked when its listed revision
		// differs.
		boolean isCurrentFile = file.equalsIgnoreRevision(mFileManager.getFile());

		switch (getItemViewType(position)) {
			case EDIT_TYPE:
				((EditViewHolder) holder).bind(file, position, isCurrentFile, mEditorActionListener);
				break;
			case MULTI_EDIT_TYPE:
				((MultiEditViewHolder) holder).bind(
						activity, file, position, isCurrentFile, checkedItems[position],
						(index, isChecked) -> {
							checkedItems[index] = isChecked;
							// Rebuilding the options menu lets it react to the changed selection.
							activity.invalidateOptionsMenu();
						},
						onContextMenuClickedListener
				);
				break;
			case NORMAL_TYPE:
			default:
				// Only normal rows get the shared click listener and long-click here; the other
				// holders get their listeners through bind.
				holder.itemView.setOnClickListener(mOnClickListener);
				holder.itemView.setLongClickable(true);
				((NormalViewHolder) holder).bind(file, position, isCurrentFile);
		}
	}

	@Override
	public int getItemCount() {
		return mFiles.size();
	}

	public void enableMultiEdit(int position) {
		editMode = true;
		// The array is sized to the list at this moment and starts with nothing checked. With five
		// files, enableMultiEdit(2) gives false, false, true, false, false; -1 or an out-of-range
		// position checks nothing.
		checkedItems = new boolean[mFiles.size()];
		if (position != -1 && position < checkedItems.length) {
			checkedItems[position] = true;
		}
		// Every row's view type changes, so the whole list must be rebound.
		notifyDataSetChanged();
	}

	public void disableMultiEdit() {
		editMode = false;
		// Dropping the array ends the selection; getSelectedItems must not be called after this.
		checkedItems = null;
		notifyDataSetChanged();
	}

	int getEditPosition() {
		return mEditPosition;
	}

	@Override
	public int getItemViewType(int position) {
		// Multi-select is checked first, so the edit position has no effect while it is on.
		if (editMode) {
			return MULTI_EDIT_TYPE;
		}
		if (position == mEditPosition) {
			return EDIT_TYPE;
		}
		return NORMAL_TYPE;
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * This does not notify the adapter; the caller must refresh the affected rows.
	 */
	void setEditPosition(int editPosition) {
		this.mEditPosition = editPosition;
	}

	public ArrayList<FileInfo> getSelectedItems() {
		ArrayList<FileInfo> selectedItems = new ArrayList<>();
		for (int i = 0; i < checkedItems.length; i++) {
			// The size check skips positions beyond the current list, for example when the list
			// has shrunk since the array was sized.
			if (checkedItems[i] && mFiles.size() > i) {
				selectedItems.add(mFiles.get(i));
			}
		}
		return selectedItems;
	}
}
