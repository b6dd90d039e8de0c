/*
 * End-to-end Robolectric tests of the Google Drive jobs. Each test puts files into DriveStandIn,
 * works the UI (library row, file list, editor and dialogs) through AppLauncher and the private
 * helpers, and then checks both the screen and what DriveStandIn holds. Saving and Drive calls
 * finish in background work, so most checks go through eventually, which retries while the main
 * looper's clock moves on. The class-level LinkedEarlier application sets up the account, the
 * permission and the stored account name before the app starts. The link test swaps in the plain
 * WriterApplication to walk through the permission and account-picker flow. Each test sets the
 * activity field when it launches, and every helper reads that field.
 */
package net.ia.iawriter.x.filesystem;

import static net.ia.iawriter.x.AppLauncher.confirm;
import static net.ia.iawriter.x.AppLauncher.editor;
import static net.ia.iawriter.x.AppLauncher.editorText;
import static net.ia.iawriter.x.AppLauncher.fileList;
import static net.ia.iawriter.x.AppLauncher.folders;
import static net.ia.iawriter.x.AppLauncher.newFolderDialog;
import static net.ia.iawriter.x.AppLauncher.question;
import static net.ia.iawriter.x.AppLauncher.rowMenu;
import static net.ia.iawriter.x.AppLauncher.rows;
import static net.ia.iawriter.x.AppLauncher.runServices;
import static net.ia.iawriter.x.AppLauncher.toLibrary;
import static net.ia.iawriter.x.AppLauncher.toolbarMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.AppLauncher.Check;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.filelist.FileListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.DriveStandIn;

/**
 * The Google Drive jobs, each from the launcher through the library's Drive row, against the Drive
 * stand-in. Apart from linking, the app starts as on a device where Drive was linked in an earlier
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DriveJobsTest.LinkedEarlier.class)
public class DriveJobsTest {

    /**
     * The account name shared with DriveRulesTest. It names the device's Google account, the
     * stored Drive link and the account each DriveStandIn is started for.
     */
    static final String ACCOUNT = "writer@example.com";

    /** The app on a device with the Google account, whose earlier run linked it to Drive. */
    public static class LinkedEarlier extends WriterApplication {
        @Override
        public void onCreate() {
            // All three steps run before super.onCreate, so the app finds the account, the granted
            // permission and the saved setting.driveAccountName already in place as it starts.
            shadowOf(AccountManager.get(this)).addAccount(new Account(ACCOUNT, "com.google"));
            shadowOf(this).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("setting.driveAccountName", ACCOUNT).commit();
            super.onCreate();
        }
    }

    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
    private DriveStandIn drive;
    /**
     * Set by each test when it launches the app; the helpers below all read it, so they can only
     * be used after a launch.
     */
    private FileListActivity activity;

    @Before
    public void startDrive() throws Exception {
        // A fresh DriveStandIn for every test, under the shared account, started before the app
        // makes its first Drive call.
        drive = DriveStandIn.start(ACCOUNT);
    }

    @Test
    @Config(application = WriterApplication.class)
    public void linkExplainsAsksForAccountsPlaysThePickerAndUnlinkForgets() throws Exception {
        drive.put("/Hello.md", "hello");
        // Here the app is the plain WriterApplication, so only the device account exists. There is
        // no granted permission and no stored link until the flow below provides them.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        activity = (FileListActivity) AppLauncher.launch().get();
        AppLauncher.clickRow(library(), "Google Drive");
        AppLauncher.idle();
        assertEquals(activity.getString(R.string.drive_permission_explanation), question());
        // Confirming the explanation dialog leads to the runtime permission request checked next.
        confirm();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.GET_ACCOUNTS), Arrays.asList(asked.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Robolectric does not answer a permission request by itself. The grant is set on the
        // shadow application, and the result is handed to the activity with the same request code.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Play services are there; the account picker offers the device's Google accounts.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With the permission granted, the activity asks the Play services account chooser for an
        // account.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
        // The picker's result carries the account name and type. The Hello row that follows shows
        // that the app stored the link and listed Drive's root.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        assertRows("Hello");
        assertEquals(ACCOUNT, app.mSharedPref.getString("setting.driveAccountName", null));

        // The row shows the link; holding it down offers to unlink.
        activity.onBackPressed();
        AppLauncher.idle();
        // Once linked, the Drive row has no Not connected line, so Google Drive and Trash are the
        // last two texts in the window.
        assertEquals(Arrays.asList("Google Drive", "Trash"), screen().subList(screen().size() - 2, screen().size()));
        // The row index is found by text, because rows above Drive may take different positions;
        // the same value is passed as both position and id.
        int row = 0;
        while (!AppLauncher.texts(library().getChildAt(row)).contains("Google Drive")) row++;
        library().getOnItemLongClickListener().onItemLongClick(library(), library().getChildAt(row), row, row);
        AppLauncher.idle();
        assertEquals(activity.getString(R.string.unlink_text, "Google Drive"), question());
        confirm();
        AppLauncher.idle();
        // Unlinking removes the stored account name, and the row shows Not connected again.
        assertNull(app.mSharedPref.getString("setting.driveAccountName", null));
        assertEquals(Arrays.asList("Google Drive", "Not connected", "Trash"), screen().subList(screen().size() - 3, screen().size()));
    }

    @Test
    public void filesOpenInTheEditorAndSaveBackAndNewOnesAreCreated() throws Exception {
        drive.put("/Hello.md", "hello\n");
        drive.put("/Notes/a.md", "a");
        openDrive();
        // The Notes folder is listed ahead of the Hello file.
        assertRows("Notes", "Hello");
        click("Hello");
        ActivityController<EditorActivity> editor = editor(activity);
        assertEquals("hello\n", editorText(editor).getText().toString());
        editorText(editor).getText().append("world");
        // Closing the editor saves the file back. The text "hello\n" plus the appended "world"
        // reaches Drive as "hello\nworld\n", so saving ends the text with a newline.
        close(editor);
        eventually(() -> assertEquals("hello\nworld\n", drive.text("/Hello.md")));

        click("Notes");
        assertRows("a");
        // The floating button inside Notes starts a new document in that folder. Its first line,
        // "# Plan", gives the name Plan.md.
        activity.findViewById(R.id.fab).performClick();
        editor = editor(activity);
        editorText(editor).getText().append("# Plan\nsteps");
        close(editor);
        eventually(() -> assertEquals("# Plan\nsteps\n", drive.text("/Notes/Plan.md")));
        assertRows("a", "Plan");
    }

    @Test
    public void searchFindsNamesAndContentInTheLibraryAndTheEditor() throws Exception {
        drive.put("/Pancakes.md", "flour and eggs");
        drive.put("/Trip/Paris.md", "pancakes in Paris");
        drive.put("/Shopping.md", "tomatoes");
        drive.put("/Pan pizza.md", "dough");
        openDrive();
        ((SearchView) toolbarMenu(activity).findItem(R.id.action_search).getActionView()).setQuery("pancake", true);
        AppLauncher.idle();
        // Submitting "pancake" matches Pancakes by its name and Paris by its content, "pancakes in
        // Paris". Pan pizza is not found, because neither its name nor its content contains the
        // query.
        assertRows("Pancakes", "Paris");

        // Back leaves the search results for the plain listing, so that the Shopping row can be
        // found.
        activity.onBackPressed();
        AppLauncher.idle();
        click("Shopping");
        ActivityController<EditorActivity> editor = editor(activity);
        // Names newest first, and by content only what the names did not match.
        ((EditText) editor.get().findViewById(R.id.edit_tetx_quick_search)).setText("pan");
        ListView names = editor.get().findViewById(R.id.list_rencent_file);
        ListView contents = editor.get().findViewById(R.id.list_search_content);
        // Both names contain "pan". Pan pizza was put last and is listed first; Paris.md matches
        // only through its content.
        eventually(() -> assertEquals(Arrays.asList("Pan pizza.md", "Pancakes.md"), items(names)));
        eventually(() -> assertEquals(Arrays.asList("Paris.md"), items(contents)));
    }

    @Test
    public void newFolderRenameAndMove() throws Exception {
        drive.put("/Draft.md", "draft");
        // A null text puts a folder, so this makes the folder Notes with a subfolder 2019 and no
        // files.
        drive.put("/Notes/2019", null);
        openDrive();
        newFolder("Ideas");
        assertRows("Ideas", "Notes", "Draft");
        // The folder is created on Drive itself, not only in the list.
        assertTrue(drive.exists("/Ideas"));

        rename("Draft", "Final");
        eventually(() -> assertEquals("draft", drive.text("/Final.md")));
        assertNull(drive.text("/Draft.md"));

        AlertDialog move = fileAction("Final", R.id.action_move);
        // The move dialog lists the root's folders, so index 1 is Notes. Opening it shows ".." for
        // going up, and then 2019.
        eventually(() -> assertEquals(Arrays.asList("Ideas", "Notes"), folders(move)));
        ((ListView) move.findViewById(R.id.directory_list)).getChildAt(1).performClick();
        eventually(() -> assertEquals(Arrays.asList("..", "2019"), folders(move)));
        // OK moves the file into the folder the dialog has open, which is Notes.
        move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> assertEquals("draft", drive.text("/Notes/Final.md")));
        assertNull(drive.text("/Final.md"));
        assertRows("Ideas", "Notes");
    }

    @Test
    public void copyFromDocumentsToDriveNumbersAClashAndCopiesBack() throws Exception {
        drive.put("/Kept.md", "kept");
        activity = (FileListActivity) AppLauncher.launch().get();
        Files.write(new File(app.getFilesDir(), "Letter.md").toPath(), "letter\n".getBytes(StandardCharsets.UTF_8));
        AppLauncher.clickRow(library(), "Documents");
        AppLauncher.idle();
        // Each round copies Letter to Drive's root again. The first copy takes the plain name.
        // Each later copy clashes, asks, and after confirmation takes the next free number: Letter
        // (1), then Letter (2).
        for (String copy : new String[] {"/Letter.md", "/Letter (1).md", "/Letter (2).md"}) {
            AlertDialog target = fileAction("Letter", R.id.action_copy_drive);
            // The no_directories view shows because Drive's root holds no folders, only files.
            eventually(() -> assertEquals(View.VISIBLE, target.findViewById(R.id.no_directories).getVisibility()));
            target.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (!copy.equals("/Letter.md")) {
                eventually(() -> assertEquals(activity.getString(R.string.copy_file_exist_dialog_text, "Letter"), question()));
                confirm();
            }
            eventually(() -> assertEquals("letter\n", drive.text(copy)));
            // Back and idle return the document list to its plain state before the next
            // long-press.
            activity.onBackPressed();
            AppLauncher.idle();
        }

        toLibrary(activity);
        AppLauncher.clickRow(library(), "Google Drive");
        AppLauncher.idle();
        // The Kept row appears only once the Drive listing comes back from background work.
        eventually(() -> assertTrue(rows(activity).contains("Kept")));
        AlertDialog target = fileAction("Kept", R.id.action_copy_documents);
        // OK without opening a folder copies into the top of Documents, the app's files folder.
        target.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> assertEquals("kept", new String(Files.readAllBytes(new File(app.getFilesDir(), "Kept.md").toPath()), StandardCharsets.UTF_8)));
    }

    @Test
    public void deleteTrashesAndTheTrashRestoresOrDeletesForGood() throws Exception {
        drive.put("/Old.md", "old");
        drive.put("/Keep.md", "keep");
        openDrive();
        // Each delete ends with the deleted toast. eventually waits for it because the delete runs
        // in background work.
        for (String name : new String[] {"Old", "Keep"}) {
            fileAction(name, R.id.action_delete);
            confirm();
            eventually(() -> assertEquals(activity.getString(R.string.file_deleted_text), ShadowToast.getTextOfLatestToast()));
            activity.onBackPressed();
            AppLauncher.idle();
        }
        assertRows();
        // Deleting sends the files to Drive's trash; they are not removed from Drive altogether.
        assertTrue(drive.inTrash("/Old.md") && drive.inTrash("/Keep.md"));

        toLibrary(activity);
        AppLauncher.clickRow(library(), "Trash");
        AppLauncher.idle();
        // The library's Trash lists both deleted files, Keep before Old. Restoring Keep puts its
        // content back at its old path.
        assertRows("Keep", "Old");
        fileAction("Keep", R.id.action_restore);
        eventually(() -> assertEquals("keep", drive.text("/Keep.md")));
        assertRows("Old");
        fileAction("Old", R.id.action_delete);
        confirm();
        assertRows();
        // Deleting from the Trash removes the file from Drive for good.
        assertTrue(!drive.exists("/Old.md"));
    }

    @Test
    public void offlineWorkIsQueuedAndTheWorkerReplaysIt() throws Exception {
        drive.put("/Draft.md", "draft");
        drive.put("/Old.md", "old");
        openDrive();
        assertRows("Draft", "Old");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, each change is queued instead of being sent to Drive, and the
        // list shows it at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        newFolder("Later");
        assertRows("Later", "Draft", "Old");
        rename("Draft", "Final");
        fileAction("Old", R.id.action_delete);
        confirm();
        AppLauncher.idle();
        activity.onBackPressed();
        activity.findViewById(R.id.fab).performClick();
        ActivityController<EditorActivity> editor = editor(activity);
        editorText(editor).getText().append("# Offline\nwords");
        close(editor);
        // The list already shows every offline step: Later made, Draft renamed to Final, Old gone
        // and Offline added.
        assertRows("Later", "Final", "Offline");
        // None of these steps has reached Drive yet.
        assertTrue(drive.exists("/Draft.md") && drive.exists("/Old.md") && !drive.exists("/Later"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        WorkInfo work = null;
        // Keeps the last ENQUEUED work tagged delayed_drive, which holds the queued replay.
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("delayed_drive").get()) {
            work = info.getState() == WorkInfo.State.ENQUEUED ? info : work;
        }
        // WorkManagerImpl.startWork runs that work at once, with the network restored, instead of
        // waiting for WorkManager to start it.
        WorkManagerImpl.getInstance(app).startWork(work.getId().toString());
        WorkInfo started = work;
        eventually(() -> assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(started.getId()).get().getState()));
        eventually(() -> assertEquals("# Offline\nwords\n", drive.text("/Offline.md")));
        // The replay applied every queued step: the folder made, Old trashed, Draft renamed and
        // Offline saved.
        assertTrue(drive.exists("/Later") && drive.inTrash("/Old.md"));
        assertEquals("draft", drive.text("/Final.md"));
        assertNull(drive.text("/Draft.md"));
    }

    // --- helpers

    private void openDrive() {
        // The LinkedEarlier app needs no linking, so tapping the Drive row leads straight to
        // Drive's root listing.
        activity = (FileListActivity) AppLauncher.launch().get();
        AppLauncher.clickRow(library(), "Google Drive");
        AppLauncher.idle();
    }

    private ListView library() {
        return activity.findViewById(R.id.fs_list);
    }

    /**
     * All texts of the window, in the order of the view tree.
     */
    private List<String> screen() {
        return AppLauncher.texts(activity.getWindow().getDecorView());
    }

    /**
     * Compares the file-list row names, in order, retrying until background listing settles. No
     * arguments means the list must be empty.
     */
    private void assertRows(String... names) throws Exception {
        eventually(() -> assertEquals(Arrays.asList(names), rows(activity)));
    }

    private View row(String name) {
        // Finds the row by the name's position in rows(activity), so the name must be listed on
        // screen.
        return fileList(activity).getChildAt(rows(activity).indexOf(name));
    }

    private void click(String name) {
        row(name).performClick();
        AppLauncher.idle();
    }

    /** Long-presses the row and picks the action from the toolbar; gives the folder dialog it opens, if any. */
    private AlertDialog fileAction(String name, int action) {
        return AppLauncher.fileAction(activity, rows(activity).indexOf(name), action);
    }

    private void newFolder(String name) {
        // Fills the new-folder dialog's name field and confirms it. Callers wait for the result
        // through assertRows.
        AlertDialog dialog = newFolderDialog(activity);
        ((EditText) dialog.findViewById(R.id.directory_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Renames in place, from the row's own menu. */
    private void rename(String from, String to) {
        rowMenu(activity, rows(activity).indexOf(from), R.id.action_rename);
        EditText name = row(from).findViewById(R.id.file_name);
        name.setText(to);
        // IME_ACTION_DONE on the row's inline name field commits the rename, as the keyboard's
        // done key would.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppLauncher.idle();
    }

    private static List<String> items(ListView list) {
        List<String> texts = new ArrayList<>();
        // Each row is built from the adapter rather than from the ListView's children, so rows not
        // yet laid out are counted too. A list without an adapter gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString());
        }
        return texts;
    }

    private void close(ActivityController<EditorActivity> editor) {
        editor.pause();
        // The services started while the editor pauses run before it is stopped and destroyed, so
        // the save they carry finishes before the checks that read Drive.
        runServices();
        editor.stop().destroy();
        AppLauncher.idle();
    }

    /**
     * Retries the check while the app's background work finishes (some seconds at most); the main
     * thread's clock goes on with the time waited, so that work posted for later runs too.
     */
    private static void eventually(Check check) throws Exception {
        AppLauncher.eventually(150, true, check);
    }
}
