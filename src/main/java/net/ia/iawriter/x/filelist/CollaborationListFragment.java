/*
 * Shows the signed-in user's collaborative texts from Firebase Realtime Database as a searchable
 * list with pull-to-refresh. On resume, a per-user cache is read in the background and handed to
 * onCacheRead, or updateList runs directly. updateList reads the user's owners node, then requests
 * each listed text's metadata, and counts the open requests in mFetchItemsCount; when that count
 * drops to zero, checkDoneLoading drops stale entries and rebuilds the shown list. mAllTexts holds
 * every known text, while mTexts is the filtered subset bound to the adapter, chosen by the
 * application-wide list mode and search term. A handler reruns updateList every 30 seconds until
 * onPause, and onDestroy writes mAllTexts back to the cache.
 */
package net.ia.iawriter.x.filelist;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.firebase.CollaborationHelper;
import net.ia.iawriter.x.utilities.Helpers;

import timber.log.Timber;

/**
 * Serves as scroll and refresh listener for its own list and swipe container, and as both result
 * callbacks of the TakeBackDialog it opens from stopCollaboration.
 */
public class CollaborationListFragment extends ListFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
        TakeBackDialog.OnSavedListener, TakeBackDialog.OnCanceledListener {

    private WriterApplication mApplication;
    private Handler mHandler;

    /**
     * The adapter holds this very list, so displayList and removeText change it in place rather
     * than replacing it; a new instance would leave the adapter showing stale rows.
     */
    private ArrayList<CollaborationHelper.FirebaseText> mTexts = new ArrayList<CollaborationHelper.FirebaseText>();
    private CollaborationListAdapter mListAdapter;

    private FileManager mFileManager;

    private OnLeaveFileSystemListener mLeaveFileSystemListener = null;

    private SwipeRefreshLayout mSwipeContainer;

    private View mView;
    private ActionBar mActionBar;
    private Menu mMenu;
    private ListView mListView;

    /**
     * Number of Firebase single-value reads still pending in the current fetch round; zero means
     * no round is running. Each request increments it before it is sent and each callback, success
     * or cancel, decrements it.
     */
    private int mFetchItemsCount;
    /**
     * Pending spinner runnable, cleared by itself when it runs or cancelled by checkDoneLoading
     * once loading finishes.
     */
    private Runnable mRunnable;
    FirebaseAuth mFirebaseAuth;

    private DatabaseReference mFirebaseDatabase;

    /**
     * Null means nothing has been loaded yet; onResume uses this to decide whether to read the
     * cache first.
     */
    private ArrayList<CollaborationHelper.FirebaseText> mAllTexts = null;

    /**
     * Ids seen with valid metadata during the current round; checkDoneLoading keeps only texts
     * whose id is in here.
     */
    private ArrayList<String> mKnownIds;

    /**
     * Prefixed with the user's uid at each use, so every account gets its own cache file.
     */
    private static final String LIST_CACHE_FILE_NAME = "_collab.json";
    public static final Object LIST_CACHE_LOCK = new Object();


    /**
     * Resets all load state so a recreated fragment starts with no list and no pending fetch
     * round, then takes the shared file manager and Firebase handles from the application.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListView = null;
        mFetchItemsCount = 0;
        mRunnable = null;
        mAllTexts = null;
        mKnownIds = new ArrayList<String>();

        mApplication = (WriterApplication) getActivity().getApplicationContext();
        mFileManager = mApplication.mFileManager;
        // Handler on the creating thread; it carries the 30 second poll and the spinner runnables,
        // which onPause clears.
        mHandler = new Handler();

        mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseDatabase mFirebaseData = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseData.getReference();
    }


    /**
     * Sets up the up arrow and menu, then loads data: cache first on the very first resume with a
     * user, otherwise a direct updateList.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);
        mFileManager.getFs("external").isLinked();

        // With a signed-in user the cache task later calls onCacheRead, which sets mAllTexts and
        // runs updateList; without one, updateList only shows the sign-in or offline message.
        if (mAllTexts == null) {
            if (mFirebaseAuth.getCurrentUser() != null) {
                new ReadCollaborationCacheAsyncTask(this, mFirebaseAuth.getCurrentUser().getUid() + LIST_CACHE_FILE_NAME).execute();
            }
            else {
                updateList();
            }
        }
        else {
            updateList();
        }
        // Starts the self-reposting poll; each resume starts a new chain because onPause removes
        // the old one.
        updateCheckRegular();
    }


    /**
     * Stops the spinner and removes every pending handler callback, which ends the poll chain and
     * any delayed spinner change.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mSwipeContainer.isRefreshing()) {
            mSwipeContainer.setRefreshing(false);
        }
        mHandler.removeCallbacksAndMessages(null);
        mApplication.mCollaborationRecentlyCreated = null;
        mHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Saves the current mAllTexts to the per-user cache in the background, so the next onResume
     * can show it before the network answers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFirebaseAuth.getCurrentUser() != null) {
            new WriteCollaborationCacheAsyncTask(mFirebaseAuth.getCurrentUser().getUid() + LIST_CACHE_FILE_NAME, mAllTexts).execute();
        }
    }


    /**
     * The host activity must implement OnLeaveFileSystemListener; navigateUp calls it to leave
     * this list. A wrong host fails here at once with a message naming the activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mLeaveFileSystemListener = (OnLeaveFileSystemListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnLeaveFileSystemListener");
        }
    }


    /**
     * Inflates with a theme chosen from the app's own night setting (abyss or night) or day, then
     * wires the list, adapter, swipe refresh and sign-out button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // we use our app day/night mode, not the system mode (which is used as default)

        int listDayNightLayout;
        if (mApplication.isNightMode()) {
            if (mApplication.isNightModeAbyssSelected()) {
                listDayNightLayout = R.style.WriterAppThemeAbyss;
            }
            else {
                listDayNightLayout = R.style.WriterAppThemeNight;
            }
        }
        else {
            listDayNightLayout = R.style.WriterAppThemeDay;
        }
        // A cloned inflater with a themed context makes every view in this layout take the chosen
        // theme instead of the system one.
        LayoutInflater inflaterDayNight = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), listDayNightLayout));

        View view = inflaterDayNight.inflate(R.layout.fragment_collaboration_list, container, false);

        mSwipeContainer = view.findViewById(R.id.swipe_container);
        mSwipeContainer.setOnRefreshListener(this);
        mListView = view.findViewById(android.R.id.list);
        // Reads the row's ViewHolder from the clicked view's tag, so the adapter must set that tag
        // on any view it attaches this listener to.
        View.OnClickListener onClickOpenText = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CollaborationListAdapter.ViewHolder holder = (CollaborationListAdapter.ViewHolder) view.getTag();
                openText(holder.mText);
            }
        };

        View.OnClickListener onClickShowMenu = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCollaborationMenu(view);
            }
        };
        // The adapter is bound to mTexts, the list displayList refills; it gets both click
        // handlers to attach to its rows.
        mListAdapter = new CollaborationListAdapter(getActivity(), mTexts, onClickOpenText, onClickShowMenu);
        mListView.setAdapter(mListAdapter);

        // The scroll listener only controls whether pull-to-refresh is allowed; see onScroll.
        this.mListView.setOnScrollListener(this);

        mView = view;

        Button signOut = mView.findViewById(R.id.sign_out_stop_collab);
        // Signs out through FirebaseUI; on success the button is disabled and greyed out, while on
        // failure only a toast appears and the button stays active.
        signOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AuthUI.getInstance()
                    .signOut((FragmentActivity) getContext())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                ((WriterApplication) getContext().getApplicationContext()).toast(getContext().getResources().getString(R.string.signed_out), Toast.LENGTH_SHORT);
                                mView.findViewById(R.id.sign_out_stop_collab).setEnabled(false);
                                ((Button) mView.findViewById(R.id.sign_out_stop_collab)).setTextColor(Color.parseColor("#AAAAAA"));
                            } else {
                                ((WriterApplication) getContext().getApplicationContext()).toast("Sign-out failed", Toast.LENGTH_SHORT);
                            }
                        }
                    });
            }
        });

        return mView;
    }


    /**
     * A long press on a row opens the same popup as the row's menu button, anchored at that
     * button, whose tag must carry the ViewHolder.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> av, View view, int pos, long id) {
                showCollaborationMenu(view.findViewById(R.id.context_menu_button));
                return true;
            }
        });
    }


    /**
     * Same effect as the row click listener: opens the text of the tapped row.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        CollaborationListAdapter.ViewHolder holder = (CollaborationListAdapter.ViewHolder) v.getTag();
        openText(holder.mText);
    }


    /**
     * Builds the per-text popup menu; the anchor view's tag must be a ViewHolder, whose text is
     * used by every action.
     */
    private void showCollaborationMenu(View view) {
        final CollaborationListAdapter.ViewHolder holder = (CollaborationListAdapter.ViewHolder) view.getTag();

        PopupMenu popup = new PopupMenu(getActivity(), view);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    case R.id.action_share:
                        // Set before every outside activity launch in this class, here for the
                        // share chooser and in openText.
                        mApplication.mOutOfJailTicket = true;

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The shared text is the web editor address followed by '#' and the text
                        // id, matching the address openText opens.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://editor.writer.example/#"+holder.mText.id);
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.collaboration_share)));

                        break;

                    case R.id.action_open:
                        openText(holder.mText);
                        break;

                    // Take back, reactivate and remove all need the network; offline they only
                    // show a toast and change nothing.
                    case R.id.action_take_back:
                        if (!Helpers.isDeviceOnline()) {
                            mApplication.toast(getResources().getString(R.string.collaboration_not_online), Toast.LENGTH_SHORT);
                        }
                        else {
                            stopCollaboration(holder.mText);
                        }
                        break;

                    case R.id.action_reactivate:
                        if (!Helpers.isDeviceOnline()) {
                            mApplication.toast(getResources().getString(R.string.collaboration_not_online), Toast.LENGTH_SHORT);
                        }
                        else {
                            reactivateCollaboration(holder.mText);
                        }
                        break;

                    case R.id.action_remove:
                        if (!Helpers.isDeviceOnline()) {
                            mApplication.toast(getResources().getString(R.string.collaboration_not_online), Toast.LENGTH_SHORT);
                        }
                        else {
                            // Removal asks for confirmation first; only OK calls removeText, and
                            // cancel just closes the dialog.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            Spannable title = new SpannableString(getText(R.string.delete_dialog_title));
                            title.setSpan(new TextAppearanceSpan(getActivity(), R.style.DialogTitle), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            builder.setTitle(title);

                            builder.setMessage(getResources().getString(R.string.collaboration_delete_dialog_text));

                            builder.setNegativeButton(R.string.button_cancel, null);
                            builder.setPositiveButton(R.string.button_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            removeText(holder.mText);
                                        }
                                    }
                            );
                            builder.show();
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
        popup.inflate(R.menu.collaboration_menu);
        // Exactly one of the two entries is visible: take back for unlocked texts, reactivate for
        // locked ones.
        popup.getMenu().findItem(R.id.action_take_back).setVisible(!holder.mText.locked);
        popup.getMenu().findItem(R.id.action_reactivate).setVisible(holder.mText.locked);
        popup.show();
    }

    /**
     * Keeps the menu in mMenu so updateList can check the search view before invalidating the
     * menu.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;

        inflater.inflate(R.menu.action_bar_collaboration_list, mMenu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) mMenu.findItem(R.id.action_search).getActionView();

        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setIconifiedByDefault(true);

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            // Submitting switches the app-wide mode to search and filters mAllTexts; before any
            // data exists the query is ignored and the view only collapses.
            public boolean onQueryTextSubmit(String query) {
                mMenu.findItem(R.id.action_search).collapseActionView();
                if (mAllTexts != null) {
                    mApplication.mFileListMode = FileListActivity.MODE_SEARCH_COLLABORATIONS;
                    mApplication.mFileListSearchTerm = query;
                    displayList();
                    updateTitle();
                }
                return true;
            }

            // Returning false leaves typing to the default handling, so filtering only happens on
            // submit.
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            // Up goes through navigateUp: from search it returns to the full list, otherwise it
            // leaves this file system.
            case android.R.id.home:
                navigateUp();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Each run refreshes and then posts the next run, forming a chain with a 30000 ms gap that
     * lasts until onPause clears the handler.
     */
    private void updateCheckRegular() {
        // regular refresh of the firebase data
        final Runnable r = new Runnable() {
            public void run() {
                updateList();
                updateCheckRegular();
            }
        };

        mHandler.postDelayed(r, 30000);
    }


    /**
     * Callback from the cache read task; isAdded drops the result if the fragment was detached
     * meanwhile. The cached list becomes mAllTexts and a fresh fetch starts at once.
     */
    public void onCacheRead(ArrayList<CollaborationHelper.FirebaseText> texts) {
        // check if target fragment is added first (that is, placed in activity and not detached)
        if (isAdded()) {
            mAllTexts = texts;
            updateList();
        }
    }


    /**
     * Title is the short file system name, with the search label and a colon in front while in
     * search mode; it does nothing before onResume has fetched the action bar.
     */
    private void updateTitle() {
        if (mActionBar == null) {
            return;
        }

        Spannable ab_title;
        if (mApplication.mFileListMode == FileListActivity.MODE_LIST_COLLABORATIONS) {
            ab_title = new SpannableString(mApplication.getString(R.string.firebase_fs_name_short));
        }
        else {
            ab_title = new SpannableString(this.getString(R.string.search)+": "+mApplication.getString(R.string.firebase_fs_name_short));
        }

        ab_title.setSpan(new TextAppearanceSpan(getActivity(), R.style.ActionBarTitle), 0, ab_title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mActionBar.setTitle(ab_title);
    }

    /**
     * Rebuilds mTexts from mAllTexts, which must be non-null, and tells the adapter. Entries are
     * shared object references, so flag changes on a text in mAllTexts show in the list too.
     */
    private void displayList() {
        mTexts.clear();
        // updateList hides these views again right after its own call here, so they stay visible
        // only after a finished fetch round, a search submit or navigateUp.
        if (mAllTexts.size() == 0) {
            mView.findViewById(R.id.no_documents).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.sign_out_stop_collab).setVisibility(View.VISIBLE);
        }
        else if (mApplication.mFileListMode == FileListActivity.MODE_SEARCH_COLLABORATIONS) {
            // search mode
            ArrayList<CollaborationHelper.FirebaseText> partialList = new ArrayList<CollaborationHelper.FirebaseText>();
            for (CollaborationHelper.FirebaseText text : mAllTexts) {
                // Case-insensitive substring match on the content in the default locale; for
                // example the term "Plan" matches content "project plan".
                if (text.content.toLowerCase(Locale.getDefault()).contains(mApplication.mFileListSearchTerm.toLowerCase(Locale.getDefault()))) {
                    partialList.add(text);
                }
            }
            mTexts.addAll(partialList);
        }
        else {
            mTexts.addAll(mAllTexts);
        }

        mListAdapter.notifyDataSetChanged();
    }


    /**
     * Called after every fetch callback but acts only when no request is pending, so the whole
     * round is finished before anything is pruned or redisplayed.
     */
    private void checkDoneLoading() {
        if (mFetchItemsCount == 0) {

            // all items fetched
            if (mRunnable != null) {
                // get rid of waiting refresh spinner, we're done with the load
                mHandler.removeCallbacks(mRunnable);
            }

            // The spinner is hidden after a 400 ms delay rather than at once.
            if (mSwipeContainer.isRefreshing()) {
                final Runnable r = new Runnable() {
                    public void run() {
                        mSwipeContainer.setRefreshing(false);
                    }
                };
                mHandler.postDelayed(r, 400);
            }

            // remove all items that were not fetched (e.g., removed)
            Iterator<CollaborationHelper.FirebaseText> it = mAllTexts.iterator();
            texts: while (it.hasNext()) {
                CollaborationHelper.FirebaseText text = it.next();
                for (String id : mKnownIds) {
                    if (id.equals(text.id)) {
                        // A matching id skips to the next text, so only unmatched texts reach the
                        // removal.
                        continue texts;
                    }
                }
                it.remove();
            }

            displayList();
        }
    }


    /**
     * Starts a fetch round only for a signed-in user with no round already running; otherwise it
     * just redisplays and sets the status views.
     */
    private void updateList() {

        if (mAllTexts == null) {
            mAllTexts = new ArrayList<CollaborationHelper.FirebaseText>();
        }

        // Known ids are cleared only when idle, so a call during a running round keeps the ids
        // already collected.
        if (mFetchItemsCount == 0) {
            mKnownIds.clear();
        }

        // Shows what is already known, such as the cache, right away instead of waiting for the
        // network.
        displayList();
        updateTitle();

        // Clears all status views before the round; the matching ones are turned on again below or
        // by displayList and the error callback.
        mView.findViewById(R.id.no_documents).setVisibility(View.GONE);
        mView.findViewById(R.id.fs_error).setVisibility(View.GONE);
        mView.findViewById(R.id.sign_out_stop_collab).setVisibility(View.GONE);
        mView.findViewById(R.id.not_online).setVisibility(View.GONE);

        if (mFirebaseAuth.getCurrentUser() != null && mFetchItemsCount == 0) {

            if (mAllTexts == null) {
                mRunnable = new Runnable() {
                    public void run() {

                        if (!mSwipeContainer.isRefreshing()) {
                            mSwipeContainer.setRefreshing(true);
                        }
                        mRunnable = null;
                    }
                };
                // long post to avoid flickering of spinner
                mHandler.postDelayed(mRunnable, 200);
            }

            // Reads owners/<uid> once; each child's value is a text id whose metadata is then read
            // under texts/<id>/metadata.
            ValueEventListener ownersListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Accounts for the owners request itself. Example with three ids: the count
                    // goes 1 to 0 here, up to 3 in the loop, and the third metadata callback
                    // brings it back to 0.
                    mFetchItemsCount--;

                    // go through owners
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        final String id = ds.getValue(String.class);
                        ValueEventListener textListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mFetchItemsCount--;

                                // listener for each object
                                CollaborationHelper.FirebaseText firebaseText = dataSnapshot.getValue(CollaborationHelper.FirebaseText.class);
                                if (firebaseText != null) {
                                    firebaseText.id = id;

                                    // An existing entry is replaced in place so its position is
                                    // kept; a new one is inserted at the top.
                                    ListIterator<CollaborationHelper.FirebaseText> it = mAllTexts.listIterator();
                                    boolean found = false;
                                    while (it.hasNext()) {
                                        if (it.next().id.equals(firebaseText.id)) {
                                            // replace
                                            it.set(firebaseText);
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (!found) {
                                        // insert
                                        mAllTexts.add(0, firebaseText);
                                    }

                                    mKnownIds.add(0, firebaseText.id);

                                    // A changed text has its latest content fetched through the
                                    // collaboration helper, and the content and changed flag are
                                    // written back without waiting for the database.
                                    if (firebaseText.changed) {
                                        // get text from OT Server, and save to data
                                        mApplication.mCollaborationHelper.otGetText(firebaseText, new CollaborationHelper.GetTextListener() {
                                            @Override
                                            public void onTextRetrieved(CollaborationHelper.FirebaseText ftext) {
                                                if (ftext == null) {
                                                    return;
                                                }
                                                // update fire base and not wait for callback
                                                mFirebaseDatabase.child("texts").child(ftext.id).child("metadata").child("content").setValue(ftext.content);
                                                mFirebaseDatabase.child("texts").child(ftext.id).child("metadata").child("changed").setValue(ftext.changed);

                                                ListIterator<CollaborationHelper.FirebaseText> it = mAllTexts.listIterator();
                                                while (it.hasNext()) {
                                                    if (it.next().id.equals(ftext.id)) {
                                                        // replace
                                                        it.set(ftext);
                                                        break;
                                                    }
                                                }

                                                // if we already have all items, notify list change here
                                                if (mFetchItemsCount == 0) {
                                                    mListAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }
                                }
                                checkDoneLoading();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // A cancelled read still lowers the count so the round can finish;
                                // its id is not recorded, so that text is pruned.
                                mFetchItemsCount--;
                                checkDoneLoading();
                            }
                        };

                        // A null id is skipped without counting, so it cannot keep the round open.
                        if (id != null) {
                            mFetchItemsCount++;
                            mFirebaseDatabase.child("texts").child(id).child("metadata").addListenerForSingleValueEvent(textListener);
                        }
                    }
                    // Covers an owners node with no usable ids: the count is already zero, so the
                    // list is pruned empty and redisplayed.
                    checkDoneLoading();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On failure the error view is shown and the spinner stopped; no pruning or
                    // redisplay happens, so the previous list stays.
                    mView.findViewById(R.id.fs_error).setVisibility(View.VISIBLE);
                    mFetchItemsCount--;
                    mSwipeContainer.setRefreshing(false);
                }
            };

            // Counting before the request blocks a second round from a pull-to-refresh or poll
            // while this one is pending.
            mFetchItemsCount++;
            mFirebaseDatabase.child("owners").child(mFirebaseAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(ownersListener);
        }

        // handle refresh if user is signed out
        else {
            // check / remove any refresh on 'pull-down'
            if (mSwipeContainer.isRefreshing()) {
                mSwipeContainer.setRefreshing(false);
            }

            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                if (Helpers.isDeviceOnline()) {
                    mView.findViewById(R.id.please_log_in).setVisibility(View.VISIBLE);
                }
                else {
                    mView.findViewById(R.id.not_online).setVisibility(View.VISIBLE);
                }
            }
        }

        SearchView searchView = null;
        if (mMenu != null) {
            searchView = (SearchView) mMenu.findItem(R.id.action_search).getActionView();
        }

        // only invalidate menu if search is not expanded
        if (searchView == null || searchView.isIconified()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * First leaves search mode and shows the full list; only when already in list mode does it
     * tell the host to leave this file system.
     */
    public void navigateUp() {
        if (mApplication.mFileListMode == FileListActivity.MODE_SEARCH_COLLABORATIONS) {
            mApplication.mFileListMode = FileListActivity.MODE_LIST_COLLABORATIONS;
            displayList();
            updateTitle();
        }
        else if (mLeaveFileSystemListener != null) {
            mLeaveFileSystemListener.onLeaveFileSystem();
        }
    }

    /**
     * Opens the text in the web editor via ACTION_VIEW, using the text id after '#'.
     */
    public void openText(CollaborationHelper.FirebaseText firebaseText) {
        mApplication.mOutOfJailTicket = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://editor.writer.example/#"+firebaseText.id));
        startActivity(intent);
    }



    /**
     * Deletes the text in three independent steps: remove the owner entries pointing at it, delete
     * texts/<id>, and drop it locally at once without waiting for either.
     */
    public void removeText(final CollaborationHelper.FirebaseText firebaseText) {
        if (mFirebaseAuth.getCurrentUser() != null) {
            ValueEventListener ownersListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // go through owners and find our own key for the text
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        String id = ds.getValue(String.class);
                        String key = ds.getKey();
                        if (key != null && id != null && id.equals(firebaseText.id)) {
                            mFirebaseDatabase.child("owners").child(mFirebaseAuth.getCurrentUser().getUid()).child(key).removeValue();
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            };
            mFirebaseDatabase.child("owners").child(mFirebaseAuth.getCurrentUser().getUid()).addListenerForSingleValueEvent(ownersListener);

            // Only this deletion reports back, with a success or error toast.
            Task<Void> t = mFirebaseDatabase.child("texts").child(firebaseText.id).getRef().removeValue();
            t.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object aVoid) {
                    mApplication.toast(getResources().getString(R.string.collaboration_removed), Toast.LENGTH_SHORT);
                }
            });
            t.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Timber.e(e);
                    mApplication.toast(getResources().getString(R.string.collaboration_remove_error), Toast.LENGTH_SHORT);
                }
            });

            // remove from current list and all texts
            Iterator<CollaborationHelper.FirebaseText> it = mTexts.iterator();
            while (it.hasNext()) {
                if (it.next().id.equals(firebaseText.id)) {
                    it.remove();
                }
            }

            it = mAllTexts.iterator();
            while (it.hasNext()) {
                if (it.next().id.equals(firebaseText.id)) {
                    it.remove();
                    break;
                }
            }

            // update list
            mListAdapter.notifyDataSetChanged();
        }
        else {
            mApplication.toast(getResources().getString(R.string.collaboration_remove_error), Toast.LENGTH_SHORT);
        }
    }


    /**
     * Writes locked=false without waiting for a reply, and flips the flag locally so the popup
     * offers take back again at once.
     */
    public void reactivateCollaboration(CollaborationHelper.FirebaseText firebaseText) {
        if (mFirebaseAuth.getCurrentUser() != null) {

            // change locked to false
            // don't care about callbacks
            mFirebaseDatabase.child("texts").child(firebaseText.id).child("metadata").child("locked").setValue(false);

            // also change in mAllTexts so that the boolean directly is used and not reload as list is updated immediately
            for (CollaborationHelper.FirebaseText text : mAllTexts) {
                if (text.id.equals(firebaseText.id)) {
                    text.locked = false;
                    break;
                }
            }

            // update list
            mListAdapter.notifyDataSetChanged();

            mApplication.toast(getResources().getString(R.string.collaboration_reactivated), Toast.LENGTH_SHORT);
        }
        else {
            mApplication.toast(getResources().getString(R.string.collaboration_reactivate_error), Toast.LENGTH_SHORT);
        }
    }


    /**
     * Fetches the latest text, writes content and changed to the database, updates mAllTexts,
     * points the file manager at the text's source, then shows TakeBackDialog.
     */
    public void stopCollaboration(final CollaborationHelper.FirebaseText firebaseText) {

        // get text, update firebase from here and open the take back dialog
        mApplication.mCollaborationHelper.otGetText(firebaseText, new CollaborationHelper.GetTextListener() {
            @Override
            public void onTextRetrieved(CollaborationHelper.FirebaseText text) {

                // Without a retrieved text nothing is changed and no dialog is shown.
                if (text == null) {
                    mApplication.toast(getResources().getString(R.string.collaboration_take_back_error), Toast.LENGTH_SHORT);
                    return;
                }

                // update firebase data
                mFirebaseDatabase.child("texts").child(text.id).child("metadata").child("content").setValue(text.content);
                mFirebaseDatabase.child("texts").child(text.id).child("metadata").child("changed").setValue(text.changed);

                // update underlying index
                ListIterator<CollaborationHelper.FirebaseText> it = mAllTexts.listIterator();
                while (it.hasNext()) {
                    if (it.next().id.equals(text.id)) {
                        it.set(text);
                        break;
                    }
                }

                // if we already have all items, notify list change here
                if (mFetchItemsCount == 0) {
                    mListAdapter.notifyDataSetChanged();
                }

                // Source file system and directory fall back to "/" and "documents": a set file
                // system with an empty directory gives that file system with "/", and no file
                // system gives "documents" with "/" even if a directory is set.
                String fs = text.getSourceFs();
                if (fs != null && fs.length() > 0) {
                    mFileManager.setFs(fs);
                    String dir = text.getSourceDirectory();
                    if (dir != null && dir.length() > 0) {
                        mFileManager.setCurrentDirectory(dir);
                    }
                    else {
                        mFileManager.setCurrentDirectory("/");
                    }
                }
                else {
                    mFileManager.setFs("documents");
                    mFileManager.setCurrentDirectory("/");
                }

                // This fragment is passed as both listeners, so onInjected or onCanceled runs when
                // the dialog ends.
                TakeBackDialog.newInstance(text, CollaborationListFragment.this, CollaborationListFragment.this).show(getActivity().getFragmentManager(), "take_back_dialog");
            }
        });
    }


    /**
     * After the dialog has saved the text, marks it locked without waiting for a reply, then
     * switches to file mode and opens the editor; the host must be a FileListActivity.
     */
    @Override
    public void onInjected(CollaborationHelper.FirebaseText text) {
        if (mFirebaseAuth.getCurrentUser() != null) {

            // change locked to true
            // don't care about callbacks
            mFirebaseDatabase.child("texts").child(text.id).child("metadata").child("locked").setValue(true);
        }
        else {
            mApplication.toast(getResources().getString(R.string.collaboration_take_back_error), Toast.LENGTH_SHORT);
        }

        // edit
        mApplication.mFileListMode = FileListActivity.MODE_LIST_FILES;
        ((FileListActivity) getActivity()).openEditor();
    }

    /**
     * Restores list mode, which the take-back flow may have left changed.
     */
    @Override
    public void onCanceled() {
        // back to collaboration list
        mApplication.mFileListMode = FileListActivity.MODE_LIST_COLLABORATIONS;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Allows pull-to-refresh only at the very top: the first visible item is row 0 and its top is
     * not above the list. A top of -12 disables it, and an empty list counts as top 0.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int topRowVerticalPosition =
                (mListView == null || mListView.getChildCount() == 0) ?
                        0 : mListView.getChildAt(0).getTop();
        mSwipeContainer.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
    }


    /**
     * Pull-to-refresh runs updateList; during a running round this only stops the spinner.
     */
    @Override
    public void onRefresh() {
        updateList();
    }

}
