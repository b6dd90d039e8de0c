/*
 * Shows the trash as a list of files, lets the user restore or permanently delete entries, and
 * keeps the list current. Each reload goes through updateList, which starts an AsyncLoader. The
 * loader waits for FileManager to finish syncing, then fetches trash entries or search hits from
 * TrashFs, sorts them into mFiles and updates the views. AsyncRestore and AsyncDelete change
 * trashed files in the background and then drop them from mFiles. A one-off callback, a repeating
 * callback and a path listener all trigger reloads; onResume starts them and onPause removes them.
 */
package net.ia.iawriter.x.filelist;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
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
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.billing.BillingManager;
import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.filelist.viewholders.NormalViewHolder;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.filesystem.FileSystem;
import net.ia.iawriter.x.filesystem.TrashFs;

/**
 * Acts as the click, editor, pull-to-refresh, directory-created and moved listener for its own
 * list, so each of those events ends in one of the reload or edit paths below.
 */
public class TrashFileListFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener,
        SwipeRefreshLayout.OnRefreshListener, CreateDirectoryDialog.OnDirectoryCreatedListener, MoveDialog.OnMovedListener {
    /**
     * Sort codes that getSortOrder derives from preferences and sortFileList switches on; each
     * names a field and a direction.
     */
    private static final int SORT_NAME_ASCENDING = 1;
    private static final int SORT_NAME_DESCENDING = 2;
    private static final int SORT_DATE_ASCENDING = 3;
    private static final int SORT_DATE_DESCENDING = 4;
    private static final int SORT_SIZE_ASCENDING = 5;
    private static final int SORT_SIZE_DESCENDING = 6;
    @Inject
    BillingManager billingManager;
    /**
     * When true, the next AsyncLoader empties the visible list and may show the refresh spinner. A
     * load with this false keeps the old rows until new data arrives. onCreateView,
     * pull-to-refresh, navigation and search set it; each finished load clears it.
     */
    public boolean mFileListDirty;
    private WriterApplication mApplication;
    /**
     * Holds one of the SORT_* codes; it is re-read from preferences in onCreate and refreshList.
     */
    private int mSortOrder;
    private Handler mHandler;
    private SwipeRefreshLayout mSwipeContainer;
    private ActionBar mActionBar;
    private FileListAdapter mListAdapter;
    /**
     * Backing list shared with the adapter. Loaders, restore, delete and rename all mutate it in
     * place on the main thread, then notify the adapter.
     */
    private ArrayList<FileInfo> mFiles = new ArrayList<FileInfo>();
    /**
     * The running loader, or null when none. updateList replaces it, onPause cancels it, and a
     * finished load resets it.
     */
    private AsyncLoader mLoader = null;
    private ContextMenuRecyclerView mListView = null;
    private OnLeaveFileSystemListener mLeaveFileSystemListener = null;
    /**
     * Snapshot of directory, sort order, size and scroll offset taken in onPause in list mode; the
     * next completed load discards it.
     */
    public ListViewRestoreState mFileListRestoreState = null;
    private View mView;
    /**
     * Query text for search mode; it is set on search submit and read by the loader.
     */
    private String searchText = "";
    private Menu mMenu;
    private TrashFs trashFs;

    /**
     * Builds the billing manager, runs dependency injection and creates the main-thread Handler
     * that all delayed callbacks use. TrashFs is created here, so every restore, delete and
     * listing goes through this one instance.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        billingManager = new BillingManager(getContext());
        mApplication = (WriterApplication) getActivity().getApplicationContext();
        mApplication.component.inject(this);

        mSortOrder = getSortOrder();
        mHandler = new Handler();
        this.trashFs = new TrashFs(mApplication);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Force the home button ui
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Options come from onCreateOptionsMenu, which rebuilds the menu for edit mode or browse
        // mode.
        setHasOptionsMenu(true);

        mApplication.mFileManager.getFs("external").isLinked();
        // A sync and reload after 1 s, then repeating every 60 s, both only while in list-files
        // mode.
        updateCheckOnce();
        updateCheckRegular();
        updateList();

        // Any path change reported by FileManager triggers a reload; onPause removes this
        // listener.
        mApplication.mFileManager.registerPathListener(new FileSystem.Listener() {
            public void onChange() {
                updateList();
            }
        });
    }

    /**
     * Re-reads the sort preferences before reloading, so a changed sort setting takes effect in
     * the new load.
     */
    public void refreshList() {
        mSortOrder = getSortOrder();
        updateList();
    }

    /**
     * Tears down what onResume and updateList started, in the same order they could still fire.
     * The loader, spinner, rename state, path listener and every pending Handler callback are all
     * cleared.
     */
    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) interrupts the loader thread; its sleep is cut short and the polling loop
        // sees isCancelled and exits.
        if (mLoader != null)
            mLoader.cancel(true);
        mLoader = null;

        if (mSwipeContainer.isRefreshing())
            mSwipeContainer.setRefreshing(false);
        exitRename();

        mApplication.mFileManager.removePathListener();
        // Passing null removes every pending callback, which ends the 60 s self-rescheduling chain
        // and any delayed spinner toggles.
        mHandler.removeCallbacksAndMessages(null);

        // Saves the scroll position only for the plain listing, not for search results.
        if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) {
            mFileListRestoreState = new ListViewRestoreState();
            mFileListRestoreState.mFs = mApplication.mFileManager.getCurrentFsID();
            mFileListRestoreState.mDirectory = mApplication.mFileManager.getCurrentDirectory();
            mFileListRestoreState.mSortOrder = mSortOrder;
            mFileListRestoreState.mSize = mFiles.size();
            View view = mListView.getChildAt(0);
            // Stores the first visible row's top edge relative to the padding; an empty list gives
            // 0.
            mFileListRestoreState.mTop = view != null ? (view.getTop() - mListView.getPaddingTop()) : 0;
        }
    }

    /**
     * The host activity must implement OnLeaveFileSystemListener; navigateUp calls it when leaving
     * the root. The rethrow only adds the activity name to the message.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            mLeaveFileSystemListener = (OnLeaveFileSystemListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement OnLeaveFileSystemListener");
        }
    }

    /**
     * Inflates the shared file-list layout inside a theme chosen from the night-mode settings
     * (abyss, night or day). It wires the adapter to mFiles and enables long-press context menus.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int mode = 0;
        if (mApplication.isNightMode()) {
            if (mApplication.isNightModeAbyssSelected()) {
                mode = R.style.WriterAppThemeAbyss;
            } else {
                mode = R.style.WriterAppThemeNight;
            }
        } else {
            mode = R.style.WriterAppThemeDay;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), mode);
        LayoutInflater themedInflater = inflater.cloneInContext(themedContext);

        View view = themedInflater.inflate(R.layout.fragment_file_list, container, false);

        mSwipeContainer = view.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);

        mListView = view.findViewById(android.R.id.list);
        // The per-row menu callback wraps the single tapped file in a list, so it uses the same
        // handler as multi-selection and keeps its adapter position for rename.
        mListAdapter = new FileListAdapter(getActivity(), this, this, (item, source, position) -> {
            onContextMenuItemSelectedHandler(item, new ArrayList<FileInfo>() {{
                add(source);
            }}, position);
        }, mFiles);
        mListView.setAdapter(mListAdapter);
        mListView.addItemDecoration(
                new DividerItemDecoration(getContext(), ((LinearLayoutManager) mListView.getLayoutManager()).getOrientation()));
        mListView.setLongClickable(true);
        registerForContextMenu(mListView);

        // Marks the list dirty so the first load starts from an empty list.
        mFileListDirty = true;
        mView = view;
        // The add button is hidden because the trash offers no create action.
        view.findViewById(R.id.fab).setVisibility(View.GONE);
        return mView;
    }

    /**
     * Returns true, and opens the purchase screen, when billing reports the app fully locked.
     * Callers skip the guarded action on true.
     */
    public boolean isAppFullyLocked() {
        if (billingManager.isAppFullyLocked()) {
            startActivity(new Intent(getContext(), BuyDialog.class));
            return true;
        }
        return false;
    }

    /**
     * Same pattern as isAppFullyLocked, keyed on the first-payment state.
     */
    public boolean isAppFirstPayment() {
        if (billingManager.isAppFirstPayment()) {
            startActivity(new Intent(getContext(), BuyDialog.class));
            return true;
        }
        return false;
    }

    /**
     * Called whenever the menu is invalidated. It always adds the sort menu, then either the
     * multi-selection file menu or the browse menu with search. Items that do not apply to the
     * trash are hidden in both cases.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.sort_menu, menu);
        setSortOrderItemTitle(menu.findItem(R.id.menu_sort_order));
        setHideItemTitle(menu.findItem(R.id.menu_hide_file));
        mMenu = menu;
        // In multi-selection mode ContextMenuHelper first sets visibility from the selected files.
        // The lines below then force off the rename, move, copy and folder actions.
        if (mListAdapter.isEditMode()) {
            inflater.inflate(R.menu.file_menu, mMenu);
            ContextMenuHelper.setContextMenuItemsVisibility(menu, mListAdapter.getSelectedItems(), mApplication.mFileManager);
            mMenu.findItem(R.id.action_rename).setVisible(false);
            mMenu.findItem(R.id.action_move).setVisible(false);
            mMenu.findItem(R.id.menu_file_extension).setVisible(false);
            mMenu.findItem(R.id.action_new_folder).setVisible(false);
            mMenu.findItem(R.id.action_copy_documents).setVisible(false);
            mMenu.findItem(R.id.action_copy_drive).setVisible(false);
            mMenu.findItem(R.id.action_copy_dropbox).setVisible(false);
            mMenu.findItem(R.id.menu_sort_name).setVisible(false);
            mMenu.findItem(R.id.action_export_all).setVisible(false);
        } else {
            inflater.inflate(R.menu.action_bar_file_list, mMenu);
            mMenu.findItem(R.id.menu_file_extension).setVisible(false);
            mMenu.findItem(R.id.action_new_folder).setVisible(false);
            mMenu.findItem(R.id.menu_sort_name).setVisible(false);
            mMenu.findItem(R.id.action_export_all).setVisible(false);
            // Search is shown only in list-files or search mode.
            mMenu.findItem(R.id.action_search).setVisible(
                mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES
                || mApplication.mFileListMode == FileListActivity.MODE_SEARCH
            );

            // Set searchable and action listener for the SearchView
            SearchManager searchManager =
                    (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView =
                    (SearchView) mMenu.findItem(R.id.action_search).getActionView();
            searchView.setSearchableInfo(
                    searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setIconifiedByDefault(true);
            // Submitting a query collapses the field, switches to search mode, marks the list
            // dirty and reloads. The loader then calls TrashFs.fileSearch with searchText.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String queryText) {
                    // The user finished the search
                    mMenu.findItem(R.id.action_search).collapseActionView();
                    mApplication.mFileListMode = FileListActivity.MODE_SEARCH;
                    mFileListDirty = true;

                    searchText = queryText;
                    updateList();

                    return true;
                }

                // Returning false leaves text changes to SearchView's default handling, so results
                // change only on submit.
                @Override
                public boolean onQueryTextChange(String newText) {
                    // do nothing
                    return false;
                }
            });
        }
    }

    /**
     * Shows a single-choice dialog checked at the stored index. The chosen position is stored as
     * its decimal string, which getSortOrder reads back: "0" name, "1" date, "2" size; any other
     * value falls to name ascending.
     */
    private void callSortByName() {
        int checked = Integer.valueOf(mApplication.mSharedPref.getString("setting.sortBy", "0"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.preference_title_sort_by));
        ArrayAdapter<String> testAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice);
        testAdapter.addAll(getResources().getStringArray(R.array.sort_order_entries));
        builder.setSingleChoiceItems(testAdapter, checked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mApplication.mSharedPref.edit().putString("setting.sortBy", String.valueOf(which)).apply();
                refreshList();
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    /**
     * Flips the ascending/descending flag; for example, with sortBy "2", false becomes true and
     * the next load sorts by size descending.
     */
    private void toggleSortOrder() {
        Boolean sortOrder = mApplication.mSharedPref.getBoolean("setting.changeSortOrder", false);
        mApplication.mSharedPref.edit().putBoolean("setting.changeSortOrder", !sortOrder).apply();
        refreshList();
    }

    /**
     * The default is true, so the first toggle stores false and extensions are shown.
     */
    private void toggleHideExtension() {
        Boolean hideExtensions = mApplication.mSharedPref.getBoolean("setting.hideFileExtensions", true);
        mApplication.mSharedPref.edit().putBoolean("setting.hideFileExtensions", !hideExtensions).apply();
        refreshList();
    }

    private void toggleNewExtension() {
        Boolean useTxtExtension = mApplication.mSharedPref.getBoolean("setting.switchDefaultExtension", false);
        mApplication.mSharedPref.edit().putBoolean("setting.switchDefaultExtension", !useTxtExtension).apply();
        refreshList();
    }

    /**
     * The name sort uses the *_name direction strings, and date and size use the plain ones. The
     * changeSortOrder flag chooses descending over ascending.
     */
    private void setSortOrderItemTitle(MenuItem sort) {
        Boolean changeSortOrder = mApplication.mSharedPref.getBoolean("setting.changeSortOrder", false);
        int sortOrder = Integer.valueOf(mApplication.mSharedPref.getString("setting.sortBy", "0"));
        if (sortOrder == 0) {
            if (changeSortOrder) {
                sort.setTitle(getString(R.string.sort_order) + " " + getString(R.string.sort_order_descending_name));
            } else {
                sort.setTitle(getString(R.string.sort_order) + " " + getString(R.string.sort_order_ascending_name));
            }
        } else if (sortOrder != 0) {
            if (changeSortOrder) {
                sort.setTitle(getString(R.string.sort_order) + " " + getString(R.string.sort_order_descending));
            } else {
                sort.setTitle(getString(R.string.sort_order) + " " + getString(R.string.sort_order_ascending));
            }
        }
    }

    /**
     * The title offers the opposite of the current state: with extensions hidden (the default) it
     * reads "show".
     */
    private void setHideItemTitle(MenuItem item) {
        Boolean hideExtensions = mApplication.mSharedPref.getBoolean("setting.hideFileExtensions", true);
        if (!hideExtensions) {
            item.setTitle(getString(R.string.hide_file_extensions));
        } else {
            item.setTitle(getString(R.string.show_file_extensions));
        }
    }

    /**
     * Handles the up button and the sort, extension and folder items, each followed by a menu
     * rebuild so titles match the new preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Call onContextItemSelected if in edit mode and return true on success
        if (mListAdapter.isEditMode()) {
            // In multi-selection mode the item goes first to the context-item handler. When that
            // handler returns true, super's result is returned instead of the switch below.
            if (onContextItemSelected(item))
                return super.onOptionsItemSelected(item);
        }

        // Each preference toggle below is followed by invalidateOptionsMenu, so
        // setSortOrderItemTitle and setHideItemTitle run again with the new values.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigate up
                navigateUp();
                return true;

            case R.id.menu_sort_name:
                callSortByName();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.menu_sort_order:
                toggleSortOrder();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.menu_hide_file:
                toggleHideExtension();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.menu_file_extension:
                toggleNewExtension();
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_new_folder:
                exitRename();
                doCreateDirectory();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Click listener handed to the adapter. Tapping a trashed file only shows the restore notice;
     * files are reached through restore.
     */
    @Override
    public void onClick(View v) {
        mApplication.toast(R.string.file_restore_notice, Toast.LENGTH_SHORT);
    }

    /**
     * Sets the action bar title to the current file system's short name, prefixed with the search
     * label outside list-files mode. It does nothing when there is no action bar.
     */
    private void updateTitle() {
        if (mActionBar == null)
            return;

        Spannable subtitle;
        if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) {
            subtitle = new SpannableString(
                    mApplication.mFileManager.getFs(mApplication.mFileManager.getCurrentFsID()).getShortName());
        } else {
            subtitle = new SpannableString(getString(R.string.search) + ": " +
                    mApplication.mFileManager.getFs(mApplication.mFileManager.getCurrentFsID()).getShortName());
        }

        subtitle.setSpan(new TextAppearanceSpan(getActivity(), R.style.ActionBarTitle),
                         0, subtitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mActionBar.setTitle(subtitle);
    }

    /**
     * Central reload entry point; every listener, timer and completed task ends here.
     */
    private void updateList() {
        updateTitle();
        // While a row is being renamed no load starts, so the edited row is not replaced under the
        // text field. A pending loader is cancelled without interruption and replaced by a new
        // one.
        if (mListAdapter.getEditPosition() == -1) {
            if (mLoader != null) {
                mLoader.cancel(false);
            }
            mLoader = new AsyncLoader();
            mLoader.execute();
        }
        MenuItem item = null;

        if (mMenu != null) {
            item = mMenu.findItem(R.id.action_search);
        }

        // Rebuilding the menu re-runs onCreateOptionsMenu and replaces its items, so it is skipped
        // while the search field is expanded.
        if (item == null || ((SearchView) item.getActionView()).isIconified()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Each run schedules the next one 60 000 ms later, even outside list mode. The chain therefore
     * runs until onPause clears the Handler.
     */
    private void updateCheckRegular() {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) {
                    mApplication.mFileManager.requestSync();
                    updateList();
                }
                updateCheckRegular();
            }
        };
        mHandler.postDelayed(mRunnable, 60000);
    }

    /**
     * Single delayed sync and reload 1000 ms after resuming, only in list-files mode.
     */
    private void updateCheckOnce() {
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) {
                    mApplication.mFileManager.requestSync();
                    updateList();
                }
            }
        };
        mHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Sorts mFiles in place with the FileInfo comparison that matches mSortOrder. A code outside
     * 1–6 leaves the order unchanged but still notifies the adapter.
     */
    private void sortFileList() {
        switch (mSortOrder) {
            case SORT_NAME_ASCENDING:
                Collections.sort(mFiles, new Comparator<FileInfo>() {
                    public int compare(FileInfo lhs, FileInfo rhs) {
                        return lhs.compareToIgnoreCase(rhs);
                    }
                });
                break;
            case SORT_NAME_DESCENDING:
                Collections.sort(mFiles, new Comparator<FileInfo>() {
                    public int compare(FileInfo lhs, FileInfo rhs) {
                        return lhs.compareToIgnoreCaseDescending(rhs);
                    }
                });
                break;

            case SORT_DATE_ASCENDING:
                Collections.sort(mFiles, new Comparator<FileInfo>() {
                    public int compare(FileInfo lhs, FileInfo rhs) {
                        return lhs.compareToLastModified(rhs);
                    }
                });
                break;

            case SORT_DATE_DESCENDING:
                Collections.sort(mFiles, new Comparator<FileInfo>() {
                    public int compare(FileInfo lhs, FileInfo rhs) {
                        return lhs.compareToLastModifiedDescending(rhs);
                    }
                });
                break;

            case SORT_SIZE_ASCENDING:
                Collections.sort(mFiles, new Comparator<FileInfo>() {
                    public int compare(FileInfo lhs, FileInfo rhs) {
                        return lhs.compareToSize(rhs);
                    }
                });
                break;

            case SORT_SIZE_DESCENDING:
                Collections.sort(mFiles, new Comparator<FileInfo>() {
                    public int compare(FileInfo lhs, FileInfo rhs) {
                        return lhs.compareToSizeDescending(rhs);
                    }
                });
                break;
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Maps the stored preferences to a SORT_* code; for example, sortBy "1" with changeSortOrder
     * true gives SORT_DATE_DESCENDING (4).
     */
    private int getSortOrder() {
        String sortOrder = mApplication.mSharedPref.getString("setting.sortBy", "0");
        Boolean changeSortOrder = mApplication.mSharedPref.getBoolean("setting.changeSortOrder", false);

        // On the "drive" and "dropbox" file systems the stored choice is ignored and name order is
        // used, while the direction flag still applies.
        if (isFileListCloud())
            sortOrder = "0";

        switch (sortOrder) {

            case "0":
                // name
                if (changeSortOrder)
                    return SORT_NAME_DESCENDING;
                return SORT_NAME_ASCENDING;

            case "1":
                // date
                if (changeSortOrder)
                    return SORT_DATE_DESCENDING;
                return SORT_DATE_ASCENDING;

            case "2":
                // size
                if (changeSortOrder)
                    return SORT_SIZE_DESCENDING;
                return SORT_SIZE_ASCENDING;
            default:
                return SORT_NAME_ASCENDING;
        }
    }

    /**
     * True only when the current file-system ID is exactly "drive" or "dropbox".
     */
    private boolean isFileListCloud() {
        return mApplication.mFileManager.getCurrentFsID().equals("drive")
                || mApplication.mFileManager.getCurrentFsID().equals("dropbox");
    }

    /**
     * Long-pressing outside multi-selection enters it at the pressed row and rebuilds the options
     * menu; no context items are inflated. Inside multi-selection it shows the file menu for the
     * pressed row alone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (!mListAdapter.isEditMode()) {
            ContextMenuRecyclerView.RecyclerViewContextMenuInfo info = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) menuInfo;
            mListAdapter.enableMultiEdit(info.position);
            getActivity().invalidateOptionsMenu();
        } else {
            getActivity().getMenuInflater().inflate(R.menu.file_menu, menu);
            ContextMenuRecyclerView.RecyclerViewContextMenuInfo info = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) menuInfo;
            NormalViewHolder view = (NormalViewHolder) mListView.findViewHolderForAdapterPosition(info.position);
            FileInfo selectedFile = view.mFile;
            ArrayList<FileInfo> selectedFiles = new ArrayList<>();
            selectedFiles.add(selectedFile);
            ContextMenuHelper.setContextMenuItemsVisibility(menu, selectedFiles, mApplication.mFileManager);
        }
    }

    /**
     * Collects the files an action applies to. In multi-selection these are all selected items
     * with index -1; otherwise it is the single row from the menu info together with its position.
     * All actions run through onContextMenuItemSelectedHandler.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the file index (needed for some operations, like rename)
        int index;
        ArrayList<FileInfo> selectedFiles = new ArrayList<>();

        if (mListAdapter.isEditMode()) {
            index = -1;
            if (mListAdapter.getSelectedItems() != null && mListAdapter.getSelectedItems().size() > 0) {
                selectedFiles.addAll(mListAdapter.getSelectedItems());
            }
        } else {
            ContextMenuRecyclerView.RecyclerViewContextMenuInfo info = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo();
            NormalViewHolder view = (NormalViewHolder) mListView.getChildViewHolder(mListView.getChildAt(info.position));
            FileInfo selectedFile = view.mFile;
            selectedFiles.add(selectedFile);
            index = info.position;
        }

        return onContextMenuItemSelectedHandler(item, selectedFiles, index);
    }

    /**
     * Runs one file action on the given files. Position is the row index for rename, or -1 when no
     * single row applies, in which case rename does not open an editor. Each branch first ends any
     * rename in progress, except rename itself.
     */
    private boolean onContextMenuItemSelectedHandler(MenuItem item, ArrayList<FileInfo> selectedFiles, int position) {
        switch (item.getItemId()) {

            // Copy actions open a folder dialog on the target file system; they are skipped, and
            // the purchase screen shown, when the app is fully locked.
            case R.id.action_copy_documents:
                exitRename();
                if (!isAppFullyLocked())
                    doCopy(selectedFiles, "documents");
                return true;

            case R.id.action_copy_drive:
                exitRename();
                if (!isAppFullyLocked())
                    doCopy(selectedFiles, "drive");
                return true;
            case R.id.action_copy_dropbox:
                exitRename();
                if (!isAppFullyLocked())
                    doCopy(selectedFiles, "dropbox");
                return true;
            // Restore runs without a confirmation dialog.
            case R.id.action_restore:
                exitRename();
                new AsyncRestore(selectedFiles).execute();
                return true;
            // Permanent deletion needs confirmation; the background task starts only from the OK
            // button.
            case R.id.action_delete:
                exitRename();
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

                Spannable title = new SpannableString(getText(R.string.delete_dialog_title));
                title.setSpan(new TextAppearanceSpan(getActivity(), R.style.DialogTitle),
                        0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setTitle(title);
                // A single file is named in the message; two or more get the generic multi-file
                // text.
                if (selectedFiles.size() == 1)
                    builder.setMessage(getResources().getString(R.string.delete_dialog_text, selectedFiles.get(0).getDisplayName()));
                else
                    builder.setMessage(getResources().getString(R.string.delete_dialog_text_multi));
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new AsyncDelete(selectedFiles).execute();
                    }
                });
                builder.show();

                return true;

            case R.id.action_move:
                exitRename();
                doMove(selectedFiles);
                return true;

            // Rename leaves multi-selection and opens the keyboard only when no row is already
            // being edited. showKeyboard toggles the keyboard, so a second call would close it
            // again.
            case R.id.action_rename:
                if (mListAdapter.isEditMode())
                    mListAdapter.disableMultiEdit();
                if (mListAdapter.getEditPosition() == -1)
                    showKeyboard();
                if (position != -1) {
                    mListAdapter.setEditPosition(position);
                    mListAdapter.notifyDataSetChanged();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Back navigation steps through three states. It leaves multi-selection, then climbs
     * directories until the path is one character long, and finally hands control to the activity
     * through onLeaveFileSystem. In search mode it returns to the plain listing instead.
     */
    public void navigateUp() {
        if (mListAdapter.isEditMode()) {
            mListAdapter.disableMultiEdit();
            getActivity().invalidateOptionsMenu();
        } else {
            if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) {
                exitRename();
                // A directory string longer than one character is below the root, for example
                // "/a"; "/" itself stops here.
                if (mApplication.mFileManager.getCurrentDirectory().length() > 1) {
                    mApplication.mFileManager.navigateUp();
                    mFileListDirty = true;
                    updateList();
                    return;
                } else {
                    // At the root the title switches to the trash file system's name before the
                    // activity is told to leave.
                    if (mActionBar != null) {
                        String fsName = mApplication.getString(R.string.trash_fs_name);

                        Spannable subtitle;
                        if (mApplication.mFileListMode == FileListActivity.MODE_LIST_FILES) {
                            subtitle = new SpannableString(fsName);
                        } else {
                            subtitle = new SpannableString(getString(R.string.search) + ": " + fsName);
                        }

                        subtitle.setSpan(new TextAppearanceSpan(getActivity(), R.style.ActionBarTitle),
                                0, subtitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        mActionBar.setTitle(subtitle);
                    }
                    if (mLeaveFileSystemListener != null)
                        mLeaveFileSystemListener.onLeaveFileSystem();
                }
            } else if (mApplication.mFileListMode == FileListActivity.MODE_SEARCH) {
                exitRename();
                mFileListDirty = true;
                mApplication.mFileListMode = FileListActivity.MODE_LIST_FILES;
                updateList();
            }
        }
    }

    /**
     * Finishes an inline rename on Enter key-down or the IME Done action. It rebuilds the target
     * name from the edited text, shows it as a toast, then either ends editing when nothing
     * changed or starts AsyncRename. Returns false for other keys so the field handles them
     * normally.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                || (actionId == EditorInfo.IME_ACTION_DONE)) {
            NormalViewHolder view =
                    (NormalViewHolder) mListView.findViewHolderForAdapterPosition(mListAdapter.getEditPosition());
            FileInfo oldFile = view.mFile;
            // Every occurrence of the old extension is removed from the typed text before
            // sanitizing. If getExtension returns ".md", typed "draft.md" becomes "draft", and the
            // extension is appended again for files.
            String newName = oldFile.getExtension();
            newName = FileManager.sanitizeName(((TextView) view.mFileName).getText().toString().replace(newName, ""));
            mApplication.toast(newName, Toast.LENGTH_LONG);
            FileInfo newFile;
            // Directories are resolved through getDirectory with the new name alone, and files
            // through their original directory plus the kept extension.
            if (oldFile.isDirectory()) {
                newFile = mApplication.mFileManager.getDirectory(newName);
            } else {
                newFile = mApplication.mFileManager.getFile(
                        oldFile.getDirectory(), newName + oldFile.getExtension());
            }
            // A name equal to the old one, ignoring revision, needs no rename; editing just ends.
            if (oldFile.equalsIgnoreRevision(newFile)) {
                mApplication.toast(R.string.nothing_to_rename, Toast.LENGTH_SHORT);
                exitRename();
            } else {
                new AsyncRename(oldFile, newFile).execute();
            }
            return true;
        }

        return false;
    }

    /**
     * Ends inline editing if a row is being edited. It refreshes the rows, closes the keyboard and
     * makes the list respond to long-presses again.
     */
    public void exitRename() {
        if (mListAdapter.getEditPosition() != -1) {
            mListAdapter.setEditPosition(-1);
            mListAdapter.notifyDataSetChanged();
            hideKeyboard();
            // Re-register the list's context menu
            registerForContextMenu(mListView);
        }
    }

    /**
     * Pull-to-refresh marks the list dirty, so the loader empties it and shows the spinner during
     * the reload.
     */
    @Override
    public void onRefresh() {
        mFileListDirty = true;
        updateList();
    }

    /**
     * Opens the move dialog starting in the first file's file system and parent directory; an
     * empty list opens nothing.
     */
    private void doMove(List<FileInfo> file) {
        if (file.size() > 0) {
            FileInfo file1 = file.get(0);
            MoveDialog.newInstance(getString(R.string.select_directory), file,
                    file1.getFileSystem(),
                    file1.getParentDirectory(),
                    MoveDialog.actionMoveFile,
                    mApplication.getActiveActivity())
                    .show(getActivity().getFragmentManager(), "directory_select_dialog");
        }
    }

    /**
     * Opens the copy dialog at the root "/" of the target file system, titled with that file
     * system's name.
     */
    private void doCopy(List<FileInfo> file, String fs) {
        MoveDialog.newInstance(mApplication.mFileManager.getFsName(fs), file,
                fs, "/",
                MoveDialog.actionCopyFile,
                mApplication.getActiveActivity())
                .show(getActivity().getFragmentManager(), "directory_select_dialog");
    }

    /**
     * Restores trashed files off the main thread, then updates the list and the current-file state
     * on the main thread.
     */
    private class AsyncRestore extends AsyncTask<Void, Void, Boolean> {
        private List<FileInfo> files;

        AsyncRestore(List<FileInfo> files) {
            this.files = files;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Stops at the first failed restore and reports failure; files restored before it stay
            // restored.
            for (FileInfo file : files) {
                if (!trashFs.restore(file)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // If the document open in FileManager was one of the restored files, it is cleared
                // so it no longer points at the trashed copy.
                FileInfo currentFile = mApplication.mFileManager.getFile();
                for (FileInfo file : files) {
                    if (currentFile != null && currentFile.equalsIgnoreRevision(file)) {
                        mApplication.mFileManager.setFile(null);
                        break;
                    }
                }
                // The list and empty view change only if removeAll actually dropped something. The
                // reload runs only while the fragment is attached, because updateList uses the
                // activity.
                if (mFiles.removeAll(files)) {
                    if (isAdded())
                        updateList();
                    mListAdapter.notifyDataSetChanged();
                    if (mFiles.size() == 0)
                        mView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
                }
                // Toasts are shown only while attached, because getResources needs a host context.
                if (isAdded())
                    mApplication.toast(getResources().getString(R.string.restored_text), Toast.LENGTH_SHORT);
            } else {
                if (isAdded())
                    mApplication.toast(getResources().getString(R.string.not_restore_text), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * After a move or copy the dialog calls back here: leave multi-selection, rebuild the menu,
     * reload.
     */
    @Override
    public void onMoved() {
        mListAdapter.disableMultiEdit();
        getActivity().invalidateOptionsMenu();
        updateList();
    }

    private void doCreateDirectory() {
        CreateDirectoryDialog
                .newInstance(R.string.create_new_directory)
                .show(getActivity().getFragmentManager(), "directory_name_dialog");
    }

    @Override
    public void onDirectoryCreated() {
        updateList();
    }

    /**
     * Hides the keyboard using the activity's root window token, so it works whichever view has
     * focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mApplication.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView()
                .getRootView().getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mApplication.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Renames one file in the background with an optimistic list update that is undone on failure.
     */
    private class AsyncRename extends AsyncTask<Void, Void, Boolean> {
        private FileInfo mOldFile;
        private FileInfo mNewFile;

        AsyncRename(FileInfo oldFile, FileInfo newFile) {
            mOldFile = oldFile;
            mNewFile = newFile;
        }

        /**
         * Before the background work, editing ends and the new entry replaces the old one in
         * mFiles, then the list is re-sorted. The row therefore shows the new name at once.
         */
        @Override
        protected void onPreExecute() {
            exitRename();
            int i = mFiles.indexOf(mOldFile);
            if (i != -1) {
                mFiles.set(i, mNewFile);
                sortFileList();
            }
        }

        /**
         * Fails without calling rename when the target already exists, so an existing file is
         * never overwritten.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            return !mApplication.mFileManager.exists(mNewFile)
                    && mApplication.mFileManager.rename(mOldFile, mNewFile);
        }

        /**
         * On success, an open document that matches the old file is switched to the new one. On
         * failure, the new entry is swapped back to the old one and the list is re-sorted.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (mOldFile.equalsIgnoreRevision(mApplication.mFileManager.getFile())) {
                    mApplication.mFileManager.setFile(mNewFile);
                }
                mApplication.toast(R.string.file_renamed, Toast.LENGTH_SHORT);
            } else {
                int i = mFiles.indexOf(mNewFile);
                if (i != -1) {
                    // The rename failed, so we put the old file back
                    mFiles.set(i, mOldFile);
                    sortFileList();
                }
                mApplication.toast(R.string.rename_error, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Saved scroll and location data; see the mFileListRestoreState field for when it is filled
     * and cleared.
     */
    public class ListViewRestoreState {
        String mFs;
        String mDirectory;
        int mIndex;
        int mSize;
        int mSortOrder;
        int mTop;
    }

    /**
     * Loads the trash listing or search results off the main thread, delaying the spinner so quick
     * loads don't flash it.
     */
    private class AsyncLoader extends AsyncTask<Void, Void, ArrayList<FileInfo>> {
        private Runnable mRunnable = null;

        /**
         * Only a dirty list or an unsynced FileManager clears the rows. It then schedules the
         * spinner 200 ms later and hides the empty-state view.
         */
        protected void onPreExecute() {
            if (!mApplication.mFileManager.hasSynced() || mFileListDirty) {
                mFiles.clear();
                mListAdapter.notifyDataSetChanged();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!mSwipeContainer.isRefreshing())
                            mSwipeContainer.setRefreshing(true);
                        // Clearing the reference marks the spinner as already shown, so
                        // onPostExecute knows there is nothing pending to remove.
                        mRunnable = null;
                    }
                };
                mHandler.postDelayed(mRunnable, 200);
                mView.findViewById(R.id.no_documents).setVisibility(View.GONE);
            }
        }

        protected ArrayList<FileInfo> doInBackground(Void... args) {
            // Wait until the application has synced
            while (!mApplication.mFileManager.hasSynced() && !isCancelled()) {
                // Sleeping to lessen CPU usage isn't ideal, but we need to keep
                // polling since there's no way for FileManager to notify us
                // when it's completed the sync
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }

            ArrayList<FileInfo> results = null;

            // A cancelled loader skips the search and goes to the plain trash listing. The listing
            // passes the locked state from billing to TrashFs.
            if (!isCancelled() && mApplication.mFileListMode == FileListActivity.MODE_SEARCH) {
                results = trashFs.fileSearch(searchText);
            } else {
                results = trashFs.fileList(billingManager.isAppLocked());
            }

            return results;
        }

        /**
         * Removes a spinner that has not appeared yet, or hides a visible one 400 ms later. It
         * then replaces mFiles with the sorted results and picks the list or the empty-state view.
         */
        protected void onPostExecute(ArrayList<FileInfo> result) {
            if (mRunnable != null)
                mHandler.removeCallbacks(mRunnable);

            if (mSwipeContainer.isRefreshing()) {
                Runnable mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mSwipeContainer.setRefreshing(false);
                    }
                };
                mHandler.postDelayed(mRunnable, 400);
            }

            if (result != null) {
                mFiles.clear();
                mFiles.addAll(result);
                sortFileList();
                mView.findViewById(R.id.fs_error).setVisibility(View.GONE);

                // The emptiness check ignores entries whose file system is "trash", so a list
                // holding only such entries still shows the no-documents view.
                ArrayList<FileInfo> mList = mFiles.stream()
                        .filter(fileInfo -> !"trash".equals(fileInfo.getFileSystem()))
                        .collect(Collectors.toCollection(ArrayList::new));
                if (mList.size() == 0) {
                    mView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                } else {
                    mView.findViewById(R.id.no_documents).setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }

            } else {
                // A null result empties the list and shows the empty-state view.
                mFiles.clear();
                mView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
            }

            // Marks the load complete: the restore snapshot is dropped, the dirty flag cleared,
            // the loader slot freed and long-press menus re-registered.
            mFileListRestoreState = null;
            mFileListDirty = false;

            mSwipeContainer.setEnabled(true);
            mLoader = null;
            registerForContextMenu(mListView);
        }

        /**
         * A cancelled load must not leave the delayed spinner callback queued.
         */
        protected void onCancelled(ArrayList<FileInfo> result) {
            if (mRunnable != null)
                mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Permanently deletes trashed files in the background, mirroring AsyncRestore in how it
     * updates the list.
     */
    private class AsyncDelete extends AsyncTask<Void, Void, Boolean> {
        private List<FileInfo> files;

        AsyncDelete(List<FileInfo> files) {
            this.files = files;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Stops at the first file that cannot be deleted; files deleted before it stay
            // deleted.
            for (FileInfo file : files) {
                if (!trashFs.deletePermanently(file)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * On success, the open document is cleared if it was deleted and the deleted entries are
         * removed from mFiles, with a reload while attached. The result toast appears only while
         * attached.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                FileInfo currentFile = mApplication.mFileManager.getFile();
                for (FileInfo file : files) {
                    if (currentFile != null && currentFile.equalsIgnoreRevision(file)) {
                        mApplication.mFileManager.setFile(null);
                        break;
                    }
                }
                if (mFiles.removeAll(files)) {
                    if (isAdded())
                        updateList();
                    mListAdapter.notifyDataSetChanged();
                    if (mFiles.size() == 0)
                        mView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
                }
                if (isAdded())
                    mApplication.toast(getResources().getString(R.string.file_deleted_text), Toast.LENGTH_SHORT);
            } else {
                if (isAdded())
                    mApplication.toast(getResources().getString(R.string.file_not_deleted_text), Toast.LENGTH_SHORT);
            }
        }
    }
}
