/*
 * Runs the Firebase collaboration features end to end from the app's launch: signing in and out,
 * publishing a text from the editor, and the collaboration list with its cache, refresh and
 * search. It also covers an entry's open, share, take-back, reactivate and remove actions.
 * Activities are driven through Robolectric ActivityControllers: follow starts whatever the
 * current activity launched, and back returns to an earlier one. AppLauncher.idle lets database
 * callbacks and posted work finish before each check. The database root mRoot is both input,
 * written through publish and checkpoint, and evidence, read back through read and metadata; it is
 * emptied after every test.
 */
package net.ia.iawriter.x.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.firebase.ui.auth.LocalSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.filelist.CollaborationListFragment;
import net.ia.iawriter.x.filelist.FileListActivity;
import net.ia.iawriter.x.filesystem.FileSystem;
import net.ia.iawriter.x.firebase.CollaborationHelper.FirebaseText;
import net.ia.iawriter.x.preferences.SettingsActivity;
import net.ia.iawriter.x.preferences.SignInPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The collaboration jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationJobsTest {

    /**
     * Root of the Firebase database; the app reads and writes paths under it such as
     * texts/<id>/metadata, owners/<uid> and profiles/<uid>.
     */
    private final DatabaseReference mRoot = FirebaseDatabase.getInstance().getReference();

    @After
    public void reset() {
        // Signing out, clearing the database and idling until those writes settle keep one test's
        // user and texts out of the next.
        FirebaseAuth.getInstance().signOut();
        mRoot.removeValue();
        AppLauncher.idle();
    }

    @Test
    public void signInFromSettingsShowsTheRowAndSignOutRemovesIt() {
        ActivityController<FileListActivity> library = AppLauncher.launch();
        // The firebase row is hidden while no user is signed in.
        assertFalse(rows(library.get()).contains("firebase"));
        ActivityController<EditorActivity> editor = openEditor(library);
        editor.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        ActivityController<SettingsActivity> settings = follow(editor, SettingsActivity.class);

        clickSignIn(settings.get());
        // The sign-in preference starts an activity for result; its intent is handed to
        // LocalSignInActivity, which signs a user in.
        Intent signIn = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(LocalSignInActivity.class, signIn).setup();
        AppLauncher.idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // The library shows the new row only after the back stack unwinds through the editor to a
        // resumed library.
        settings.pause().stop().destroy();
        editor.restart().resume();
        editor.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        back(editor, library);
        assertTrue(rows(library.get()).contains("firebase"));

        enterRow(library.get(), "firebase");
        // The sign-out button in the collaboration list signs the user out; the row disappears
        // only once the library is shown again.
        library.get().findViewById(R.id.sign_out_stop_collab).performClick();
        AppLauncher.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        library.get().onBackPressed();
        AppLauncher.idle();
        assertFalse(rows(library.get()).contains("firebase"));
    }

    @Test
    public void collaboratePublishesTheTextAndMarksItInTheList() {
        String uid = signIn();
        ActivityController<FileListActivity> library = AppLauncher.launch();
        ActivityController<EditorActivity> editor = openEditor(library);
        ((EditText) editor.get().findViewById(R.id.editor)).setText("# Plan\nShared words");
        // Export's collaborate item publishes the editor's text, heading line included, and closes
        // the editor.
        editor.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        AppLauncher.clickPopupItem(editor.get().getString(R.string.export_collaborate));
        assertTrue(editor.get().isFinishing());

        // owners/<uid> holds the user's text ids as child values; this user has exactly one.
        String id = read("owners/" + uid).getChildren().iterator().next().getValue(String.class);
        FirebaseText text = metadata(id);
        assertEquals("# Plan\nShared words", text.content);
        assertEquals(uid, text.owner);
        assertEquals("documents", text.getSourceFs());
        assertEquals(1, read("profiles/" + uid).getValue(CollaborationHelper.FirebaseUser.class).textCount);

        back(editor, library);
        ListView list = library.get().findViewById(android.R.id.list);
        assertEquals(id, ((FirebaseText) list.getItemAtPosition(0)).id);
        // The new text is first in the list and carries the active marker.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.active_marker).getVisibility());
    }

    @Test
    public void theListShowsTheCacheThenRebuildsChangedTextsRefreshesAndSearches() throws Exception {
        String uid = signIn();
        Context app = RuntimeEnvironment.getApplication();
        // A cached list in the cache directory, named after the user id, holds older content for
        // t1 than the database does.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), uid + "_collab.json"))) {
            out.write("[{\"id\":\"t1\",\"content\":\"cached words\"}]".getBytes(StandardCharsets.UTF_8));
        }
        // Metadata with changed set to true marks t1 for rebuilding from its checkpoint and
        // history.
        publish(uid, "t1", "stale words", true);
        // Checkpoint c1 has the base text hello, and the history entries are applied on top; the
        // rebuild must yield hello world.
        mRoot.child("texts/t1/checkpoint").setValue(checkpoint("c1", "hello"));
        mRoot.child("texts/t1/history/c1/o/0").setValue(5L);
        mRoot.child("texts/t1/history/c2/o").setValue(Arrays.asList(5L, " world"));

        ActivityController<FileListActivity> library = AppLauncher.launch();
        final ListView list;
        final List<String> shown = new ArrayList<>();
        // Taking the lock before entering the row holds back the cache read until the observer is
        // registered, so the first change it records is the cached content.
        synchronized (CollaborationListFragment.LIST_CACHE_LOCK) { // holds the cache read back
            enterRow(library.get(), "firebase");
            list = library.get().findViewById(android.R.id.list);
            list.getAdapter().registerDataSetObserver(new DataSetObserver() {
                public void onChanged() {
                    shown.add(((FirebaseText) list.getAdapter().getItem(0)).content);
                }
            });
        }
        AppLauncher.idle();
        assertEquals("cached words", shown.get(0));
        // After idling, the rebuilt content has replaced both the cached and the stale words, and
        // the rebuild is written back with changed cleared.
        assertEquals("hello world", ((FirebaseText) list.getItemAtPosition(0)).content);
        assertEquals("hello world", metadata("t1").content);
        assertFalse(metadata("t1").changed);

        // t2 is published after the list has loaded, so only a refresh can show it.
        publish(uid, "t2", "new words", false);
        // The fragment in the container is itself the refresh listener, so calling onRefresh runs
        // the same refresh as a pull gesture.
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener)
                library.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        pull.onRefresh();
        AppLauncher.idle();
        assertEquals(2, list.getCount());

        MenuItem searchItem = ((Toolbar) library.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The submitted query WORLD matches t1's hello world without regard to case and does not
        // match t2's new words.
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery("WORLD", true);
        AppLauncher.idle();
        assertEquals(1, list.getCount());
        assertEquals("t1", ((FirebaseText) list.getItemAtPosition(0)).id);

        // Signed out and with no network, a refresh shows the not-online view.
        FirebaseAuth.getInstance().signOut();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull.onRefresh();
        AppLauncher.idle();
        assertEquals(View.VISIBLE, library.get().findViewById(R.id.not_online).getVisibility());
    }

    @Test
    public void anEntryOpensSharesIsTakenBackReactivatedAndRemoved() {
        String uid = signIn();
        // A Notes folder in the documents directory gives take-back a folder to choose.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "Notes").mkdirs();
        publish(uid, "t1", "# Taken\nback text", false);
        ActivityController<FileListActivity> library = AppLauncher.launch();
        FileListActivity activity = library.get();
        enterRow(activity, "firebase");
        AppLauncher.idle();

        entryMenu(activity, R.string.action_open);
        // Open starts a view intent for the text's editor link, ending in its id #t1.
        assertEquals("https://editor.writer.example/#t1", shadowOf(activity).getNextStartedActivity().getDataString());
        entryMenu(activity, R.string.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share wraps the same link as EXTRA_TEXT in a chooser intent.
        assertEquals("https://editor.writer.example/#t1",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        entryMenu(activity, R.string.action_take_back);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's title opens the file system popup, where the internal file system is
        // picked.
        dialog.findViewById(R.id.custom_title).performClick();
        AppLauncher.clickPopupItem(activity.getString(R.string.internal_fs_name));
        ListView folders = dialog.findViewById(R.id.directory_list);
        // Folder rows are built from the adapter, and the one showing Notes is clicked to choose
        // that folder.
        for (int i = 0; i < folders.getCount(); i++) {
            View row = folders.getAdapter().getView(i, null, folders);
            if (AppLauncher.texts(row).contains("Notes")) {
                row.performClick();
            }
        }
        AppLauncher.idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        // Taking back locks the text in the database and opens the editor on its content, saved
        // under /Notes.
        assertTrue(metadata("t1").locked);
        ActivityController<EditorActivity> editor = follow(library, EditorActivity.class);
        assertEquals("# Taken\nback text", ((EditText) editor.get().findViewById(R.id.editor)).getText().toString());
        assertEquals("/Notes", ((WriterApplication) RuntimeEnvironment.getApplication()).mFileManager.getLoadedFile().getDirectory());
        back(editor, library);
        // Returning to the library and entering the firebase row again reloads the list, now with
        // the locked text.
        AppLauncher.toLibrary(activity);
        enterRow(activity, "firebase");
        AppLauncher.idle();

        // Reactivate clears the lock.
        entryMenu(activity, R.string.action_reactivate);
        assertFalse(metadata("t1").locked);

        // Removing and then confirming deletes the text and the user's owner entry, empties the
        // list and shows a toast.
        entryMenu(activity, R.string.action_remove);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertFalse(read("texts/t1").exists());
        assertFalse(read("owners/" + uid).exists());
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getCount());
        assertEquals(activity.getString(R.string.collaboration_removed), ShadowToast.getTextOfLatestToast());
    }

    private String signIn() {
        // Started without an intent, LocalSignInActivity signs a user in directly, and that user's
        // uid is returned.
        Robolectric.buildActivity(LocalSignInActivity.class).setup();
        AppLauncher.idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private void publish(String uid, String id, String content, boolean changed) {
        FirebaseText text = new FirebaseText(uid, "documents", "/", content);
        text.changed = changed;
        // Writes the metadata under texts/<id> and pushes the id under owners/<uid> with a
        // generated key, the two places the list reads.
        mRoot.child("texts").child(id).child("metadata").setValue(text);
        mRoot.child("owners").child(uid).push().setValue(id);
    }

    /**
     * Package-visible so other tests can build a checkpoint; its operation list holds only the
     * base text.
     */
    static CollaborationHelper.FirebaseCheckpoint checkpoint(String id, String base) {
        CollaborationHelper.FirebaseCheckpoint checkpoint = new CollaborationHelper.FirebaseCheckpoint();
        checkpoint.id = id;
        checkpoint.o = Collections.singletonList(base);
        return checkpoint;
    }

    private FirebaseText metadata(String id) {
        return read("texts/" + id + "/metadata").getValue(FirebaseText.class);
    }

    private DataSnapshot read(String path) {
        // The one-element array lets the anonymous listener hand the snapshot out.
        final DataSnapshot[] result = new DataSnapshot[1];
        mRoot.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        // The listener fires during idling; if it did not fire, or the read was cancelled, null is
        // returned.
        AppLauncher.idle();
        return result[0];
    }

    private static ActivityController<EditorActivity> openEditor(ActivityController<FileListActivity> library) {
        // A left swipe in the library starts the editor, which follow then builds.
        library.get().onLeftSwipe();
        return follow(library, EditorActivity.class);
    }

    /** Starts the activity the current one started, pausing the current one. */
    private static <T extends android.app.Activity> ActivityController<T> follow(
            ActivityController<?> from, Class<T> type) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        // The caller is paused and stopped, not destroyed, so back can resume it later.
        from.pause().stop();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        AppLauncher.idle();
        return next;
    }

    private static void back(ActivityController<?> from, ActivityController<?> to) {
        // The leaving activity is destroyed, and the target is restarted and resumed as on a
        // return.
        from.pause().stop().destroy();
        to.restart().resume();
        AppLauncher.idle();
    }

    private static void clickSignIn(SettingsActivity settings) {
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Each row whose item is a SignInPreference is clicked with its own view, position and id.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SignInPreference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        AppLauncher.idle();
    }

    private static List<String> rows(FileListActivity library) {
        ListView list = library.findViewById(R.id.fs_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Hidden rows are skipped, and the first visible position is added so a child maps to
            // its item even when scrolled.
            if (row.getVisibility() == View.VISIBLE) {
                shown.add(((FileSystem) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getId());
            }
        }
        return shown;
    }

    private static void enterRow(FileListActivity library, String fsId) {
        ListView list = library.findViewById(R.id.fs_list);
        // Children are matched to items by the same index, which holds while the list is scrolled
        // to the top.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((FileSystem) list.getItemAtPosition(i)).getId().equals(fsId)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Only the main looper is idled here, so callers that need later results call
        // AppLauncher.idle afterwards.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Opens the first entry's menu and picks the item. */
    private static void entryMenu(FileListActivity library, int title) {
        ListView list = library.findViewById(android.R.id.list);
        // The first row's menu button opens its popup, whose item is then clicked by title.
        list.getChildAt(0).findViewById(R.id.context_menu_button).performClick();
        AppLauncher.clickPopupItem(library.getString(title));
    }
}
