/*
 * Binds each file system in a list shared with FsListFragment to a row of item_fs_list, caching
 * the row's child views in a ViewHolder stored as the row's tag. The rows for "dropbox", "drive"
 * and "firebase" are drawn gray while the app is locked. The current file system gets a visible
 * marker, and an unlinked cloud system shows a disconnected note. The "firebase" row is hidden
 * entirely while no user is signed in. The fragment reads the holder back from a row's tag on
 * click to learn which file system was tapped.
 */
package net.ia.iawriter.x.filelist;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.billing.BillingManager;
import net.ia.iawriter.x.filesystem.FileSystem;

class FsListAdapter extends ArrayAdapter<FileSystem>
{
	/**
	 * Per-row cache of view lookups. mFs and mPosition are rewritten on every bind, so a recycled
	 * row always reports the file system it currently shows.
	 */
	public static final class ViewHolder
	{
		private TextView mFsName;
		private ImageView mFsIcon;
		private TextView mMetadata;
		private View mActiveMarker;
		FileSystem mFs = null;
		int mPosition = 0;

		ViewHolder(@NonNull View row)
		{
			mFsName = row.findViewById(R.id.fs_name);
			mMetadata = row.findViewById(R.id.fs_meta);
			mFsIcon = row.findViewById(R.id.fs_icon);
			mActiveMarker = row.findViewById(R.id.active_marker);
		}

		/**
		 * The signed-out firebase branch sets name, icon and metadata GONE and clears backgrounds,
		 * and nothing here restores them. That is why getView inflates a fresh row instead of
		 * reusing a GONE one.
		 */
		void setFileSystem(FileSystem fs, WriterApplication app, boolean locked)
		{
			mFs = fs;

			if ((mFs.getId().equals("dropbox") || mFs.getId().equals("drive") || mFs.getId().equals("firebase")) && locked) {
				mFsName.setTextColor(ContextCompat.getColor(app, R.color.iconic_gray_day));
				mFsIcon.setImageResource(fs.getGrayIcon());
			} else {
				TypedValue value = new TypedValue();
				// With resolveRefs true, a color reference is followed, so value.data holds the
				// final color for the current theme.
				app.getTheme().resolveAttribute(R.attr.file_list_item_text, value, true);
				int color = value.data;
				mFsName.setTextColor(color);
				mFsIcon.setImageResource(mFs.getIcon());
			}
			mFsName.setText(mFs.getName());

			if (app.mFileManager.getCurrentFsID().equals(mFs.getId()))
				mActiveMarker.setVisibility(View.VISIBLE);
			else
				mActiveMarker.setVisibility(View.GONE);

			if (fs.getId().equals("firebase") && FirebaseAuth.getInstance().getCurrentUser() == null) {
				mFsName.setVisibility(View.GONE);
				mFsIcon.setVisibility(View.GONE);
				mMetadata.setVisibility(View.GONE);
				((ViewGroup)mFsName.getParent()).setBackground(null);
				((ViewGroup)mFsName.getParent().getParent()).setBackground(null);
			}

			// Cleared in the other case too, so a recycled row never keeps the note of a file
			// system it showed earlier.
			if (mFs.isCloudFs() && !mFs.isLinked())
				mMetadata.setText(app.getString(R.string.is_disconnected));
			else
				mMetadata.setText("");

		}

		public void setPosition(int position)
		{
			mPosition = position;
		}
	}

	private final WriterApplication mApplication;
	private final ArrayList<FileSystem> mFileSystems;
	private final LayoutInflater mInflater;
	private final View.OnClickListener mOnClickListener;
	private final BillingManager billingManager;

	/**
	 * The same list goes to ArrayAdapter and to mFileSystems, so changes the fragment makes to it
	 * in place show after notifyDataSetChanged.
	 */
	FsListAdapter(Activity activity, View.OnClickListener clickListener, ArrayList<FileSystem> fsList, BillingManager billingManager) {
		super(activity, R.layout.item_fs_list, fsList);

		mApplication = (WriterApplication) activity.getApplication();
		mFileSystems = fsList;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOnClickListener = clickListener;
		this.billingManager = billingManager;
	}


	@NonNull
	@Override
	public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
		View row = convertView;

		// A row hidden for the signed-out firebase entry is not reused: its parts stay hidden.
		if (row == null || row.getVisibility() == View.GONE) {
			row = mInflater.inflate(R.layout.item_fs_list, parent, false);
		}

		// Freshly inflated rows carry no tag yet and get a new holder. Reused rows keep theirs.
		ViewHolder holder = (ViewHolder) row.getTag();
		if (holder == null) {
			holder = new ViewHolder(row);
			row.setTag(holder);
		}

		FileSystem fs = mFileSystems.get(position);

		// The lock state is read on every bind, so calling notifyDataSetChanged after unlocking
		// redraws the rows ungrayed.
		holder.setFileSystem(fs, mApplication, billingManager.isAppLocked());
		holder.setPosition(position);

		row.setOnClickListener(mOnClickListener);

		// Only these two ids accept long presses, matching FsListFragment.onLongClick, which links
		// or unlinks them.
		if (fs.getId().equals("dropbox") || fs.getId().equals("drive")) {
			row.setLongClickable(true);
		} else {
			row.setLongClickable(false);
		}

		// Runs after binding, so the row is hidden after setFileSystem has already hidden its
		// parts. The next getView call for this slot inflates anew.
		if (fs.getId().equals("firebase") && FirebaseAuth.getInstance().getCurrentUser() == null) {
			ViewGroup.LayoutParams params = row.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			row.setLayoutParams(params);
			row.setVisibility(View.GONE);
		}

		return row;
	}
}
