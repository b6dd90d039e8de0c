/*
 * Shows the current directory of the active file system as a swipe-to-refresh list and handles
 * navigation, search, sorting, rename, move, copy, delete and a sheet for restoring backups.
 * updateList cancels any running AsyncLoader and starts a new one. The loader waits for the file
 * manager to finish syncing, fetches a listing or search results, then refills the shared mFiles
 * list in place, and the adapter shows that list sorted by mSortOrder. mFileListDirty makes a load
 * clear the list first and show a delayed spinner, and it is reset after each completed load.
 * While the fragment is resumed, timers on mHandler resync after one second and then every minute.
 * onPause cancels those timers, the loader and the path listener, and saves the list position into
 * the application object.
 */
package net.ia.iawriter.x.filelist;

import android.app.DialogFragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.billing.BillingManager;
import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.editor.WriterEditableFactory;
import net.ia.iawriter.x.editor.WriterSpannableStringBuilder;
import net.ia.iawriter.x.filelist.viewholders.NormalViewHolder;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.filesystem.FileSystem;
import net.ia.iawriter.x.markdown.MarkdownParser;
import net.ia.iawriter.x.utilities.BackupHelper;

/**
 * Implements the listener interfaces so that row clicks, the rename text field, the
 * pull-to-refresh gesture and the directory and move dialogs all report back to this fragment.
 */
public class FileListFragment extends Fragment
implements
		View.OnClickListener,
		TextView.OnEditorActionListener,
		SwipeRefreshLayout.OnRefreshListener,
		CreateDirectoryDialog.OnDirectoryCreatedListener,
		MoveDialog.OnMovedListener
{
	/**
	 * Gates copy actions and the new-document button: when it reports a locked state, the purchase
	 * screen opens instead of the action.
	 */
	BillingManager billingManager;

	/**
	 * Shared-preferences key whose value is a JSON list of FileInfo, decoded with gson and type.
	 * If any entry belongs to the current file system, the loader shows the spinner at once and
	 * syncs those entries before listing.
	 */
	private static final String FILE_INFO_CACHE = "FILE_INFO_CACHE";
	/**
	 * Values 1 to 6 are produced by getSortOrder. sortFileList also accepts 0, and any value it
	 * has no case for, as "keep the order the file manager returned".
	 */
	private static final int SORT_NAME_ASCENDING = 1;
	private static final int SORT_NAME_DESCENDING = 2;
	private static final int SORT_DATE_ASCENDING = 3;
	private static final int SORT_DATE_DESCENDING = 4;
	private static final int SORT_SIZE_ASCENDING = 5;
	private static final int SORT_SIZE_DESCENDING = 6;

	public class ListViewRestoreState // List state saved on pause and checked when the list is reloaded
	{
		String mFs;
		String mDirectory;
		int mSortOrder;
		int mIndex;
		/**
		 * Pixel offset of the first visible row, measured from the list's top padding. For
		 * example, a child top of 40 with 16 px of padding is stored as 24.
		 */
		int mTop;
		int mSize;
	}

	private WriterApplication mApplication;
	private FileManager mFileManager;
	/**
	 * Read from preferences in onCreate and again in refreshList; sortFileList and the saved
	 * restore state both use it.
	 */
	private int mSortOrder;
	private Menu mMenu;
	/**
	 * The adapter receives this same list instance. Loads, deletes and renames therefore change it
	 * in place (clear, addAll, set, removeAll) and never replace it, so the adapter keeps showing
	 * the current data.
	 */
	private ArrayList<FileInfo> mFiles = new ArrayList<FileInfo>();
	private FileListAdapter mListAdapter;
	/**
	 * At most one loader is tracked. It is null when idle, and onPostExecute and onPause reset it.
	 */
	private AsyncLoader mLoader = null;
	private SwipeRefreshLayout mSwipeContainer;
	private ContextMenuRecyclerView mListView = null;
	private View mView;
	private ActionBar mActionBar;
	private OnLeaveFileSystemListener mLeaveFileSystemListener = null;
	/**
	 * Created in onCreate and used for the sync timers and the spinner delays. onPause clears
	 * every callback posted to it, so none of them runs while the fragment is paused.
	 */
	private Handler mHandler;
	/**
	 * When true, the next load empties the list before fetching and shows the spinner.
	 * onCreateView, navigation, search submit and pull-to-refresh set it; the end of each
	 * completed load clears it.
	 */
	private boolean mFileListDirty;

	private LinearLayout linearLayout;
	private NestedScrollView scrollView;
	private TextView backButton;
	private TextView restoreButton;
	private TextView noBackupFile;
	private ListView backupFileListView;
	private TextView contentBackupFile;
	private BackupFileListAdapter backupFileListAdapter;
	private List<FileInfo> backupFiles;
	private BottomSheetBehavior backupFileSheet;
	private ImageButton collapseButton;

	/**
	 * The backup entry picked in the sheet, used as the restore source.
	 */
	private FileInfo currentSourceFile;
	/**
	 * The file whose backups the sheet is showing. It is set only after the backup list has
	 * loaded, and it is the restore target.
	 */
	private FileInfo currentDestinationFile;

	private Gson gson = new Gson();
	/**
	 * Captures the generic List<FileInfo> type so that Gson can decode the cached JSON into
	 * FileInfo objects rather than untyped maps.
	 */
	private final Type type = new TypeToken<List<FileInfo>>() {}.getType();
	/**
	 * A single worker thread reads backup lists off the main thread. Because it has only one
	 * thread, requests run in the order they were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper so that backup results produced on the executor thread can update
	 * views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		billingManager = new BillingManager(getContext());

		mApplication = (WriterApplication) getActivity().getApplicationContext();
		mFileManager = mApplication.mFileManager;
		// Must come after mApplication and mFileManager are assigned, because getSortOrder reads
		// preferences through mApplication and checks the current file system through
		// mFileManager.
		mSortOrder = getSortOrder();

		mHandler = new Handler();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the backup executor from accepting new reads; a read that is already queued still
		// runs.
		executor.shutdown();
	}


	@Override
	public void onResume()
	{
		super.onResume();

		mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (mActionBar != null)
		{
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Asks the host activity to build this fragment's options menu, which calls
		// onCreateOptionsMenu.
		setHasOptionsMenu(true);

		mFileManager.getFs("external").isLinked();

		// Schedules one sync-and-reload after one second, then a repeating one every minute. Both
		// are cancelled in onPause, so each resume starts a fresh chain.
		updateCheckOnce();
		updateCheckRegular();

		updateList();

		// Reloads the list whenever the file manager reports a path change. This listener is
		// removed in onPause, so it is only active while the fragment is resumed.
		mFileManager.registerPathListener(new FileSystem.Listener()
		{
			@Override
			public void onChange()
			{
				updateList();
			}
		});
	}


	/**
	 * Rereads the sort preference and reloads. It does not set the dirty flag, so the old rows
	 * stay on screen until the new list arrives.
	 */
	public void refreshList()
	{
		mSortOrder = getSortOrder();
		updateList();
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// cancel(true) interrupts the worker thread, which also breaks the sleep in the sync wait
		// loop. Nulling the field makes the next updateList start a new loader.
		if (mLoader != null)
			mLoader.cancel(true);
		mLoader = null;

		if (mSwipeContainer.isRefreshing())
			mSwipeContainer.setRefreshing(false);

		// Ends any inline rename so the edit row and the keyboard do not outlive the pause.
		exitRename();

		mFileManager.removePathListener();

		// Passing null removes every pending runnable: the one-off and repeating sync checks and
		// any delayed spinner toggles.
		mHandler.removeCallbacksAndMessages(null);

		// The position is saved only while a directory is being browsed; search results are not
		// saved.
		if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES)
		{
			mApplication.mFileListRestoreState = new ListViewRestoreState();
			mApplication.mFileListRestoreState.mFs = mFileManager.getCurrentFsID();
			mApplication.mFileListRestoreState.mDirectory = mFileManager.getCurrentDirectory();
			mApplication.mFileListRestoreState.mSortOrder = mSortOrder;
			mApplication.mFileListRestoreState.mSize = mFiles.size();
			View firstItem = mListView.getChildAt(0);
			mApplication.mFileListRestoreState.mTop = (firstItem == null) ? 0 : (firstItem.getTop() - mListView.getPaddingTop());
		}
	}


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			// The host activity must implement OnLeaveFileSystemListener. navigateUp uses it when
			// the user goes back from the root directory.
			mLeaveFileSystemListener = (OnLeaveFileSystemListener) getActivity();
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(getActivity().toString() + " must implement OnLeaveFileSystemListener");
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Night mode picks the Abyss or Night theme depending on the Abyss setting; otherwise the
		// Day theme is used. The cloned inflater applies that theme to this fragment's views
		// whatever theme the activity uses.
		int theme = mApplication.isNightMode() ? mApplication.isNightModeAbyssSelected() ? R.style.WriterAppThemeAbyss : R.style.WriterAppThemeNight : R.style.WriterAppThemeDay;
		LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), theme));
		View v = localInflater.inflate(R.layout.fragment_file_list, container, false);

		mSwipeContainer = v.findViewById(R.id.swipe_container);
		mSwipeContainer.setOnRefreshListener(FileListFragment.this);

		// Set the adapter
		mListView = v.findViewById(android.R.id.list);
		// The adapter's per-row menu callback wraps the single FileInfo in a one-item list, so a
		// row menu and the multi-select bar share the same handler.
		mListAdapter = new FileListAdapter(getActivity(), FileListFragment.this, FileListFragment.this, (item, info, position) ->
		{
			ArrayList<FileInfo> infoList = new ArrayList<FileInfo>() {
				{
					add(info);
				}
			};
			onContextMenuItemSelectedHandler(item, infoList, position);
		}, mFiles);
		mListView.setAdapter(mListAdapter);

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(),
				((LinearLayoutManager) mListView.getLayoutManager()).getOrientation());
		mListView.addItemDecoration(dividerItemDecoration);

		mListView.setLongClickable(true);
		// A long press now calls onCreateContextMenu, which either shows a row menu or switches
		// the list into multi-select.
		registerForContextMenu(mListView);

		// Makes the first load after the view is created clear the list and show the spinner.
		mFileListDirty = true;
		mView = v;
		FloatingActionButton fab = v.findViewById(R.id.fab);
		// Unless the purchase screen is shown instead, this leaves multi-select, clears the
		// current file so the editor starts a new document, and opens the editor.
		fab.setOnClickListener(view -> {
			if(!isAppFirstPayment())
			{
				mListAdapter.disableMultiEdit();
				getActivity().invalidateOptionsMenu();

				mFileManager.setFile(null);
				((FileListActivity) getActivity()).openEditor();
			}
		});

		// Documents cannot be created in the trash, so the button is hidden there.
		if (mFileManager.getCurrentFsID().equals("trash"))
			fab.setVisibility(View.GONE);

		setupBottomSheet(v);

		return mView;
	}

	/**
	 * Wires the backup bottom sheet. It has two views: a list of backup entries, and a preview of
	 * one entry with back and restore buttons. The prevent_click overlay is shown while the sheet
	 * is open and hidden when the sheet closes.
	 */
	private void setupBottomSheet(View v)
	{
		backupFileSheet = BottomSheetBehavior.from(v.findViewById(R.id.backup_bottom_sheet));

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int systemHeight = metrics.heightPixels;

		// Height is multiplied before dividing, so no precision is lost. For example, a 1920 px
		// screen gives a sheet 1280 px high (material 1.2.1's behavior has no setMaxHeight).
		v.findViewById(R.id.backup_bottom_sheet).getLayoutParams().height = systemHeight * 2/3;
		// The user cannot drag the sheet; it changes state only through code, the collapse button
		// or the overlay.
		backupFileSheet.setDraggable(false);
		backupFileSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState)
			{
				// When the sheet collapses or hides, it returns to the list view with the preview
				// and the empty label hidden, so the next opening starts clean.
				if (newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN)
				{
					mView.findViewById(R.id.prevent_click).setVisibility(View.GONE);

					linearLayout.setVisibility(View.VISIBLE);
					backButton.setVisibility(View.GONE);
					contentBackupFile.setVisibility(View.GONE);
					restoreButton.setVisibility(View.GONE);
					noBackupFile.setVisibility(View.GONE);
					scrollView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset)
			{
				// An offset of zero means the sheet has come to rest at its collapsed position, so
				// the overlay is removed.
				if (slideOffset == 0.0)
					mView.findViewById(R.id.prevent_click).setVisibility(View.GONE);
			}
		});

		// A tap outside the sheet hides it
		mView.findViewById(R.id.prevent_click).setOnClickListener(view -> backupFileSheet.setState(BottomSheetBehavior.STATE_HIDDEN));
		contentBackupFile = mView.findViewById(R.id.content_backupfile);
		contentBackupFile.setMovementMethod(new ScrollingMovementMethod());
		backButton = mView.findViewById(R.id.back_button);
		restoreButton = mView.findViewById(R.id.restore);
		noBackupFile = mView.findViewById(R.id.no_backup_file);
		scrollView = mView.findViewById(R.id.scroll_view);

		collapseButton = mView.findViewById(R.id.collapse_button);
		collapseButton.setOnClickListener(view -> backupFileSheet.setState(BottomSheetBehavior.STATE_COLLAPSED));

		linearLayout = mView.findViewById(R.id.backup_file_list_layout);
		backupFiles = new ArrayList<>();
		backupFileListAdapter = new BackupFileListAdapter(backupFiles);

		backupFileListView = mView.findViewById(R.id.backup_file_list);
		backupFileListView.setAdapter(backupFileListAdapter);
		// Shows the picked entry's text, then restyles it with the markdown parser in the editor's
		// font and size. The character width is the measured width of the nine-character string
		// "iA Writer" in that monospace font divided by 9; for example, 180 px gives 20 px per
		// character.
		backupFileListView.setOnItemClickListener((parent, view, position, id) ->
		{
			currentSourceFile = (FileInfo) parent.getItemAtPosition(position);
			String text = currentSourceFile.getContent();
			contentBackupFile.setText(text);

			MarkdownParser mMarkdownParser = mApplication.mMarkdownParser;
			contentBackupFile.setEditableFactory(WriterEditableFactory.getInstance());
			int contentSize = mApplication.mTypographyHelper.getEditorFontSize();
			contentBackupFile.setTextSize(contentSize);
			contentBackupFile.setTypeface(mApplication.mTypographyHelper.iAWriterMonoSpaceRegular);
			int measureText = (int) contentBackupFile.getPaint().measureText("iA Writer");
			mApplication.mTypographyHelper.setCharacterWidth(measureText / 9);
			// A transparent background span covers the whole text, with inclusive ends so that it
			// also covers text added at either edge. parseArea then styles the full range from 0
			// to the text length.
			BackgroundColorSpan colorSpan = new BackgroundColorSpan(0);
			Spannable contentFile = new WriterSpannableStringBuilder(text);
			contentFile.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			mMarkdownParser.parseArea(contentFile, 0, text.length());
			contentBackupFile.setText(contentFile);

			linearLayout.setVisibility(View.GONE);

			contentBackupFile.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			restoreButton.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.VISIBLE);
		});

		// Returns from the preview to the backup list without closing the sheet.
		backButton.setOnClickListener(view -> {
			backButton.setVisibility(View.GONE);
			contentBackupFile.setVisibility(View.GONE);
			restoreButton.setVisibility(View.GONE);
			scrollView.setVisibility(View.GONE);

			linearLayout.setVisibility(View.VISIBLE);
		});

		// The restore asks for confirmation first. It needs both an entry picked in the sheet and
		// the target file recorded by showBackupFile; otherwise it only shows a toast. The
		// duration 0 equals Toast.LENGTH_SHORT.
		restoreButton.setOnClickListener(view -> new androidx.appcompat.app.AlertDialog.Builder(getContext())
				.setTitle(getString(R.string.action_restored))
				.setMessage(getString(R.string.alert_restore_backup))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentSourceFile != null && currentDestinationFile != null)
						{
							BackupHelper.restoreBackupFile(currentSourceFile, currentDestinationFile,
									mApplication, mFileManager);
							// Collapsing the sheet fires the state callback, which resets the
							// sheet to its list view.
							backupFileSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
						}
						else
						{
							mApplication.toast(getString(R.string.not_restore_text), 0);
						}

					}})
				.setNegativeButton(R.string.button_cancel, null)
				.show());
	}

	/**
	 * Returns true, after opening the purchase screen, when the billing manager reports the app
	 * fully locked. Callers skip their action when it returns true.
	 */
	public boolean isAppFullyLocked()
	{
		if (billingManager.isAppFullyLocked()) {
			startActivity(new Intent(getContext(), BuyDialog.class));
			return true;
		}
		return false;
	}

	/**
	 * Works like isAppFullyLocked but checks the first-payment state. It is used to gate creating
	 * a new document.
	 */
	public boolean isAppFirstPayment()
	{
		if (billingManager.isAppFirstPayment()) {
			startActivity(new Intent(getContext(), BuyDialog.class));
			return true;
		}
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Kept so that updateList can check the search view and the search listeners can toggle
		// the new-folder item.
		mMenu = menu;

		// In multi-select the file menu is shown for the whole selection. Rename and backup are
		// hidden because rename needs a single row position and the backup handler acts only on
		// exactly one file.
		if (mListAdapter.isEditMode())
		{
			inflater.inflate(R.menu.file_menu, mMenu);
			ContextMenuHelper.setContextMenuItemsVisibility(menu, mListAdapter.getSelectedItems(), mFileManager);
			mMenu.findItem(R.id.action_rename).setVisible(false);
			mMenu.findItem(R.id.action_backup).setVisible(false);
		} else
		{
			inflater.inflate(R.menu.action_bar_file_list, mMenu);

			MenuItem addFolder = mMenu.findItem(R.id.action_new_folder);
			// New folder is available only while browsing. Search is available while browsing and
			// while already showing search results.
			addFolder.setVisible((mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES));

			MenuItem search = mMenu.findItem(R.id.action_search);
			search.setVisible((mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) || (mApplication.mFileListMode == FileListActivity.MODE_SEARCH));

			SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
			androidx.appcompat.widget.SearchView searchView = (androidx.appcompat.widget.SearchView)menu.findItem(R.id.action_search).getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			searchView.setIconifiedByDefault(true);

			// The new-folder item is hidden while the search field is open and restored by mode
			// when it closes.
			mMenu.findItem(R.id.action_search)
				.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionExpand(MenuItem item)
					{
						mMenu.findItem(R.id.action_new_folder).setVisible(false);
						return true;
					}

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item)
					{
						mMenu.findItem(R.id.action_new_folder).setVisible(mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES);
						return true;
					}
				});

			// Submitting a query closes the search field, switches the app to search mode with
			// that term and forces a clearing reload. Returning false for text changes leaves
			// typing to the default behaviour.
			searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query)
					{
						mMenu.findItem(R.id.action_search).collapseActionView();

						mApplication.mFileListMode = FileListActivity.MODE_SEARCH;
						mApplication.mFileListSearchTerm = query;

						mFileListDirty = true;
						updateList();

						return true;
					}

					@Override
					public boolean onQueryTextChange(String newText)
					{
						return false;
					}
				});
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// In multi-select, bar items go through the context-menu handler first. When that handler
		// consumes an item, the superclass result is returned.
		if (mListAdapter.isEditMode())
		{
			if (onContextItemSelected(item))
			{
				return super.onOptionsItemSelected(item);
			}
		}


		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			navigateUp();
			return true;
		}
		else if (id == R.id.action_new_folder)
		{
			exitRename();
			doCreateDirectory();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onClick(View v)
	{
		// Called for row taps. refreshList runs first, rereading the sort order and starting a
		// reload. A directory row then changes directory, with ".." meaning go up, and reloads
		// with the dirty flag set. A file row becomes the current file and opens the editor.
		NormalViewHolder viewHolder = (NormalViewHolder) mListView.getChildViewHolder(v);
		refreshList();
		if (viewHolder.mFile.isDirectory())
		{
			if (viewHolder.mFile.getDirectory().equals("..")) {
				mFileManager.navigateUp();
			}
			else {
				mFileManager.setCurrentDirectory(viewHolder.mFile.getDirectory());
			}
			mFileListDirty = true;
			updateList();
		}
		else
		{
			mFileManager.setFile(viewHolder.mFile);
			((FileListActivity) getActivity()).openEditor();
		}
	}


	/**
	 * Sets the action-bar title to the file system's short name, or "Search: " plus that name in
	 * search mode, styled over its full length.
	 */
	private void updateTitle()
	{
		if (mActionBar == null)
			return;

		Spannable title;

		if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES)
			title = new SpannableString(mFileManager.getCurrentFs().getShortName());
		else
			title = new SpannableString(getString(R.string.search) + ": " + mFileManager.getCurrentFs().getShortName());

		title.setSpan(new TextAppearanceSpan(getActivity(), R.style.ActionBarTitle), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mActionBar.setTitle(title);
	}


	/**
	 * While a row is being renamed (the edit position is not -1), no reload starts, so the edited
	 * row is not replaced. cancel(false) does not interrupt the old loader; its onCancelled runs
	 * instead of onPostExecute. The options menu is rebuilt only when there is no menu yet or the
	 * search field is collapsed, so an open search field is left alone.
	 */
	private void updateList()
	{
		updateTitle();

		if (mListAdapter.getEditPosition() == -1) {

			if (mLoader != null)
				mLoader.cancel(false);

			mLoader = new AsyncLoader();
			mLoader.execute();
		}

		MenuItem search = (mMenu == null) ? null : mMenu.findItem(R.id.action_search);

		if ((search == null) || ((androidx.appcompat.widget.SearchView) search.getActionView()).isIconified())
			getActivity().invalidateOptionsMenu();
	}


	/**
	 * Every 60 000 ms this requests a sync and reloads while browsing. It reschedules itself in
	 * every mode and stops only when onPause clears mHandler.
	 */
	private void updateCheckRegular()
	{
		Runnable run = new Runnable() {
			@Override
			public void run() {

				if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) {
					mFileManager.requestSync();
					updateList();
				}
				updateCheckRegular();
			}
		};

		mHandler.postDelayed(run, 60000);
	}

	/**
	 * A single check 1000 ms after resume, with the same browsing-only condition as the repeating
	 * one.
	 */
	private void updateCheckOnce()
	{
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) {
					mFileManager.requestSync();
					updateList();
				}
			}
		};

		mHandler.postDelayed(run, 1000);
	}


	/**
	 * Loads the list for the current mode. The pre and post steps run on the main thread and touch
	 * views; the middle step waits for sync and fetches data off the main thread.
	 */
	private class AsyncLoader extends AsyncTask<Void, Void, ArrayList<FileInfo>>
	{
		private Runnable mRunnable = null;

		@Override
		protected void onPreExecute()
		{
			// Before the first sync, or on a dirty load, the list is emptied right away. The
			// spinner is posted 200 ms later, so loads that finish sooner never show it. The
			// empty-folder label is also hidden.
			if ((!mFileManager.hasSynced()) || (mFileListDirty))
			{
				mFiles.clear();
				mListAdapter.notifyDataSetChanged();

				mRunnable = new Runnable() {
					@Override
					public void run() {
						if (!mSwipeContainer.isRefreshing()) {
							mSwipeContainer.setRefreshing(true);
						}

						mRunnable = null;
					}
				};

				mHandler.postDelayed(mRunnable, 200);
				mView.findViewById(R.id.no_documents).setVisibility(View.GONE);
			}

			// Gson returns null for the empty default string, so with no cache nothing happens
			// here. A cache entry for the current file system shows the spinner at once, because
			// the background step will sync those entries.
			if (!isCancelled()) {
				if (mApplication.mFileListMode != FileListActivity.MODE_SEARCH) {
					String json = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");
					List<FileInfo> files = gson.fromJson(json, type);
					if (files != null && files.stream().filter(fileInfo -> fileInfo.getFileSystem().equals(mApplication.mFileManager.getCurrentFsID())).count() > 0) {
						if (!mSwipeContainer.isRefreshing()) {
							mSwipeContainer.setRefreshing(true);
						}
					}

				}
			}
		}


		@Override
		protected ArrayList<FileInfo> doInBackground(Void... params)
		{
			// Polls every 200 ms until the file manager has synced or the task is cancelled. An
			// interrupt from cancel(true) ends the sleep early, and the loop then sees the
			// cancelled state.
			while ((!mFileManager.hasSynced()) && (!isCancelled()))
			{
				try { Thread.sleep(200); } catch (InterruptedException e) { }
			}

			if (!isCancelled()) {
				// Search results start with fileSearch(term). In the "documents" file system,
				// every file returned by fileSearch("") is also loaded and added when its content
				// contains the term, ignoring case. distinct drops files found both ways; for
				// example, a file matched by fileSearch("plan") whose text also contains "Plan"
				// appears once.
				if (mApplication.mFileListMode == FileListActivity.MODE_SEARCH) {
					ArrayList<FileInfo> temp = mFileManager.fileSearch(mApplication.mFileListSearchTerm);
					if ("documents".equals(mFileManager.getCurrentFsID())) {
						for (FileInfo file : mFileManager.fileSearch("")) {
							String content = mApplication.mFileManager.load(file);
							if (content != null && content.toLowerCase().contains(mApplication.mFileListSearchTerm.toLowerCase())) {
								temp.add(file);
							}
						}
						return temp.stream()
								.distinct()
								.collect(Collectors.toCollection(ArrayList::new));
					}
					return temp;
				} else {
					String json = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");
					List<FileInfo> files = gson.fromJson(json, type);
					// When the cache holds entries for the current file system, each cached entry
					// is passed to syncCloud before listing. Both paths return fileList().
					if(files != null && files.stream().filter(fileInfo -> fileInfo.getFileSystem().equals(mApplication.mFileManager.getCurrentFsID())).count() > 0) {
						// sync document
						for (FileInfo file : files) {
							mFileManager.syncCloud(file);
						}

						return mFileManager.fileList();
					}

					return mFileManager.fileList();
				}
			}
			else
				return null;
		}


		@Override
		protected void onPostExecute(ArrayList<FileInfo> files)
		{
			// Stops a spinner that has not been shown yet. A spinner already showing is switched
			// off 400 ms later.
			if (mRunnable != null) {
				mHandler.removeCallbacks(mRunnable);
			}

			if (mSwipeContainer.isRefreshing()) {
				Runnable runSwipeContainer = new Runnable() {
					@Override
					public void run() {
						mSwipeContainer.setRefreshing(false);
					}
				};
				mHandler.postDelayed(runSwipeContainer, 400);
			}

			// A null result from the file manager empties the list and shows the file-system error
			// view instead of the empty-folder label.
			if (files != null)
			{
				mFiles.clear();
				mFiles.addAll(files);
				// Refills in place and then sorts; sortFileList notifies the adapter in every
				// case.
				sortFileList();

				mView.findViewById(R.id.fs_error).setVisibility(View.GONE);
				if (mFiles.size() == 0)
					mView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
				else
					mView.findViewById(R.id.no_documents).setVisibility(View.GONE);

				if ((mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) &&
					(mApplication.mFileListRestoreState != null) &&
					mFileManager.getCurrentFsID().equals(mApplication.mFileListRestoreState.mFs) &&
					mFileManager.getCurrentDirectory().equals(mApplication.mFileListRestoreState.mDirectory) &&
					(mApplication.mFileListRestoreState.mSortOrder == mSortOrder))
				{
					// The saved list position is not applied
				}
			}
			else
			{
				mFiles.clear();

				mView.findViewById(R.id.fs_error).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.no_documents).setVisibility(View.GONE);
			}

			// Any saved position is dropped after one load. Resetting the dirty flag, the swipe
			// layout, the loader field and the context-menu registration leaves the fragment ready
			// for the next updateList.
			mApplication.mFileListRestoreState = null;
			mFileListDirty = false;
			mSwipeContainer.setEnabled(true);

			mLoader = null;
			registerForContextMenu(mListView);
		}


		@Override
		protected void onCancelled(ArrayList<FileInfo> files)
		{
			if (mRunnable != null)
				mHandler.removeCallbacks(mRunnable);
		}
	}


	/**
	 * Sorts mFiles in place by mSortOrder using FileInfo's own comparison methods, then notifies
	 * the adapter. Collections.sort is stable, so entries that compare equal keep their fetched
	 * order.
	 */
	private void sortFileList()
	{
		switch (mSortOrder)
		{
			case 0:
				break;
			case SORT_NAME_ASCENDING:
				Collections.sort(mFiles, new Comparator<FileInfo>()
				{
					@Override
					public int compare(FileInfo f1, FileInfo f2)
					{
						return f1.compareToIgnoreCase(f2);
					}
				});
				break;
			case SORT_NAME_DESCENDING:
				Collections.sort(mFiles, new Comparator<FileInfo>()
				{
					@Override
					public int compare(FileInfo f1, FileInfo f2)
					{
						return f1.compareToIgnoreCaseDescending(f2);
					}
				});
				break;
			case SORT_DATE_ASCENDING:
				Collections.sort(mFiles, new Comparator<FileInfo>()
				{
					@Override
					public int compare(FileInfo f1, FileInfo f2)
					{
						return f1.compareToLastModified(f2);
					}
				});
				break;
			case SORT_DATE_DESCENDING:
				Collections.sort(mFiles, new Comparator<FileInfo>()
				{
					@Override
					public int compare(FileInfo f1, FileInfo f2)
					{
						return f1.compareToLastModifiedDescending(f2);
					}
				});
				break;
			case SORT_SIZE_ASCENDING:
				Collections.sort(mFiles, new Comparator<FileInfo>()
				{
					@Override
					public int compare(FileInfo f1, FileInfo f2)
					{
						return f1.compareToSize(f2);
					}
				});
				break;
			case SORT_SIZE_DESCENDING:
				Collections.sort(mFiles, new Comparator<FileInfo>()
				{
					@Override
					public int compare(FileInfo f1, FileInfo f2)
					{
						return f1.compareToSizeDescending(f2);
					}
				});
				break;
		}

		mListAdapter.notifyDataSetChanged();
	}


	/**
	 * "setting.sortBy" values "0", "1" and "2" select name, date and size.
	 * "setting.changeSortOrder" switches to the descending variant. For example, "1" with the
	 * switch on gives SORT_DATE_DESCENDING (4). Drive and Dropbox always sort by name, and an
	 * unknown value falls back to name ascending.
	 */
	private int getSortOrder()
	{
		String sortBy = mApplication.mSharedPref.getString("setting.sortBy", "0");
		boolean change = mApplication.mSharedPref.getBoolean("setting.changeSortOrder", false);

		if (isFileListCloud())
			sortBy = "0";


		switch(sortBy)
		{
			case "0":
				return(change ? SORT_NAME_DESCENDING : SORT_NAME_ASCENDING);
			case "1":
				return(change ? SORT_DATE_DESCENDING : SORT_DATE_ASCENDING);
			case "2":
				return(change ? SORT_SIZE_DESCENDING : SORT_SIZE_ASCENDING);
		}

		return SORT_NAME_ASCENDING;
	}


	/**
	 * True only for the file systems with IDs "drive" and "dropbox".
	 */
	private boolean isFileListCloud()
	{
		return  mFileManager.getCurrentFsID().equals("drive")
				|| mFileManager.getCurrentFsID().equals("dropbox");
	}


	/**
	 * In multi-select, a long press opens the file menu for the pressed row alone, with items
	 * shown according to that one file. Otherwise a long press adds no items; it starts
	 * multi-select with that row selected and rebuilds the options menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (mListAdapter.isEditMode())
		{
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.file_menu, menu);

			ContextMenuRecyclerView.RecyclerViewContextMenuInfo info = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo)menuInfo;
			FileInfo file = ((NormalViewHolder) mListView.findViewHolderForAdapterPosition(info.position)).mFile;

			ArrayList<FileInfo> fileInfo = new ArrayList<>();
			fileInfo.add(file);

			ContextMenuHelper.setContextMenuItemsVisibility(menu, fileInfo, mFileManager);
		}
		else
		{
			ContextMenuRecyclerView.RecyclerViewContextMenuInfo info = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo)menuInfo;

			mListAdapter.enableMultiEdit(info.position);
			getActivity().invalidateOptionsMenu();
		}
	}


	/**
	 * Builds the list of target files. In multi-select it is the current selection with position
	 * -1; otherwise it is the long-pressed row at its position. It then passes both to the shared
	 * handler.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		ArrayList<FileInfo> fileInfo = new ArrayList<>();
		int position;

		if (mListAdapter.isEditMode())
		{
			position = -1;

			if ((mListAdapter.getSelectedItems() != null) && (mListAdapter.getSelectedItems().size() > 0))
				fileInfo.addAll(mListAdapter.getSelectedItems());
		}
		else
		{
			ContextMenuRecyclerView.RecyclerViewContextMenuInfo info = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo)item.getMenuInfo();
			position = info.position;
			NormalViewHolder viewHolder = (NormalViewHolder) mListView.getChildViewHolder(mListView.getChildAt(info.position));
			fileInfo.add(viewHolder.mFile);
		}

		return onContextMenuItemSelectedHandler(item, fileInfo, position);

	}

	/**
	 * Runs the chosen action on the given files. Unknown item IDs go to the superclass.
	 */
	private boolean onContextMenuItemSelectedHandler(MenuItem item,
													 ArrayList<FileInfo> fileInfo, int position)
	{
		switch (item.getItemId())
		{
			case R.id.action_backup:
				exitRename();
				// Backups are shown only when exactly one file is targeted.
				if(fileInfo.size() == 1) {
					showBackupFile(fileInfo.get(0));
				}
				return true;

			case R.id.action_rename:
				// Rename leaves multi-select and opens the keyboard unless a rename is already
				// active. It turns a row into an edit field only when a concrete position was
				// passed.
				if (mListAdapter.isEditMode())
					mListAdapter.disableMultiEdit();

				if (mListAdapter.getEditPosition() == -1)
					showKeyboard();

				if (position != -1)
				{
					mListAdapter.setEditPosition(position);
					mListAdapter.notifyDataSetChanged();
				}
				return true;

			case R.id.action_move:
				exitRename();
				doMove(fileInfo);
				return true;

			case R.id.action_copy_documents:
				exitRename();
				// Copies are gated by the full-lock check. fsID names the target file system for
				// doCopy.
				if(!isAppFullyLocked()) doCopy(fileInfo, "documents");
				return true;

			case R.id.action_copy_drive:
				exitRename();
				if(!isAppFullyLocked()) doCopy(fileInfo, "drive");
				return true;

			case R.id.action_copy_dropbox:
				exitRename();
				if(!isAppFullyLocked()) doCopy(fileInfo, "dropbox");
				return true;

			case R.id.action_delete:
				exitRename();

				AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
				Spannable dialogTitle = new SpannableString(getText(R.string.delete_dialog_title));
				dialogTitle.setSpan(new TextAppearanceSpan(getActivity(), R.style.DialogTitle), 0, dialogTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				deleteDialog.setTitle(dialogTitle);
				// One file gets a message with its display name; several get the generic message.
				// Only the positive button starts AsyncDelete.
				if (fileInfo.size() == 1)
					deleteDialog.setMessage(getResources().getString(R.string.delete_dialog_text, fileInfo.get(0).getDisplayName()));
				else
					deleteDialog.setMessage(getResources().getString(R.string.delete_dialog_text_multi));
				deleteDialog.setNegativeButton(R.string.button_cancel, null);
				deleteDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						AsyncDelete deleter = new AsyncDelete(fileInfo);
						deleter.execute();
					}
				});
				deleteDialog.show();
				return true;
		}

		return super.onContextItemSelected(item);
	}


	/**
	 * Back and up navigation. Multi-select is exited first. While browsing, a directory path
	 * longer than one character, such as "/notes", goes up one level, while the root "/" asks the
	 * activity to leave the file system. In search mode it returns to browsing and reloads.
	 */
	public void navigateUp()
	{
		if (mListAdapter.isEditMode())
		{
			mListAdapter.disableMultiEdit();
			getActivity().invalidateOptionsMenu();
		}
		else
		if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES)
		{
			exitRename();
			if (mFileManager.getCurrentDirectory().length() > 1)
			{
				mFileManager.navigateUp();
				mFileListDirty = true;
				updateList();
			}
			else
			{
				if (mLeaveFileSystemListener != null)
					mLeaveFileSystemListener.onLeaveFileSystem();
			}
		}
		else
		if (mApplication.mFileListMode == FileListActivity.MODE_SEARCH)
		{
			exitRename();
			mFileListDirty = true;
			mApplication.mFileListMode = FileListActivity.MODE_LIST_FILES;
			updateList();
		}
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// Confirms a rename on an Enter key-down or on the keyboard's Done action.
		if (((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			|| (actionId == EditorInfo.IME_ACTION_DONE))
		{
			NormalViewHolder holder = (NormalViewHolder) mListView.findViewHolderForAdapterPosition(mListAdapter.getEditPosition());
			FileInfo previousFile = holder.mFile;
			String fileName = ((TextView)holder.mFileName).getText().toString();
			String ext = previousFile.getExtension();
			// A typed extension is stripped so that the original one is added back. For example,
			// "draft.md" with the extension ".md" becomes "draft", and the target is "draft" +
			// ".md". With an empty extension, endsWith is true and the substring leaves the name
			// unchanged.
			if (fileName.endsWith(ext))
				fileName = fileName.substring(0, fileName.length() - ext.length());
			fileName = FileManager.sanitizeName(fileName);
			mApplication.toast(fileName, Toast.LENGTH_LONG);

			FileInfo newFile;
			// Directories are resolved by name alone; files are resolved in their original
			// directory with their original extension.
			if (previousFile.isDirectory())
				newFile = mFileManager.getDirectory(fileName);
			else
				newFile = mFileManager.getFile(previousFile.getDirectory(), fileName + ext);

			// If the target is the same file, ignoring revision, nothing is renamed and the edit
			// simply ends.
			if (previousFile.equalsIgnoreRevision(newFile))
			{
				mApplication.toast(R.string.nothing_to_rename, Toast.LENGTH_SHORT);
				exitRename();
			}
			else
			{
				AsyncRenamer renamer = new AsyncRenamer(previousFile, newFile);
				renamer.execute();
			}

			return true;
		}

		return false;
	}


	/**
	 * Does nothing when no row is being renamed. Otherwise it resets the edit position, redraws,
	 * hides the keyboard and registers the list for context menus again.
	 */
	public void exitRename()
	{
		if (mListAdapter.getEditPosition() != -1)
		{
			mListAdapter.setEditPosition(-1);
			mListAdapter.notifyDataSetChanged();
			hideKeyboard();
			registerForContextMenu(mListView);
		}
	}


	/**
	 * Pull-to-refresh always forces a clearing reload.
	 */
	@Override
	public void onRefresh()
	{
		mFileListDirty = true;
		updateList();
	}


	private void doMove(List<FileInfo> file)
	{
		// An empty selection opens no dialog. The dialog starts in the first file's file system
		// and parent directory, with actionMoveFile.
		if (file.size() > 0) {

			FileInfo f = file.get(0);

			DialogFragment newDirectoryFragment = MoveDialog.newInstance(getString(R.string.select_directory), file, f.getFileSystem(), f.getParentDirectory(), MoveDialog.actionMoveFile, mApplication.getActiveActivity());
			newDirectoryFragment.show(getActivity().getFragmentManager(), "directory_select_dialog");
		}
	}


	/**
	 * The dialog title is the target file system's name; fsID comes from the copy handlers as
	 * "documents", "drive" or "dropbox".
	 */
	private void doCopy(List<FileInfo> file, String fsID)
	{
		// Copy dialogs start at the root "/" of the target file system, with actionCopyFile.
		DialogFragment dialog = MoveDialog.newInstance(mFileManager.getFsName(fsID), file, fsID, "/", MoveDialog.actionCopyFile, mApplication.getActiveActivity());
		dialog.show(getActivity().getFragmentManager(), "directory_select_dialog");
	}


	/**
	 * After a move or copy, multi-select ends, the menu is rebuilt and the list reloads without
	 * clearing first.
	 */
	@Override
	public void onMoved()
	{
		mListAdapter.disableMultiEdit();
		getActivity().invalidateOptionsMenu();
		updateList();
	}

	/**
	 * Reads the file's backup entries on the executor thread. On the main thread it then shows the
	 * empty label if there are none, refreshes the sheet's list, expands the sheet with its
	 * overlay, and only then records the file as the restore target.
	 */
	private void showBackupFile(FileInfo file)
	{
		executor.execute(() -> {
			backupFiles = BackupHelper.readAllFileInfo(file);

			handler.post(() -> {
				if (backupFiles.isEmpty()) {
					noBackupFile.setVisibility(View.VISIBLE);
				}
				backupFileListAdapter.updateBackupFileList(backupFiles);
				backupFileListAdapter.notifyDataSetChanged();

				backupFileSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
				mView.findViewById(R.id.prevent_click).setVisibility(View.VISIBLE);

				currentDestinationFile = file;
			});
		});
	}

	private void doCreateDirectory()
	{
		DialogFragment newDirectoryFragment = CreateDirectoryDialog.newInstance(R.string.create_new_directory);
		newDirectoryFragment.show(getActivity().getFragmentManager(), "directory_name_dialog");
	}


	@Override
	public void onDirectoryCreated()
	{
		updateList();
	}


	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) mApplication.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the activity's root view so that the keyboard closes whichever
		// field has focus.
		imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
	}


	private void showKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager)mApplication.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard so the rename field can be typed into.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}


	/**
	 * Deletes files off the main thread. On success it updates the open file and the shown list.
	 */
	private class AsyncDelete extends AsyncTask<Void, Void, Boolean>
	{
		private List<FileInfo> files;

		AsyncDelete(List<FileInfo> file)
		{
			files = file;
		}


		@Override
		protected Boolean doInBackground(Void... params)
		{

			boolean success = false;

			// Stops at the first failed delete. Files earlier in the list stay deleted, and their
			// backups are removed only after their own delete succeeded. The file system turns the
			// entry it is given into the trash record, so it gets a copy.
			for (FileInfo file : files) {
				success = mFileManager.delete(new FileInfo(file));
				if (success) {
					BackupHelper.deleteBackupFile(file);
				}
				if (!success) return false;
			}
			return true;
		}


		@Override
		protected void onPostExecute(Boolean ok)
		{
			if (ok)
			{
				// If any deleted file is the one open in the editor, ignoring revision, the
				// current file is cleared.
				FileInfo currentFile = mFileManager.getFile();
				for (FileInfo file : files) {
					if ((currentFile != null) && currentFile.equalsIgnoreRevision(file)) {
						mFileManager.setFile(null);
						break;
					}
				}

				// removeAll matches by FileInfo.equals. The empty-folder label appears only when
				// something was removed and the list became empty.
				if (mFiles.removeAll(files)) {
					mListAdapter.notifyDataSetChanged();
					if (mFiles.size() == 0) {
						mView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
					}
				}

				mApplication.toast(R.string.file_deleted_text, Toast.LENGTH_SHORT);
			}
			else
			{
				mApplication.toast(R.string.file_not_deleted_text, Toast.LENGTH_SHORT);
			}
		}
	}


	/**
	 * Renames one file or directory off the main thread. The row shows the new name immediately
	 * and reverts to the old one if the rename fails.
	 */
	private class AsyncRenamer extends AsyncTask<Void, Void, Boolean>
	{
		private FileInfo mOldFile;
		private FileInfo mNewFile;
		/**
		 * This renamer's own single-thread executor runs the backup name update once and is then
		 * shut down.
		 */
		private final ExecutorService executor = Executors.newSingleThreadExecutor();

		AsyncRenamer(FileInfo oldFile, FileInfo newFile)
		{
			mOldFile = oldFile;
			mNewFile = newFile;
		}


		@Override
		protected void onPreExecute()
		{
			exitRename();

			// indexOf uses FileInfo.equals and returns -1 when the old entry is no longer listed,
			// for example after a reload; the swap is then skipped.
			int idx = mFiles.indexOf(mOldFile);
			if (idx != -1) {
				mFiles.set(idx, mNewFile);
				sortFileList();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
            // The rename is attempted only when the target does not exist. For example, renaming
            // to a name that is already taken returns false without calling rename.
            return !mFileManager.exists(mNewFile) && mFileManager.rename(mOldFile, mNewFile);
        }


		@Override
		protected void onPostExecute(Boolean ok)
		{
			if (ok)
			{
				// If the renamed file is open in the editor, the editor's current file follows the
				// new name.
				if (mOldFile.equalsIgnoreRevision(mFileManager.getFile()))
					mFileManager.setFile(mNewFile);

				mApplication.toast(R.string.file_renamed, Toast.LENGTH_SHORT);
				// Backup records move to the new name on this renamer's executor. shutdown still
				// lets that queued task finish.
				executor.execute(() -> BackupHelper.updateFileNameInfo(mOldFile, mNewFile));
				executor.shutdown();
			}
			else
			{
				// Puts the old entry back where the new one was and re-sorts, so the list matches
				// the disk again.
				int idx = mFiles.indexOf(mNewFile);
				if (idx != -1)
				{
					mFiles.set(idx, mOldFile);
					sortFileList();
				}
				mApplication.toast(R.string.rename_error, Toast.LENGTH_SHORT);
			}
		}
	}
}
