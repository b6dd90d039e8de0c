/*
 * Checks the local document rules against the app's own files directory under Robolectric: unique
 * names from FileAccessService, the FileInfo comparators, FileManager.sanitizeName, and the trash
 * file system reached through the file manager. Tests put real files on disk with write and read
 * them back with read. The assertions therefore compare disk contents with the file manager's and
 * the trash's listings. The final trash check looks for a trash folder beside the documents
 * directory, under the files directory's parent.
 */
package net.ia.iawriter.x.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.application.WriterApplication;

/** The rules under the document list: unique names, sorting, name checks and the trash. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
    /**
     * Root of the documents file system: files written here are what FileInfo entries with the
     * documents id and paths such as /Proj point at.
     */
    private final File docs = app.getFilesDir();

    @Test
    public void safeNamesCountUpUntilFreeWithTheDefaultExtension() throws Exception {
        // With Notes.md and Notes 1.md both taken, the counter goes past 1 to the first free name,
        // Notes 2.md, and the id passed in comes back unchanged on the result.
        write("Notes.md", "");
        write("Notes 1.md", "");
        FileInfo safe = new FileAccessService().getSafeFile(app.mFileManager, "id", "documents", "/", "Notes");
        assertEquals("Notes 2.md", safe.getName());
        assertEquals("id", safe.getUUID());
        // commit writes the preference at once, so the next call already sees the .txt default;
        // Notes.txt is free, so no counter is added.
        app.mSharedPref.edit().putBoolean("setting.switchDefaultExtension", true).commit();
        assertEquals("Notes.txt", new FileAccessService().getSafeFile(app.mFileManager, "id", "documents", "/", "Notes").getName());
    }

    @Test
    public void sortingPutsFoldersFirstThenOrdersByNameDateOrSizeWithNameBreakingTies() {
        // Three folder-like entries (two built from a path, plus the parent entry ..) and three
        // files whose sizes and dates tie in pairs, so each comparator's tie-breaking shows.
        List<FileInfo> files = Arrays.asList(
                new FileInfo("documents", "/b"), new FileInfo("documents", "/A"), new FileInfo("documents", "..", false, false, false),
                new FileInfo("documents", "/", "a.md", 2, new Date(3)),
                new FileInfo("documents", "/", "C.md", 1, new Date(1)),
                new FileInfo("documents", "/", "b.txt", 1, new Date(1)));
        // Folders keep the first three places in every order, and names compare without case, so A
        // comes before b and C.md after b.txt.
        assertEquals(Arrays.asList("..", "A", "b", "a.md", "b.txt", "C.md"), sorted(files, FileInfo::compareToIgnoreCase));
        assertEquals(Arrays.asList("C.md", "b.txt", "a.md"), sorted(files, FileInfo::compareToIgnoreCaseDescending).subList(3, 6));
        // b.txt and C.md share date 1, so the name puts b.txt first, and a.md with date 3 comes
        // last; subList(3, 6) looks only at the three files.
        assertEquals(Arrays.asList("b.txt", "C.md", "a.md"), sorted(files, FileInfo::compareToLastModified).subList(3, 6));
        // Descending puts a.md first, but the tie between b.txt and C.md is still broken by
        // ascending name.
        assertEquals(Arrays.asList("a.md", "b.txt", "C.md"), sorted(files, FileInfo::compareToLastModifiedDescending).subList(3, 6));
        assertEquals(Arrays.asList("b.txt", "C.md", "a.md"), sorted(files, FileInfo::compareToSize).subList(3, 6));
        assertEquals(Arrays.asList("a.md", "b.txt", "C.md"), sorted(files, FileInfo::compareToSizeDescending).subList(3, 6));
    }

    @Test
    public void namesLoseUnsafeCharactersEmojiAndLockPrefixesAndAreCropped() {
        // Each of the characters / \ < > : " | ? * and the dot is dropped, leaving only the
        // letters.
        assertEquals("abcdefghijk", FileManager.sanitizeName("a/b\\c<d>e:f\"g|h?i*j.k"));
        // The emoji, a surrogate pair, is removed while the space before it stays.
        assertEquals("Trip ", FileManager.sanitizeName("Trip \uD83D\uDE00"));
        // A name starting with ~$ comes back empty, not just without its prefix.
        assertEquals("", FileManager.sanitizeName("~$lock"));
        // An 80-character name is cropped to 69 characters.
        assertEquals(69, FileManager.sanitizeName(new String(new char[80]).replace('\0', 'x')).length());
    }

    @Test
    public void trashRestoresToTheOldPlaceAndKeepsClashingCopiesApart() throws Exception {
        FileSystem trash = app.mFileManager.getFs("trash");
        write("Proj/a.md", "a");
        write("Proj/deep/b.md", "b");
        // Deleting a folder moves it whole, with its nested deep/b.md, into the trash as a single
        // entry.
        assertTrue(app.mFileManager.delete(new FileInfo("documents", "/Proj")));
        write("x.md", "first");
        assertTrue(app.mFileManager.delete(new FileInfo("documents", "/", "x.md")));
        write("x.md", "second");
        // Two deletions of x.md with different contents must both survive in the trash, so with
        // the folder there are three entries.
        assertTrue(app.mFileManager.delete(new FileInfo("documents", "/", "x.md")));
        assertFalse(new File(docs, "Proj").exists() || new File(docs, "x.md").exists());
        List<FileInfo> listed = ((TrashFs) trash).fileList(false);
        assertEquals(3, listed.size());

        // A new x.md now holds the original name, so restoring the trashed copies must not
        // overwrite it.
        write("x.md", "third");
        // The listing is copied because each restore takes its entry out of the trash.
        for (FileInfo f : new ArrayList<>(listed)) {
            assertTrue(trash.restore(f));
        }
        assertEquals("b", read("Proj/deep/b.md"));
        assertEquals("third", read("x.md"));
        // The restored copies get names beginning with "x " instead; sorting their contents makes
        // the check independent of restore order.
        List<String> copies = new ArrayList<>();
        for (String name : docs.list()) {
            if (name.startsWith("x ")) copies.add(read(name));
        }
        copies.sort(null);
        assertEquals(Arrays.asList("first", "second"), copies);
        assertTrue(((TrashFs) trash).fileList(false).isEmpty());

        write("y.md", "y");
        assertTrue(app.mFileManager.delete(new FileInfo("documents", "/", "y.md")));
        FileInfo y = ((TrashFs) trash).fileList(false).get(0);
        assertEquals("y.md", y.getName());
        // Deleting permanently removes the file from the trash folder on disk, not only from the
        // listing.
        assertTrue(trash.deletePermanently(y));
        assertFalse(new File(docs.getParentFile(), "trash/y.md").exists());
        assertTrue(((TrashFs) trash).fileList(false).isEmpty());
    }

    @Test
    public void aFolderWithADotlessFileGoesToTheTrashAndBack() throws Exception {
        // README has no extension, and the folder holding it must still go to the trash and come
        // back.
        write("Proj/README", "r");
        assertTrue(app.mFileManager.delete(new FileInfo("documents", "/Proj")));
        assertTrue(app.mFileManager.getFs("trash").restore(((TrashFs) app.mFileManager.getFs("trash")).fileList(false).get(0)));
        assertEquals("r", read("Proj/README"));
    }

    @Test
    public void aClashingCopyTrashedFromAFolderIsRestoredThere() throws Exception {
        TrashFs trash = (TrashFs) app.mFileManager.getFs("trash");
        write("Proj/sub/x.md", "first");
        // Both copies of x.md come from /Proj/sub, so the clashing one has to go back into that
        // folder.
        assertTrue(app.mFileManager.delete(new FileInfo("documents", "/Proj/sub", "x.md")));
        write("Proj/sub/x.md", "second");
        assertTrue(app.mFileManager.delete(new FileInfo("documents", "/Proj/sub", "x.md")));
        for (FileInfo f : new ArrayList<>(trash.fileList(false))) {
            // The file name is the failure message, so a failing restore names its entry.
            assertTrue(f.getName(), trash.restore(f));
        }
        assertTrue(trash.fileList(false).isEmpty());
        // Two entries in sub show that the second copy was restored into its folder under another
        // name.
        assertEquals(2, new File(docs, "Proj/sub").list().length);
    }

    private static List<String> sorted(List<FileInfo> files, Comparator<FileInfo> order) {
        // Returns only the names, so each order can be compared as a list of strings.
        return files.stream().sorted(order).map(FileInfo::getName).collect(Collectors.toList());
    }

    private void write(String path, String text) throws Exception {
        File f = new File(docs, path);
        // Parent folders are made first so nested paths like Proj/deep/b.md can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(docs, path).toPath()), StandardCharsets.UTF_8);
    }
}
