/*
 * Tests DriveFs directly, without the UI, against a fresh DriveStandIn for each test. They cover
 * path lookups that keep quoted names intact and tell files from folders, the skipping of trashed
 * items, the numbering of copies, and naming in the app's own trash list. Each test builds
 * FileInfo values for the drive file system and calls DriveFs methods. It then checks
 * DriveStandIn's contents, or the trash list the app keeps as JSON in shared preferences.
 * LinkedEarlier gives the app the stored Drive account before DriveFs is built from it.
 */
package net.ia.iawriter.x.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import net.ia.iawriter.x.application.WriterApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.DriveStandIn;

/** The queries DriveFs builds to find items by path, and its rules for names that are taken. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DriveJobsTest.LinkedEarlier.class)
public class DriveRulesTest {

    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
    private DriveStandIn drive;
    private DriveFs fs;

    @Before
    public void startDrive() throws Exception {
        drive = DriveStandIn.start(DriveJobsTest.ACCOUNT);
        // A new DriveFs for every test, built after DriveStandIn is running.
        fs = new DriveFs(app);
    }

    /**
     * A FileInfo in the "drive" file system. The directory is a path starting with a slash, and
     * the name includes its extension.
     */
    private static FileInfo file(String directory, String name) {
        return new FileInfo("drive", directory, name);
    }

    /**
     * Names in list order, so the assertions also check the order.
     */
    private static List<String> names(List<FileInfo> files) {
        return files.stream().map(FileInfo::getName).collect(Collectors.toList());
    }

    @Test
    public void pathsResolveFolderByFolderToItemsOutOfTheTrashOfTheirKind() {
        // Quotes and backslashes in names stay inside the query's quoted names.
        drive.put("/Bob's \\ notes.md/it's.md", "quoted");
        // The folder's name holds an apostrophe and a backslash, and so does the file inside it;
        // loading by path and searching by name must both match them exactly.
        assertEquals("quoted", fs.load(file("/Bob's \\ notes.md", "it's.md")));
        assertEquals(Arrays.asList("it's.md"), names(fs.fileSearch("it's")));
        // A file may have a folder's name: each is found by its kind.
        assertTrue(fs.save(file("/", "Bob's \\ notes.md"), "a file"));
        assertEquals("a file", fs.load(file("/", "Bob's \\ notes.md")));
        assertEquals(Arrays.asList("Bob's \\ notes.md", "Bob's \\ notes.md"), names(fs.fileList(new FileInfo("drive", "/"))));
        assertEquals(Arrays.asList("it's.md"), names(fs.fileList(new FileInfo("drive", "/Bob's \\ notes.md"))));
        // What is in the trash is not found: saving the name again makes a new file.
        drive.put("/Old.md", "old");
        // Deleting moves Old.md to the trash. exists then reports false, and the next save creates
        // a new file instead of updating the trashed one.
        assertTrue(fs.delete(file("/", "Old.md")));
        assertFalse(fs.exists(file("/", "Old.md")));
        assertTrue(fs.save(file("/", "Old.md"), "new"));
        assertEquals("new", drive.text("/Old.md"));
        assertEquals(Arrays.asList("Old.md"), names(fs.fileList(new FileInfo("drive", "/"), false, true)));
    }

    @Test
    public void aCopyBesideTheFileIsNumberedAfterTheCopiesWithItsExtension() {
        drive.put("/Notes.md", "notes");
        drive.put("/notes (1).md", "first copy");
        drive.put("/Notes (1).txt", "not a copy of Notes.md");
        drive.put("/a.txt", "a");
        // The copy dialog asks first whether the name is taken.
        assertTrue(fs.exists(file("/", "Notes.md")));
        // The existing notes (1).md differs only in case, yet it takes number 1, so the copy of
        // Notes.md becomes Notes (2).md.
        assertTrue(fs.copyFileToDrive(file("/", "Notes.md"), "second copy"));
        assertEquals("second copy", drive.text("/Notes (2).md"));
        // With no numbered copy beside it, copies of a.txt get 1 and then 2, and they keep the
        // .txt extension.
        assertTrue(fs.copyFileToDrive(file("/", "a.txt"), "1") && fs.copyFileToDrive(file("/", "a.txt"), "2"));
        assertEquals("1", drive.text("/a (1).txt"));
        assertEquals("2", drive.text("/a (2).txt"));
    }

    @Test
    public void aSecondTrashedFileOfTheSameNameGetsTheTimeInItsName() {
        drive.put("/Old.md", "first");
        // The first delete keeps the name Old.md in the trash list. The second delete clashes with
        // it, so that file is renamed: two digits, a dot, two digits, a dot, two digits, before
        // .md.
        assertTrue(fs.delete(file("/", "Old.md")));
        assertTrue(fs.save(file("/", "Old.md"), "second"));
        assertTrue(fs.delete(file("/", "Old.md")));
        List<FileInfo> trash = trash();
        assertEquals("Old.md", trash.get(0).getName());
        String renamed = trash.get(1).getName();
        assertTrue(renamed, renamed.matches("Old \\d\\d\\.\\d\\d\\.\\d\\d\\.md"));
        assertTrue(drive.inTrash("/Old.md") && drive.inTrash("/" + renamed));
        // Restoring the renamed entry brings it back under its new name, not as Old.md. Only the
        // first entry is left in the trash list.
        assertTrue(fs.restore(trash.get(1)));
        assertEquals("second", drive.text("/" + renamed));
        assertEquals(Arrays.asList("Old.md"), names(trash()));
    }

    /** The list of what went to the trash, which the library's Trash shows. */
    private List<FileInfo> trash() {
        // The list is stored as Gson JSON under DRIVE_DELETED_FILE. The TypeToken keeps the
        // element type FileInfo, which erasure would drop from a plain List class.
        return new Gson().fromJson(app.mSharedPref.getString(DriveFs.DRIVE_DELETED_FILE, ""), new TypeToken<List<FileInfo>>() {}.getType());
    }
}
