/*
 * Drives the file list through Robolectric the way a user would: launch through AppLauncher, seed
 * files under the app's files directory, open the Documents row, then tap, long-press, pick menu
 * items and answer dialogs. Each test must set the shared activity and docs fields first, through
 * startWith or by hand, because write and read resolve paths against docs. AppLauncher.idle()
 * drains the main looper after each tap. Work done in the background is awaited by polling
 * assertions through eventually. Deleted files are looked for in a "trash" folder beside docs.
 */
package net.ia.iawriter.x.filelist;

import static net.ia.iawriter.x.AppLauncher.confirm;
import static net.ia.iawriter.x.AppLauncher.editor;
import static net.ia.iawriter.x.AppLauncher.editorText;
import static net.ia.iawriter.x.AppLauncher.fileAction;
import static net.ia.iawriter.x.AppLauncher.fileList;
import static net.ia.iawriter.x.AppLauncher.folders;
import static net.ia.iawriter.x.AppLauncher.newFolderDialog;
import static net.ia.iawriter.x.AppLauncher.question;
import static net.ia.iawriter.x.AppLauncher.rowMenu;
import static net.ia.iawriter.x.AppLauncher.rows;
import static net.ia.iawriter.x.AppLauncher.runServices;
import static net.ia.iawriter.x.AppLauncher.select;
import static net.ia.iawriter.x.AppLauncher.toolbarMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.AppLauncher.Check;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileSystem;
import net.ia.iawriter.x.markdown.MDSpan;
import net.ia.iawriter.x.utilities.BackupHelper;
import net.ia.iawriter.x.utilities.BackupRecords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The jobs of the document list, each run from the launcher through the library's Documents row. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsJobsTest {

    /**
     * Reassigned when the screen is recreated, so the helpers always act on the live activity.
     */
    private FileListActivity activity;

    @Test
    public void browseSortsFlipsAndShowsExtensions() throws Exception {
        // File ages are 3 hours for Beta, 2 for Gamma, 1 for alpha and none for delta, and the
        // sizes are 30, 21, 10 and 5 bytes. Each of the two sort choices therefore gives its own
        // order. photo.png never shows, and the folder stays first in every order.
        long now = System.currentTimeMillis();
        startWith("Beta.md", "thirty bytes of text, or so...", now - 3 * 3600_000L);
        write("alpha.txt", "ten bytes.", now - 3600_000L);
        write("Gamma.csv", "a,b,c\n1,2,3\n4,5,6\n7,8", now - 2 * 3600_000L);
        write("delta.py", "x = 1", now);
        write("photo.png", "not a text", now);
        write("sub/inner.md", "inside", now);
        openDocuments();
        assertRows("sub", "alpha", "Beta", "delta", "Gamma");

        // Sort choice 1 lists oldest first, Beta to delta. Flipping the order puts delta first.
        select(activity, R.id.menu_sort_name);
        chooseSort(1);
        assertRows("sub", "Beta", "Gamma", "alpha", "delta");
        select(activity, R.id.menu_sort_order);
        assertRows("sub", "delta", "alpha", "Gamma", "Beta");
        select(activity, R.id.menu_sort_name);
        // Sort choice 2 lists by size, largest first (30 down to 5 bytes), and the flip shows
        // smallest first. The menu title then names the sort.
        chooseSort(2);
        assertRows("sub", "Beta", "Gamma", "alpha", "delta");
        select(activity, R.id.menu_sort_order);
        assertRows("sub", "delta", "alpha", "Gamma", "Beta");
        assertEquals("Sort by: Size", toolbarMenu(activity).findItem(R.id.menu_sort_name).getTitle().toString());

        // After this the rows carry their extensions.
        select(activity, R.id.menu_hide_file);
        assertRows("sub", "delta.py", "alpha.txt", "Gamma.csv", "Beta.md");
        select(activity, R.id.menu_file_extension);
        assertEquals("New files as .txt", toolbarMenu(activity).findItem(R.id.menu_file_extension).getTitle().toString());

        // Inside the folder the flipped size order still holds. later.md (3 bytes) comes before
        // inner.md (6 bytes) once the refresh picks it up.
        click(0);
        assertRows("inner.md");
        write("sub/later.md", "new", now);
        ((FileListFragment) fragment()).onRefresh();
        assertRows("later.md", "inner.md");
        // The home item leaves the folder, and the parent listing keeps extensions and order.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        assertRows("sub", "delta.py", "alpha.txt", "Gamma.csv", "Beta.md");
    }

    @Test
    public void searchMatchesNamesAndForDocumentsContent() throws Exception {
        startWith("Recipes.md", "Flour, eggs and milk make pancakes.", 0);
        write("pancake ideas.txt", "blueberries", 0);
        write("travel/Notes.md", "Pancakes in Paris", 0);
        write("Shopping.md", "tomatoes", 0);
        openDocuments();
        ((SearchView) toolbarMenu(activity).findItem(R.id.action_search).getActionView()).setQuery("PANCAKE", true);
        AppLauncher.idle();
        assertRows("Notes", "pancake ideas", "Recipes");
        assertEquals("Search: Documents", activity.getSupportActionBar().getTitle().toString());
        // Back leaves the search, and the folder listing returns.
        activity.onBackPressed();
        AppLauncher.idle();
        assertRows("travel", "pancake ideas", "Recipes", "Shopping");
    }

    @Test
    public void newDocumentIsNamedFromItsFirstLineAndTappedFilesOpenAndSave() throws Exception {
        startWith("Letter.md", "Dear Sir,\n", 0);
        openDocuments();
        // Three new documents with the same first line. The second .md collides and gets " 1". The
        // extension menu is flipped only before the third, and "Grocery list.txt" is free, so it
        // gets no suffix.
        for (String ext : new String[] {".md", ".md", ".txt"}) {
            if (ext.equals(".txt")) select(activity, R.id.menu_file_extension);
            activity.findViewById(R.id.fab).performClick();
            ActivityController<EditorActivity> editor = editor(activity);
            editorText(editor).getText().append("# Grocery list\nmilk");
            // Pausing the editor and running the services is what writes the file. The saved text
            // gains a closing newline.
            editor.pause();
            runServices();
            editor.stop().destroy();
        }
        assertEquals("# Grocery list\nmilk\n", read("Grocery list.md"));
        assertTrue(new File(docs, "Grocery list 1.md").exists());
        assertTrue(new File(docs, "Grocery list.txt").exists());

        // The new files have changed the row positions, so the Letter row is found by name.
        AppLauncher.idle();
        click(rows(activity).indexOf("Letter"));
        ActivityController<EditorActivity> editor = editor(activity);
        assertEquals("Dear Sir,\n", editorText(editor).getText().toString());
        editorText(editor).getText().append("Thanks.");
        editor.pause();
        runServices();
        assertEquals("Dear Sir,\nThanks.\n", read("Letter.md"));
    }

    @Test
    public void newFolderRefusesAnEmptyOrTakenName() throws Exception {
        startWith("Drafts/a.md", "a", 0);
        openDocuments();
        AlertDialog dialog = newFolderDialog(activity);
        EditText name = dialog.findViewById(R.id.directory_name);
        // With an empty name the field shows an error and the dialog stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.empty_folder_error), name.getError().toString());
        assertTrue(dialog.isShowing());
        name.setText("Ideas");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertRows("Drafts", "Ideas");
        assertTrue(new File(docs, "Ideas").isDirectory());

        // A folder of that name already exists, so creation fails with a toast.
        dialog = newFolderDialog(activity);
        ((EditText) dialog.findViewById(R.id.directory_name)).setText("Drafts");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertToast(R.string.directory_creation_error);
    }

    @Test
    public void longPressSelectsThenDeleteAsksAndRenameHappensInPlace() throws Exception {
        startWith("Note.md", "note", 0);
        write("Plan.md", "plan", 0);
        write("Todo.md", "todo", 0);
        openDocuments();
        fileList(activity).getChildAt(1).performLongClick();
        AppLauncher.idle();
        click(2);
        assertTrue(toolbarMenu(activity).findItem(R.id.action_delete).isVisible());
        assertTrue(!toolbarMenu(activity).findItem(R.id.action_rename).isVisible());
        select(activity, R.id.action_delete);
        assertEquals(activity.getString(R.string.delete_dialog_text_multi), question());
        confirm();
        AppLauncher.idle();
        assertRows("Note");
        File trash = new File(docs.getParentFile(), "trash");
        // Deleted files move to the trash folder beside docs and are not erased.
        assertTrue(new File(trash, "Plan.md").exists() && new File(trash, "Todo.md").exists());
        // Back leaves selection mode before the refresh.
        activity.onBackPressed();
        write("Plan.md", "plan again", 0);
        ((FileListFragment) fragment()).onRefresh();
        assertRows("Note", "Plan");

        WriterFilenameEditText name = renameRow(0);
        // Back arriving before the IME cancels the in-place edit, and the row goes back to a plain
        // name view.
        name.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppLauncher.idle();
        assertTrue(!(fileList(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.file_name) instanceof EditText));
        name = renameRow(0);
        // Plan is taken, so the rename is refused and Note.md is left as it was.
        name.setText("Plan");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertToast(R.string.rename_error);
        assertEquals("note", read("Note.md"));
        name = renameRow(0);
        // The typed name has no extension, yet the file keeps .md.
        name.setText("Memo");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertToast(R.string.file_renamed);
        assertEquals("note", read("Memo.md"));
        assertRows("Memo", "Plan");
    }

    @Test
    public void moveBrowsesFoldersAndAsksBeforeTakingAnExistingName() throws Exception {
        startWith("Archive/Plan.md", "old plan", 0);
        write("Archive/2019/x.md", "x", 0);
        write("Memo.md", "memo", 0);
        write("Plan.md", "new plan", 0);
        openDocuments();
        // Row 1 is Memo. At first the dialog lists only the root's folder. Tapping Archive shows
        // ".." and 2019, and ".." goes back up. The move goes to whichever folder the dialog shows
        // when OK is pressed.
        AlertDialog move = fileAction(activity, 1, R.id.action_move);
        assertFolders(move, "Archive");
        pickFolder(move, 0, "..", "2019");
        pickFolder(move, 0, "Archive");
        pickFolder(move, 0, "..", "2019");
        move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> assertEquals("memo", read("Archive/Memo.md")));
        assertTrue(!new File(docs, "Memo.md").exists());
        assertRows("Archive", "Plan");

        // Extensions are shown, so the rows now read with them. Plan.md is row 1 again.
        select(activity, R.id.menu_hide_file);
        assertRows("Archive", "Plan.md");
        move = fileAction(activity, 1, R.id.action_move);
        pickFolder(move, 0, "..", "2019");
        move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Archive already has Plan.md, so the move asks first. Once confirmed it lands as "Plan
        // 1.md", ending in a newline, and the old file is kept.
        eventually(() -> assertEquals(activity.getString(R.string.move_file_exist_dialog_text, "Plan.md"), question()));
        confirm();
        eventually(() -> assertEquals("new plan\n", read("Archive/Plan 1.md")));
        assertEquals("old plan", read("Archive/Plan.md"));

        // A folder goes in under its own name, with no question.
        click(0);
        // Inside Archive, row 0 is the 2019 folder. In the dialog, ".." leads to the root listing,
        // and OK moves the folder there.
        move = fileAction(activity, 0, R.id.action_move);
        pickFolder(move, 0, "Archive");
        move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> assertEquals("x", read("2019/x.md")));
    }

    @Test
    public void moveGoesOnAfterTheScreenTurns() throws Exception {
        // Launched by hand instead of startWith, so activity and docs are set here.
        ActivityController<FileListActivity> controller = AppLauncher.launch();
        activity = controller.get();
        docs = activity.getFilesDir();
        write("Archive/Plan.md", "plan", 0);
        write("Memo.md", "memo", 0);
        openDocuments();
        fileAction(activity, 1, R.id.action_move);
        // Recreating the activity stands in for a screen turn. The dialog fragment is found again
        // by its tag, and the move goes on with it.
        activity = controller.recreate().get();
        AppLauncher.idle();
        AlertDialog move = (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("directory_select_dialog")).getDialog();
        pickFolder(move, 0, "..");
        move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        eventually(() -> assertEquals("memo", read("Archive/Memo.md")));
    }

    @Test
    public void trashListsSearchesRestoresAndDeletesForGood() throws Exception {
        startWith("Old.md", "old", 0);
        write("sub/Deep.md", "deep", 0);
        openDocuments();
        // Row 1 is Old, after the sub folder. Deep is then deleted from inside sub, so the trash
        // holds files from two folders.
        delete(1);
        click(0);
        assertRows("Deep");
        delete(0);
        // Two backs lead out of the folder and then out of Documents, back to the library list.
        activity.onBackPressed();
        AppLauncher.idle();
        activity.onBackPressed();
        AppLauncher.idle();
        openLibraryRow("trash");
        // Trash rows are flat, with no folders. Tapping one only shows a restore notice.
        assertRows("Deep", "Old");
        click(0);
        assertEquals(activity.getString(R.string.file_restore_notice), ShadowToast.getTextOfLatestToast());

        ((SearchView) toolbarMenu(activity).findItem(R.id.action_search).getActionView()).setQuery("dee", true);
        assertRows("Deep");
        fileList(activity).getChildAt(0).performLongClick();
        AppLauncher.idle();
        select(activity, R.id.action_restore);
        // Restore puts Deep back in sub, its folder before deletion. The search result then
        // empties.
        eventually(() -> assertEquals("deep", read("sub/Deep.md")));
        assertRows();
        activity.onBackPressed();
        AppLauncher.idle();
        activity.onBackPressed();
        assertRows("Old");

        // Deleting from the trash asks first and then erases the file. The empty list shows the
        // no-documents view.
        fileList(activity).getChildAt(0).performLongClick();
        AppLauncher.idle();
        select(activity, R.id.action_delete);
        confirm();
        assertRows();
        assertTrue(!new File(docs.getParentFile(), "trash/Old.md").exists());
        assertEquals(View.VISIBLE, fragment().getView().findViewById(R.id.no_documents).getVisibility());
    }

    @Test
    public void longPressInMultiSelectOnAScrolledListOpensTheRowsMenu() throws Exception {
        startWith("a0.md", "a", 0);
        // Eight rows, more than fit at once, so the list scrolls and recycles row views.
        for (int i = 1; i < 8; i++) write("a" + i + ".md", "a", 0);
        openDocuments();
        longPressLastRowInMultiSelect();
        activity.onBackPressed();
        AppLauncher.idle();
        // Each delete takes the current top row, so eight rounds move every file to the trash.
        for (int i = 0; i < 8; i++) delete(0);
        activity.onBackPressed();
        AppLauncher.idle();
        openLibraryRow("trash");
        longPressLastRowInMultiSelect();
    }

    @Test
    public void everySaveKeepsACopyThatTheBackupSheetShowsAndRestores() throws Exception {
        startWith("Journal/2024/Diary.md", "# Diary\nday zero\n", 0);
        FileInfo diary = new FileInfo("documents", "/Journal/2024", "Diary.md");
        // A backup two days old is seeded before the edit. The save adds a second copy.
        BackupRecords.seed(diary, "# Diary\nday zero\n", System.currentTimeMillis() - 2 * 24 * 3600_000L);
        openDocuments();
        click(0);
        assertRows("2024");
        click(0);
        assertRows("Diary");
        click(0);
        ActivityController<EditorActivity> editor = editor(activity);
        editorText(editor).getText().append("day one");
        editor.pause();
        runServices();
        editor.stop().destroy();
        eventually(() -> assertEquals(2, backups(diary).size()));

        // The row menu's backup item expands the sheet with one row for each copy.
        rowMenu(activity, 0, R.id.action_backup);
        View sheet = fragment().getView().findViewById(R.id.backup_bottom_sheet);
        eventually(() -> assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(sheet).getState()));
        ListView copies = sheet.findViewById(R.id.backup_file_list);
        eventually(() -> assertEquals(2, copies.getChildCount()));
        // The second row is the seeded copy, whose text matches. Markdown spans cover the "#
        // Diary" heading in its first 7 characters.
        copies.performItemClick(copies.getChildAt(1), 1, 1);
        TextView shown = sheet.findViewById(R.id.content_backupfile);
        assertEquals("# Diary\nday zero\n", shown.getText().toString());
        assertTrue(((Spanned) shown.getText()).getSpans(0, 7, MDSpan.class).length > 0);
        // Restoring writes that copy over the file after a confirm, and the sheet collapses.
        sheet.findViewById(R.id.restore).performClick();
        confirm();
        eventually(() -> assertEquals("# Diary\nday zero\n", read("Journal/2024/Diary.md")));
        eventually(() -> assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState()));
    }

    @Test
    public void renameMoveAndDeleteTakeTheBackupsAlong() throws Exception {
        startWith("Journal/2024/Kept/k.md", "k", 0);
        write("Journal/2024/Draft.md", "draft", 0);
        BackupRecords.seed(new FileInfo("documents", "/Journal/2024", "Draft.md"), "draft", 0);
        openDocuments();
        click(0);
        assertRows("2024");
        click(0);
        assertRows("Kept", "Draft");
        // Row 1 is Draft, after the Kept folder. Its backups are then found only under the new
        // name.
        WriterFilenameEditText name = renameRow(1);
        name.setText("Final");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        FileInfo renamed = new FileInfo("documents", "/Journal/2024", "Final.md");
        eventually(() -> assertEquals(1, backups(renamed).size()));

        AlertDialog move = fileAction(activity, 1, R.id.action_move);
        // In the dialog, row 0 is ".." and row 1 is Kept. Tapping Kept shows ".." alone. The
        // backups move with the file and none stay at the old place.
        pickFolder(move, 1, "..");
        move.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FileInfo moved = new FileInfo("documents", "/Journal/2024/Kept", "Final.md");
        eventually(() -> assertEquals(1, backups(moved).size()));
        assertEquals(0, backups(renamed).size());

        click(0);
        assertRows("Final", "k");
        // Deleting the file leaves no backups under its last place.
        delete(0);
        eventually(() -> assertEquals(0, backups(moved).size()));
    }

    @Test
    public void exportAllZipsEveryTextFileAndOffersItThroughTheFileProvider() throws Exception {
        startWith("Ideas.md", "ideas", 0);
        write("notes/Plan.txt", "plan", 0);
        write("notes/deeper/data.csv", "a,b", 0);
        write("photo.png", "png", 0);
        // Picked from the toolbar without opening Documents. Only text files go into the archive,
        // listed by bare name with their folders dropped, so photo.png is left out.
        select(activity, R.id.action_export_all);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is handed out through the app's file provider, so the test reads it back through
        // the content resolver.
        assertEquals("net.ia.iawriter.x.fileprovider", zip.getAuthority());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(activity.getContentResolver().openInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.add(e.getName());
            }
        }
        Collections.sort(entries);
        assertEquals(Arrays.asList("Ideas.md", "Plan.txt", "data.csv"), entries);
    }

    @Test
    public void openFromEditsAWritableTextDocumentAndRefusesOtherTypes() throws Exception {
        startWith("x.md", "", 0);
        // The provider serves files from this static folder and is registered under the
        // "test.picked" authority that the URIs below name.
        PickedDocumentsProvider.folder = new File(docs.getParentFile(), "picked");
        PickedDocumentsProvider.folder.mkdirs();
        Files.write(new File(PickedDocumentsProvider.folder, "Notes.md").toPath(), "# Picked\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(PickedDocumentsProvider.folder, "Scan.pdf").toPath(), "%PDF".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildContentProvider(PickedDocumentsProvider.class).create("test.picked");

        // The .pdf is refused with a toast, and no editor is started.
        pick("content://test.picked/document/Scan.pdf");
        assertEquals(activity.getString(R.string.file_open_error_extention, ".pdf"), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        pick("content://test.picked/document/Notes.md");
        ActivityController<EditorActivity> editor = editor(activity);
        assertEquals("# Picked\n", editorText(editor).getText().toString());
        editorText(editor).getText().append("more");
        editor.pause();
        runServices();
        // The edit goes back through the provider to the picked file, with a closing newline
        // added.
        assertEquals("# Picked\nmore\n", new String(Files.readAllBytes(
                new File(PickedDocumentsProvider.folder, "Notes.md").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savingAShorterTextOverAPickedDocumentLeavesNoOldBytes() throws Exception {
        startWith("x.md", "", 0);
        PickedDocumentsProvider.folder = new File(docs.getParentFile(), "picked");
        PickedDocumentsProvider.folder.mkdirs();
        Files.write(new File(PickedDocumentsProvider.folder, "Notes.md").toPath(), "# Picked\na long old line\n".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildContentProvider(PickedDocumentsProvider.class).create("test.picked");

        pick("content://test.picked/document/Notes.md");
        ActivityController<EditorActivity> editor = editor(activity);
        editorText(editor).getText().replace(0, editorText(editor).length(), "# Short");
        editor.pause();
        runServices();
        // The file must equal the short text exactly. Any leftover tail of the longer old content
        // would fail the check.
        assertEquals("# Short\n", new String(Files.readAllBytes(
                new File(PickedDocumentsProvider.folder, "Notes.md").toPath()), StandardCharsets.UTF_8));
    }

    // --- helpers

    /** Taps Open from... and answers the system picker with the document. */
    private void pick(String document) {
        // The "saf" library row starts the system open-document request. receiveResult answers it
        // as the picker would.
        openLibraryRow("saf");
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(document)));
        AppLauncher.idle();
    }

    /**
     * Lists the backup records kept for the file, through BackupRecords.offMain. An empty list
     * means no copies are kept under that place.
     */
    private static List<FileInfo> backups(FileInfo file) throws Exception {
        return BackupRecords.offMain(() -> BackupHelper.readAllFileInfo(file));
    }

    /**
     * Long-press selects the row, Delete with a confirm moves it to the trash, and back leaves
     * selection mode. Clearing the toast keeps a later assertToast from matching this one.
     */
    private void delete(int row) throws Exception {
        fileList(activity).getChildAt(row).performLongClick();
        AppLauncher.idle();
        select(activity, R.id.action_delete);
        confirm();
        assertToast(R.string.file_deleted_text);
        activity.onBackPressed();
        AppLauncher.idle();
        ShadowToast.reset();
    }

    /** Starts multi-select at the first row, scrolls to the end and long-presses the last row there. */
    private void longPressLastRowInMultiSelect() {
        fileList(activity).getChildAt(0).performLongClick();
        AppLauncher.idle();
        fileList(activity).scrollToPosition(7);
        AppLauncher.idle();
        // Fewer children than rows shows the views are recycled, so the last child is not at index
        // 7.
        assertTrue(fileList(activity).getChildCount() < 8);
        fileList(activity).getChildAt(fileList(activity).getChildCount() - 1).performLongClick();
        AppLauncher.idle();
    }

    /**
     * Compares against the text of the latest toast. An older toast matching the same text would
     * pass, which is why delete clears it.
     */
    private void assertToast(int text) throws Exception {
        eventually(() -> assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The rows are compared in order and by their shown names. A call with no names expects an
     * empty list.
     */
    private void assertRows(String... names) throws Exception {
        eventually(() -> assertEquals(Arrays.asList(names), rows(activity)));
    }

    /**
     * Retries the check while the app's background work finishes (some seconds at most). The
     * main thread's clock stays still: moved on with the time waited, a row of the list back at the
     * top (browseSortsFlipsAndShowsExtensions) has no view holder when it is checked.
     */
    private static void eventually(Check check) throws Exception {
        AppLauncher.eventually(100, false, check);
    }

    /**
     * Every row is checked against the file system id. setSelection brings a matching row on
     * screen, so its view is found at its position minus the first visible one.
     */
    private void openLibraryRow(String fsId) {
        ListView library = activity.findViewById(R.id.fs_list);
        for (int i = 0; i < library.getCount(); i++) {
            if (((FileSystem) library.getItemAtPosition(i)).getId().equals(fsId)) {
                library.setSelection(i);
                AppLauncher.idle();
                library.performItemClick(library.getChildAt(i - library.getFirstVisiblePosition()), i, i);
            }
        }
        AppLauncher.idle();
    }

    /**
     * Compares the folder names that the move dialog lists, in order, retrying until they match.
     */
    private static void assertFolders(AlertDialog move, String... names) throws Exception {
        eventually(() -> assertEquals(Arrays.asList(names), folders(move)));
    }

    /** Taps a folder row of the move dialog and waits for the listing of the folder it leads to. */
    private static void pickFolder(AlertDialog move, int row, String... then) throws Exception {
        ((ListView) move.findViewById(R.id.directory_list)).getChildAt(row).performClick();
        assertFolders(move, then);
    }

    /** Long-presses the row and picks Rename from its own menu; gives the name field shown in place. */
    private WriterFilenameEditText renameRow(int row) {
        rowMenu(activity, row, R.id.action_rename);
        return (WriterFilenameEditText) fileList(activity).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.file_name);
    }

    /**
     * The app's files directory, where the Documents rows live. The trash and picked folders are
     * kept beside it.
     */
    private File docs;

    /**
     * The app must be launched first, since docs comes from its activity, so the first file is
     * written only after the launch.
     */
    private void startWith(String path, String text, long modified) throws Exception {
        activity = (FileListActivity) AppLauncher.launch().get();
        docs = activity.getFilesDir();
        write(path, text, modified);
    }

    /**
     * Parent folders are created as needed. The modified time feeds the date sort, and 0 gives
     * every file the same time.
     */
    private void write(String path, String text, long modified) throws Exception {
        File f = new File(docs, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(modified);
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(docs, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The Documents row is the first row of the library list.
     */
    private void openDocuments() {
        ListView library = activity.findViewById(R.id.fs_list);
        library.performItemClick(library.getChildAt(0), 0, 0);
        AppLauncher.idle();
    }

    /**
     * The fragment showing the current listing.
     */
    private androidx.fragment.app.Fragment fragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void click(int row) {
        fileList(activity).getChildAt(row).performClick();
        AppLauncher.idle();
    }

    /**
     * Picks a row of the latest dialog by position. In browseSortsFlipsAndShowsExtensions,
     * position 1 gives the date order and position 2 the size order.
     */
    private void chooseSort(int which) {
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View row = choices.getChildAt(which);
        choices.performItemClick(row, which, which);
        AppLauncher.idle();
    }
}
