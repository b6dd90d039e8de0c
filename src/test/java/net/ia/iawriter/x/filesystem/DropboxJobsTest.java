/*
 * End-to-end Robolectric tests of the Dropbox jobs. Each test fills DropboxStandIn, links the app
 * through startAndLink by way of the Dropbox SDK's AuthActivity and the browser, and then works
 * the library, editor and dialogs, checking what DropboxStandIn holds afterwards. The library
 * controller that linking returns is kept in a field. It is paused, restarted and resumed around
 * each editor session, so the helpers assume the link has already run. Background work is waited
 * for through idle and through bounded loops that idle until a row, dialog or work state changes.
 * network switches both Robolectric's connectivity and the routes StandInServer gives the two
 * Dropbox API hosts.
 */
package net.ia.iawriter.x.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.dropbox.core.android.AuthActivity;
import com.sun.net.httpserver.HttpHandler;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.buyDialog.BuyDialog;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.filelist.FileListActivity;
import net.ia.iawriter.x.security.WriterObfuscator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DropboxStandIn;
import standin.StandInServer;

/** The Dropbox jobs, each from the app's start, through the SDK against the Dropbox API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
    private DropboxStandIn dropbox;
    /**
     * Set by startAndLink. Every helper below goes through it, so a test links before using them.
     */
    private ActivityController<FileListActivity> library;

    @Before
    public void startDropbox() throws Exception {
        // A fresh DropboxStandIn for every test, so no files or tokens carry over.
        dropbox = DropboxStandIn.start();
    }

    @After
    public void endProcess() {
        // The SDK keeps the last link's result in a static, which a new process would not have.
        AuthActivity.result = null;
    }

    @Test
    public void tappingTheRowLinksThroughTheBrowserAndListsFoldersAndFiles() throws Exception {
        dropbox.put("/Notes/Plan.md", "# Plan");
        dropbox.put("/Draft.md", "draft");
        dropbox.put("/Photo.jpg", "jpeg");
        startAndLink();

        String stored = app.mSharedPref.getString("setting.dropboxToken", null);
        assertTrue(new WriterObfuscator().deobfuscate(stored).startsWith("sl."));
        assertFalse(stored.contains("sl."));
        // Photo.jpg is not listed, and the folder comes before the file; names show without
        // extensions.
        assertEquals(Arrays.asList("Notes", "Draft"), names());
        row("Notes").performClick();
        idle();
        assertEquals(Arrays.asList("Plan"), names());

        toLibrary();
        List<String> texts = AppLauncher.texts(library.get().findViewById(R.id.fs_list));
        // Once Dropbox is linked, its Not connected line is gone, so the next text is Google
        // Drive's name.
        assertEquals("Google Drive", texts.get(texts.indexOf("Dropbox") + 1));
    }

    @Test
    public void longPressUnlinksAndLeavesDropbox() throws Exception {
        startAndLink();
        toLibrary();
        ListView sources = library.get().findViewById(R.id.fs_list);
        // The Dropbox row is found by its text, because its position depends on the rows above it;
        // the latest dialog is then the unlink question, which is confirmed.
        for (int i = 0; i < sources.getChildCount(); i++) {
            if (AppLauncher.texts(sources.getChildAt(i)).contains("Dropbox")) {
                sources.getChildAt(i).performLongClick();
            }
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Unlinking switches the current file system back to Documents and removes the stored
        // token.
        assertEquals("documents", app.mFileManager.getCurrentFsID());
        assertNull(app.mSharedPref.getString("setting.dropboxToken", null));
        List<String> texts = AppLauncher.texts(sources);
        assertEquals("Not connected", texts.get(texts.indexOf("Dropbox") + 1));
    }

    @Test
    public void aFileOpensInTheEditorAndIsSavedBackAndANewFileIsAdded() throws Exception {
        dropbox.put("/Draft.md", "draft");
        startAndLink();
        row("Draft").performClick();
        ActivityController<EditorActivity> editor = openEditor();
        EditText text = editor.get().findViewById(R.id.editor);
        assertEquals("draft", text.getText().toString());
        text.getText().append(", again");
        closeEditor(editor);
        // Saving adds a final newline: "draft" plus ", again" reaches Dropbox as "draft, again\n".
        assertEquals("draft, again\n", dropbox.text("/Draft.md"));

        library.get().findViewById(R.id.fab).performClick();
        editor = openEditor();
        ((EditText) editor.get().findViewById(R.id.editor)).getText().append("# Idea\nnew");
        closeEditor(editor);
        // The new file takes its name from its first line, so "# Idea" gives Idea.md in the folder
        // that is open, here the root.
        assertEquals("# Idea\nnew\n", dropbox.text("/Idea.md"));
        assertEquals(Arrays.asList("Draft", "Idea"), names());
    }

    @Test
    public void searchFindsFilesByName() throws Exception {
        dropbox.put("/Notes/Plan.md", "x");
        dropbox.put("/Plans.txt", "y");
        dropbox.put("/Draft.md", "plan");
        startAndLink();
        SearchView search = (SearchView) menu(R.id.action_search).getActionView();
        // The search item is expanded, as a tap on its icon would do, before the query is
        // submitted.
        menu(R.id.action_search).expandActionView();
        search.setQuery("plan", true);
        idle();
        // Only names match: Plan inside Notes and Plans.txt. Draft.md is not listed, even though
        // its content says plan.
        assertEquals(Arrays.asList("Plan", "Plans"), names());
    }

    @Test
    public void newFolderRenameAndMoveChangeDropbox() throws Exception {
        dropbox.put("/Draft.md", "draft");
        startAndLink();
        ((Toolbar) library.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_new_folder, 0);
        idle();
        // The toolbar's new-folder action has opened the name dialog, which is now the latest
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.directory_name)).setText("Archive");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dropbox.exists("/Archive"));

        // Rename turns the row's name into an edit field. Done commits it, and the .md extension
        // stays, giving Final.md.
        fileMenu("Draft", R.string.action_rename);
        EditText name = row("Draft").findViewById(R.id.file_name);
        name.setText("Final");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("draft", dropbox.text("/Final.md"));

        fileMenu("Final", R.string.action_move);
        chooseFolder("Archive");
        // The move takes the file out of the root and into Archive.
        assertFalse(dropbox.exists("/Final.md"));
        assertEquals("draft", dropbox.text("/Archive/Final.md"));
    }

    @Test
    public void theFileMenuCopiesFromDocumentsToDropboxAndBack() throws Exception {
        Files.write(new File(app.getFilesDir(), "Letter.md").toPath(), "letter".getBytes(StandardCharsets.UTF_8));
        dropbox.put("/Memo.md", "memo");
        startAndLink();
        fileMenu("Memo", R.string.action_copy_documents);
        // A null folder leaves the dialog at its top, so Memo.md lands at the top of the app's
        // files folder.
        chooseFolder(null);
        assertEquals("memo", new String(Files.readAllBytes(new File(app.getFilesDir(), "Memo.md").toPath()), StandardCharsets.UTF_8));

        toLibrary();
        AppLauncher.clickRow(library.get().findViewById(R.id.fs_list), "Documents");
        idle();
        fileMenu("Letter", R.string.action_copy_dropbox);
        chooseFolder(null);
        // trim ignores any line ending added on the way into Dropbox.
        assertEquals("letter", dropbox.text("/Letter.md").trim());
    }

    @Test
    public void aDeletedFileGoesToTheTrashWhereItIsRestoredOrDeletedForGood() throws Exception {
        dropbox.put("/Old.md", "old");
        dropbox.put("/Gone.md", "gone");
        startAndLink();
        delete("Old");
        delete("Gone");
        // Deleting removes the files from Dropbox, while the app's Trash still lists both, Gone
        // before Old, and can put them back.
        assertFalse(dropbox.exists("/Old.md") || dropbox.exists("/Gone.md"));

        toLibrary();
        AppLauncher.clickRow(library.get().findViewById(R.id.fs_list), "Trash");
        idle();
        assertEquals(Arrays.asList("Gone", "Old"), names());
        fileMenu("Old", R.string.action_restore);
        assertEquals("old", dropbox.text("/Old.md"));
        // Deleting from the Trash drops the entry for good, and Gone does not come back to
        // Dropbox.
        delete("Gone");
        assertEquals(Arrays.asList(), names());
        assertFalse(dropbox.exists("/Gone.md"));
    }

    @Test
    public void aDeletedFolderIsRestoredWithTheFilesOfItsSubfolders() throws Exception {
        dropbox.put("/Notes/Old/Plan.md", "plan");
        startAndLink();
        delete("Notes");
        // Deleting Notes takes its whole tree, down to the file in Notes/Old. Restoring Notes puts
        // that file back at its old path.
        assertFalse(dropbox.exists("/Notes/Old/Plan.md"));

        toLibrary();
        AppLauncher.clickRow(library.get().findViewById(R.id.fs_list), "Trash");
        idle();
        fileMenu("Notes", R.string.action_restore);
        assertEquals("plan", dropbox.text("/Notes/Old/Plan.md"));
    }

    @Test
    public void offlineTheCacheListsAndWritesWaitForTheNetworkThenTheWorkerReplaysThem() throws Exception {
        dropbox.put("/Draft.md", "draft");
        dropbox.put("/Old.md", "old");
        dropbox.put("/Notes/Plan.md", "plan");
        startAndLink();
        // network(null) returns the connection that was active, which is kept for going back
        // online later.
        NetworkInfo network = network(null);
        toLibrary();
        AppLauncher.clickRow(library.get().findViewById(R.id.fs_list), "Dropbox");
        idle();
        // Offline, the listing still shows the root's items, read from the cache written after the
        // online listing.
        assertEquals(Arrays.asList("Notes", "Draft", "Old"), names());

        ((Toolbar) library.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_new_folder, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.directory_name)).setText("Later");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        fileMenu("Draft", R.string.action_rename);
        EditText name = row("Draft").findViewById(R.id.file_name);
        name.setText("Final");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        fileMenu("Final", R.string.action_move);
        chooseFolder("Notes");
        delete("Old");
        library.get().findViewById(R.id.fab).performClick();
        ActivityController<EditorActivity> editor = openEditor();
        ((EditText) editor.get().findViewById(R.id.editor)).getText().append("# Offline\nwords");
        closeEditor(editor);
        // The list already shows the offline steps: Later made, Draft renamed to Final and moved
        // into Notes, Old deleted and Offline added.
        assertEquals(Arrays.asList("Later", "Notes", "Offline"), names());
        // Dropbox itself is still unchanged.
        assertTrue(dropbox.exists("/Draft.md") && dropbox.exists("/Old.md") && !dropbox.exists("/Later"));

        toLibrary();
        network(network);
        // Keeps the last ENQUEUED work tagged delayed_dropbox, which holds the queued replay.
        WorkInfo work = null;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("delayed_dropbox").get()) {
            work = info.getState() == WorkInfo.State.ENQUEUED ? info : work;
        }
        WorkManagerImpl.getInstance(app).startWork(work.getId().toString());
        // Idles up to 500 times until the work reaches a finished state, so the assertion below
        // sees its outcome.
        for (int i = 0; i < 500 && !WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState().isFinished(); i++) {
            idle();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
        assertTrue(dropbox.exists("/Later"));
        assertEquals("draft", dropbox.text("/Notes/Final.md"));
        assertFalse(dropbox.exists("/Draft.md") || dropbox.exists("/Final.md") || dropbox.exists("/Old.md"));
        assertEquals("# Offline\nwords\n", dropbox.text("/Offline.md"));
    }

    @Test
    public void offlineAFileOpenedBeforeOpensFromTheCache() throws Exception {
        dropbox.put("/Draft.md", "draft");
        startAndLink();
        row("Draft").performClick();
        ActivityController<EditorActivity> editor = openEditor();
        ((EditText) editor.get().findViewById(R.id.editor)).getText().append(", again");
        closeEditor(editor);

        // Offline, the edited Draft still opens with the text as saved, not as first downloaded,
        // so the cache holds the saved version.
        network(null);
        row("Draft").performClick();
        editor = openEditor();
        assertEquals("draft, again\n", ((EditText) editor.get().findViewById(R.id.editor)).getText().toString());
    }

    @Test
    public void theEditorsQuickSearchFindsDropboxFilesByName() throws Exception {
        dropbox.put("/Notes/Plan.md", "x");
        startAndLink();
        library.get().findViewById(R.id.fab).performClick();
        ActivityController<EditorActivity> editor = openEditor();
        ((EditText) editor.get().findViewById(R.id.edit_tetx_quick_search)).setText("pla");
        ListView found = editor.get().findViewById(R.id.list_rencent_file);
        // Polls up to 300 times, sleeping 10 ms and idling each time, so the name search running
        // outside the main looper has time to fill the list.
        for (int i = 0; i < 300 && (found.getAdapter() == null || found.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Plan.md", ((TextView) found.getAdapter().getView(0, null, found).findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void afterTheTrialCopyingToDropboxIsBlocked() throws Exception {
        Files.write(new File(app.getFilesDir(), "Letter.md").toPath(), "letter".getBytes(StandardCharsets.UTF_8));
        startAndLink();
        toLibrary();
        // The trial is set to have begun 31 days ago only after linking. From then on, copying to
        // Dropbox opens BuyDialog and copies nothing.
        AppLauncher.trialBeganDaysAgo(31);
        AppLauncher.clickRow(library.get().findViewById(R.id.fs_list), "Documents");
        idle();
        fileMenu("Letter", R.string.action_copy_dropbox);
        assertEquals(BuyDialog.class.getName(), shadowOf(library.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dropbox.exists("/Letter.md"));
    }

    private void startAndLink() {
        library = startAndLink(dropbox);
    }

    /** Starts the app, taps the Dropbox row, approves in the browser and comes back into Dropbox. */
    static ActivityController<FileListActivity> startAndLink(DropboxStandIn dropbox) {
        ActivityController<FileListActivity> library = AppLauncher.launch();
        AppLauncher.clickRow(library.get().findViewById(R.id.fs_list), "Dropbox");
        // Tapping the row starts the SDK's AuthActivity. That intent is captured, and the library
        // is paused and stopped as it would be behind another screen.
        Intent start = shadowOf(library.get()).getNextStartedActivity();
        library.pause().stop();
        // Once set up and idled, AuthActivity opens the browser page. That page's Uri carries the
        // app key k, the state, and, inside extra_query_params, the code challenge and the scope.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
        idle();
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        // extra_query_params is itself a query string, so prefixing "?" lets Uri read its
        // parameters.
        Uri extra = Uri.parse("?" + page.getQueryParameter("extra_query_params"));
        String key = page.getQueryParameter("k");
        // DropboxStandIn approves the request for this key, challenge and scope, and returns the
        // code the app will exchange.
        String code = dropbox.approve(key, extra.getQueryParameter("code_challenge"), extra.getQueryParameter("scope"));
        // The browser's return comes as a new VIEW intent on the db-<key> scheme, carrying the
        // code and the same state. AuthActivity finishes once it has handled it.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("db-" + key).authority("1").path("/connect")
                .appendQueryParameter("oauth_token", "oauth2code:").appendQueryParameter("oauth_token_secret", code)
                .appendQueryParameter("uid", "1001").appendQueryParameter("state", page.getQueryParameter("state")).build()));
        assertTrue(auth.get().isFinishing());
        auth.pause().stop().destroy();
        // Resuming the library lets it take the result AuthActivity left, store the token and list
        // the Dropbox root.
        library.restart().resume();
        idle();
        return library;
    }

    /** Takes the device off the network (null) or back on it; off it, nothing reaches Dropbox. */
    private NetworkInfo network(NetworkInfo info) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(info);
        // Online, both hosts are served by DropboxStandIn. Offline, every request to either host
        // fails with an IOException.
        HttpHandler route = info != null ? dropbox : exchange -> {
            throw new IOException("offline");
        };
        StandInServer.register("api.dropboxapi.com", route);
        StandInServer.register("content.dropboxapi.com", route);
        // Returns the network info that was active before the change, so the caller can restore
        // it.
        return before;
    }

    /** Lets posted work run, as a moment passing on a device does (the cache is written 100 ms after a listing). */
    static void idle() {
        // Twice, for the cache's delayed posts that background work posts when it ends.
        for (int i = 0; i < 2; i++) {
            // Each round moves the main looper's clock by 200 ms, which covers the cache's 100 ms
            // delay, and then runs AppLauncher's idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            AppLauncher.idle();
        }
    }

    private void toLibrary() {
        // Presses back, idling each time, until the library's file-system list is on screen.
        while (library.get().findViewById(R.id.fs_list) == null) {
            library.get().onBackPressed();
            idle();
        }
    }

    private ActivityController<EditorActivity> openEditor() {
        // The library is paused and stopped first, as on a device when the editor comes to the
        // front; the editor is the one AppLauncher finds started from it.
        library.pause().stop();
        ActivityController<EditorActivity> editor = AppLauncher.editor(library.get());
        idle();
        return editor;
    }

    private void closeEditor(ActivityController<EditorActivity> editor) {
        editor.pause().stop().destroy();
        // The services started while the editor closed are run before the library resumes, since
        // the next assertions read Dropbox.
        AppLauncher.runServices();
        idle();
        library.restart().resume();
        idle();
    }

    private android.view.MenuItem menu(int id) {
        return ((Toolbar) library.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private List<String> names() {
        // Reads only the RecyclerView's attached children, so only rows that have been laid out
        // are included.
        RecyclerView list = library.get().findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        RecyclerView list = library.get().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Fails with the visible names when no row matches, so the message shows what the list
        // held.
        throw new AssertionError("No row " + name + " in " + names());
    }

    /** Long-presses the row for the selection mode, then picks the item in its menu. */
    private void fileMenu(String name, int title) {
        row(name).performLongClick();
        idle();
        // The row's forward button opens its popup menu, and the item is picked there by its title
        // string.
        row(name).findViewById(R.id.forward_button).performClick();
        AppLauncher.clickPopupItem(library.get().getString(title));
        idle();
    }

    private void delete(String name) {
        fileMenu(name, R.string.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row leaves when the delete's background work has reached the list.
        for (int i = 0; i < 100 && names().contains(name); i++) {
            // Idles up to 100 times, until the row leaves the list or the tries run out.
            idle();
        }
    }

    /** In the move or copy dialog, opens the folder (null: stays at the top) and taps OK. */
    private void chooseFolder(String folder) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView folders = dialog.findViewById(R.id.directory_list);
        // Clicks each listed folder whose texts include the name. The views come from the adapter,
        // not from the ListView's children.
        for (int i = 0; folder != null && i < folders.getCount(); i++) {
            View view = folders.getAdapter().getView(i, null, folders);
            if (AppLauncher.texts(view).contains(folder)) {
                view.performClick();
            }
        }
        idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The latest dialog after OK is the progress dialog. The loop idles up to 500 times while
        // it shows.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            idle();
        }
    }
}
