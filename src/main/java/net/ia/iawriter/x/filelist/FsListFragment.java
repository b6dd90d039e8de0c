/*
 * Shows the library's list of file systems and routes taps on them. onResume refills mFileSystems
 * from the file manager in place, dropping "external" when storage is not mounted, and the adapter
 * sharing that list redraws. A tap enters a file system through the hosting activity, unless it is
 * a cloud one while the app is locked. In that case BuyDialog opens, and its OK result enters the
 * system afterwards. A long press links "dropbox" or "drive", or asks to unlink it. A buy bottom
 * sheet stays collapsed while locked, and a billing listener living as long as the view hides it
 * on unlock.
 */
package net.ia.iawriter.x.filelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.cesar.materialcomponents.Banner;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;

import javax.inject.Inject;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.billing.BillingManager;
import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.buyDialog.BuyFragment;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.filesystem.FileSystem;

public class FsListFragment extends Fragment implements View.OnClickListener
{
	/**
	 * onAttach requires the hosting activity to implement this; onClick and onActivityResult call
	 * it with the chosen id.
	 */
	interface OnEnterFileSystemListener {
		void onEnterFileSystem(String fsId);
	}

	/**
	 * Extra key sent into BuyDialog and read back from its result intent in onActivityResult.
	 */
	public static final String FS_ID = "fsId";
	/**
	 * Codes 9 and 10 go to startLink together with the activity. Code 11 tags the BuyDialog
	 * started from this fragment and is matched in onActivityResult.
	 */
	private static final int REQUEST_LINK_DROPBOX = 9;
	private static final int REQUEST_LINK_DRIVE = 10;
	private static final int REQUEST_BUY_DIALOG = 11;

	private WriterApplication mApplication;
	private FileManager mFileManager;
	/**
	 * The adapter holds this exact instance, so it must be cleared and refilled, never reassigned.
	 */
	private ArrayList<FileSystem> mFileSystems = new ArrayList<>();
	private FsListAdapter mListAdapter;
	private OnEnterFileSystemListener mEnterFileSystemListener = null;
	private ListView listView;
	private BottomSheetBehavior buyDialog;
	
	@Inject
	BillingManager billingManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApplication = (WriterApplication) getActivity().getApplicationContext();
		// Injection must happen here, before onCreateView hands billingManager to the adapter and
		// the bottom sheet.
		mApplication.component.inject(this);
		mFileManager = mApplication.mFileManager;
	}

	@Override
	public void onResume() {
		super.onResume();

		final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);

			Spannable title = new SpannableString(getString(R.string.library));
			title.setSpan(new TextAppearanceSpan(getActivity(), R.style.ActionBarTitle), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			actionBar.setTitle(title);
		}
		mFileManager.getFs("external").isLinked();
		updateList();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			mEnterFileSystemListener = (OnEnterFileSystemListener) getActivity();
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a host missing the interface fails
			// at attach time, not at the first tap.
			throw new ClassCastException(getActivity().toString() + " must implement OnEnterFileSystemListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
	{
		int theme = R.style.WriterAppThemeDay;
		if (mApplication.isNightMode())
		{
			if(mApplication.isNightModeAbyssSelected())
				theme = R.style.WriterAppThemeAbyss;
			else
				theme = R.style.WriterAppThemeNight;
		}
		// Every view inflated through this inflater takes the day, night or abyss theme picked
		// above.
		inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), theme));

		final View view = inflater.inflate(R.layout.fragment_fs_list, container, false);
		listView = view.findViewById(R.id.fs_list);

		mListAdapter = new FsListAdapter(getActivity(), this, mFileSystems, billingManager);
		this.listView.setAdapter(mListAdapter);
		// The tapped row view is passed on so onClick can read its ViewHolder tag.
		this.listView.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view1, position, id) -> onClick(view1));
		setupBottomSheet(view);
		return view;
	}

	private void setupBottomSheet(View view) {
		View bottomSheet = view.findViewById(R.id.bottom_sheet);
		final ImageView closeButton = bottomSheet.findViewById(R.id.close_bottom_sheet);
		buyDialog = BottomSheetBehavior.from(bottomSheet);
		View buyAppLabel = view.findViewById(R.id.buy_app_label);
		// When the child fragment is absent, tapping the label on a sheet that is not expanded
		// does nothing.
		final @Nullable BuyFragment buyFragment = (BuyFragment) this.getChildFragmentManager().findFragmentById(R.id.buy_buttons);
		buyAppLabel.setOnClickListener(v -> {
			if (buyDialog.getState() == BottomSheetBehavior.STATE_EXPANDED) {
				buyDialog.setState(BottomSheetBehavior.STATE_COLLAPSED);
				closeButton.setVisibility(View.INVISIBLE);
			} else {
				if (buyFragment != null) {
					closeButton.setVisibility(View.VISIBLE);
					// The sheet expands only after the view model update reports back, posted to
					// the current thread's looper.
					buyFragment.updateViewModel(result -> new Handler().post(new Runnable() {
						@Override
						public void run() {
							FsListFragment.this.buyDialog.setState(BottomSheetBehavior.STATE_EXPANDED);
						}
					}));
				}
			}
		});

		if (!billingManager.isAppLocked()) {
			// The sheet must be hideable for STATE_HIDDEN to take effect.
			buyDialog.setHideable(true);
			buyDialog.setState(BottomSheetBehavior.STATE_HIDDEN);
		} else {
			buyDialog.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		// Registered under a name, so removeListener in onDestroyView can drop it. When the app
		// unlocks, the sheet hides and the rows redraw ungrayed. When it is still locked after a
		// purchase failed or was cancelled, the activity is recreated; the purchases found leave it,
		// so that the activity's banner check runs on the library shown.
		billingManager.addListener("FsListFragment", purchases -> {
			if (!billingManager.isAppLocked()) {
				buyDialog.setHideable(true);
				buyDialog.setState(BottomSheetBehavior.STATE_HIDDEN);
				mListAdapter.notifyDataSetChanged();
				if(!billingManager.isAppLocked){
					Banner banner = getActivity().findViewById(R.id.banner);
					banner.setVisibility(View.GONE);
				}
			} else {
				if (getActivity() != null && purchases.getResponseCode() != BillingClient.BillingResponseCode.OK)
					getActivity().recreate();
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the named listener stops purchase callbacks from touching the sheet and adapter
		// of a destroyed view.
		billingManager.removeListener("FsListFragment");
	}

	@Override
	public void onActivityCreated(Bundle savedState)
	{
	    super.onActivityCreated(savedState);
		// Set here because listView only exists once onCreateView has returned.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return FsListFragment.this.onLongClick(view);
			}
		});
	}

	/**
	 * Rebuilds the shared list in file manager order. "saf" and any unlisted id are always added.
	 * "external" is added only while storage reads MEDIA_MOUNTED.
	 */
	private void updateList()
	{
		mFileSystems.clear();

		// adding the filesystems
		for(FileSystem fs: mFileManager.getFsList())
		{
			switch (fs.getId())
			{
				case "external":
					// only add external if mounted
					final String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state))
					{
						mFileSystems.add(fs);
					}
					break;

				case "saf":
				default:
					mFileSystems.add(fs);
					break;
			}
		}

		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v)
	{
		// Null until onAttach has run.
		if(mEnterFileSystemListener == null)
			return;

		final FsListAdapter.ViewHolder holder = (FsListAdapter.ViewHolder)v.getTag();
		final String fsId = holder.mFs.getId();

		// Locked cloud systems open BuyDialog carrying the id, and onActivityResult enters that id
		// only on RESULT_OK.
		if ((fsId.equals("dropbox") || fsId.equals("drive") || fsId.equals("firebase")) && billingManager.isAppLocked()) {
			Intent shop = new Intent(getContext(), BuyDialog.class);
			shop.putExtra(FS_ID, fsId);
			startActivityForResult(shop, REQUEST_BUY_DIALOG);
		} else {
			mEnterFileSystemListener.onEnterFileSystem(fsId);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_BUY_DIALOG && resultCode == Activity.RESULT_OK) {
			// The id comes back from the result intent rather than a field, so it survives this
			// fragment being recreated while the dialog is open.
			String fsId = data.getStringExtra(FS_ID);
			mEnterFileSystemListener.onEnterFileSystem(fsId);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Returns true only from the "dropbox" and "drive" link or unlink branch; every other path
	 * returns false.
	 */
	public boolean onLongClick(View v) {
		final FsListAdapter.ViewHolder holder = (FsListAdapter.ViewHolder)v.getTag();
		final String ID = holder.mFs.getId();

		if ((ID.equals("dropbox") || ID.equals("drive") || ID.equals("firebase")) && billingManager.isAppLocked()) {
			Intent shop = new Intent(getContext(), BuyDialog.class);
			shop.putExtra(FS_ID, ID);
			startActivityForResult(shop, REQUEST_BUY_DIALOG);
		} else if (ID.equals("dropbox") || ID.equals("drive")) {
			final FileSystem fs = mFileManager.getFs(ID);
			if (!fs.isLinked()) {
				mApplication.mOutOfJailTicket = true;
				if (ID.equals("dropbox")) {
					fs.startLink(getActivity(), REQUEST_LINK_DROPBOX);
				} else {
					fs.startLink(getActivity(), REQUEST_LINK_DRIVE);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				Spannable title = new SpannableString(getString(R.string.unlink_title, fs.getName()));
				title.setSpan(new TextAppearanceSpan(getActivity(), R.style.DialogTitle), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setTitle(title);
				builder.setMessage(getString(R.string.unlink_text, fs.getName()));
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The file system is fetched and checked again when OK is pressed, since
						// it may have been unlinked while the dialog was open.
						FileSystem fs = mFileManager.getFs(ID);
						if (fs.isLinked()) {
							// Before unlinking, the current file system moves to the root of
							// "documents" if it was this one, and an open file on it is dropped.
							// Then the list is rebuilt without stale state.
							if (mFileManager.getCurrentFsID().equals(ID)) {
								mFileManager.setFs("documents");
								mFileManager.setCurrentDirectory("/");
							}
							FileInfo fi = mFileManager.getFile();
							if (fi != null && fi.getFileSystem().equals(ID)) {
								mFileManager.setFile(null);
							}
							fs.unlink();
							updateList();
						}
					}
				});
				builder.show();
			}
			return true;
		}
		return false;

	}
	
	private ListView getListView() {
		return listView;
	}
}
