/*
 * Exercises the Dropbox file system's offline behaviour. With no active network, the first test's
 * create, rename, move, delete and save calls return true and go into the Cache's delayed list
 * instead of reaching Dropbox. DelayedFsOperationService replays that list once the network is
 * back. Network state is switched through the Robolectric shadow of ConnectivityManager, and
 * DropboxJobsTest.idle runs after each call so posted work has finished before the list is read.
 * The last test covers when a cached listing is refreshed and what Cache.deprecate removes after a
 * week.
 */
package net.ia.iawriter.x.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dropbox.core.android.AuthActivity;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.application.WriterApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.DropboxStandIn;

/** The rules of the Dropbox cache and the offline queue: what is queued, how it is replayed, when the cache is stale. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueRulesTest {

    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Taken at construction, before any test clears the active network, so online state can be
     * restored later by setting this same object back.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    @After
    public void endProcess() {
        // AuthActivity.result is static, so clearing it keeps a Dropbox link made in one test out
        // of the next.
        AuthActivity.result = null;
    }

    @Test
    public void offlineWritesAreQueuedInOrderARepeatGoesLastAndOnlineOnlyFailedSavesAre() {
        AppLauncher.launch();
        FileSystem fs = app.mFileManager.getFs("dropbox");
        FileInfo later = new FileInfo("dropbox", "/Later");
        FileInfo a = new FileInfo("dropbox", "", "a.md");
        FileInfo b = new FileInfo("dropbox", "", "b.md");
        FileInfo moved = new FileInfo("dropbox", "/Later", "b.md");
        // No active network from here, so each call below is queued rather than sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(fs.createDirectory(later));
        DropboxJobsTest.idle();
        assertTrue(fs.rename(a, b));
        DropboxJobsTest.idle();
        assertTrue(fs.move(b, moved));
        DropboxJobsTest.idle();
        assertTrue(fs.delete(moved));
        DropboxJobsTest.idle();
        assertTrue(fs.save(a, "text"));
        DropboxJobsTest.idle();
        // The repeated createDirectory of /Later adds no sixth entry: six calls leave five, with
        // the repeat placed at the end of the list.
        assertTrue(fs.createDirectory(later));
        DropboxJobsTest.idle();
        assertEquals(Arrays.asList(3, 4, 2, 1, 5), operations());
        // The second entry's second file is moved, the target of the move.
        assertTrue(Cache.readDelayedList("dropbox").get(1).mF2.equalsIgnoreRevision(moved));
        // The offline save also leaves its text in the backup file, readable before any replay.
        assertEquals("text", Cache.readBackupFile(a));

        // Online the file system is asked; Dropbox is not linked, so it fails, and only the save is queued again.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertFalse(fs.createDirectory(new FileInfo("dropbox", "/Now")));
        assertFalse(fs.rename(b, a));
        fs.save(b, "b");
        DropboxJobsTest.idle();
        // The five earlier entries are untouched by the online calls.
        assertEquals(Arrays.asList(3, 4, 2, 1, 5, 1), operations());
    }

    @Test
    public void theWorkerReplaysInOrderRetriesTheFirstFailureAndDropsItAfterTheLimit() throws Exception {
        // The server holds /a.md, so the third queued rename can succeed at replay while the
        // first, of the absent missing.md, fails every time.
        DropboxStandIn dropbox = DropboxStandIn.start();
        dropbox.put("/a.md", "a");
        // Back in the library, so that the Dropbox list's own sync of cached folders stays out of it.
        DropboxJobsTest.startAndLink(dropbox).get().onBackPressed();
        FileSystem fs = app.mFileManager.getFs("dropbox");
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fs.rename(new FileInfo("dropbox", "", "missing.md"), new FileInfo("dropbox", "", "x.md"));
        DropboxJobsTest.idle();
        fs.createDirectory(new FileInfo("dropbox", "/Later"));
        DropboxJobsTest.idle();
        fs.rename(new FileInfo("dropbox", "", "a.md"), new FileInfo("dropbox", "", "b.md"));
        DropboxJobsTest.idle();
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Each run stops at the first failing entry: its attempt count rises by one, while the
        // entries behind it, such as the createDirectory of /Later, are not tried and keep a count
        // of 0.
        for (int attempt = 1; attempt <= DelayedFsOperation.MAX_ATTEMPTS; attempt++) {
            assertEquals(ListenableWorker.Result.retry(), replay());
            assertEquals(attempt, Cache.readDelayedList("dropbox").get(0).mAttempts);
            assertEquals(0, Cache.readDelayedList("dropbox").get(1).mAttempts);
            assertFalse(dropbox.exists("/Later"));
        }
        // The run after MAX_ATTEMPTS retries drops the failing entry and replays the rest, leaving
        // the list empty and Dropbox with /Later and b.md.
        assertEquals(ListenableWorker.Result.success(), replay());
        assertEquals(Collections.emptyList(), operations());
        assertTrue(dropbox.exists("/Later"));
        assertEquals("a", dropbox.text("/b.md"));
    }

    @Test
    public void aListingIsRefreshedOnceOlderThanFifteenSecondsAndEntriesExpireAfterAWeek() throws Exception {
        DropboxStandIn dropbox = DropboxStandIn.start();
        dropbox.put("/a.md", "a");
        DropboxJobsTest.startAndLink(dropbox).get().onBackPressed();
        FileSystem fs = app.mFileManager.getFs("dropbox");
        FileInfo root = new FileInfo("dropbox", "/");
        dropbox.put("/b.md", "b");
        // A listing fetched less than fifteen seconds ago is served from the cache, so b.md, added
        // on the server since, is not shown and the cache is not refreshed.
        assertEquals(Arrays.asList("a.md"), names(fs.fileList(root)));
        DropboxJobsTest.idle();
        assertEquals(Arrays.asList("a.md"), names(Cache.readDirectory(root, true)));
        // Setting the listing's time 16 seconds back makes it stale: fileList still returns the
        // cached entries at once, and the refresh that follows puts b.md into the cache.
        Cache.touch(root, System.currentTimeMillis() - 16000);
        assertEquals(Arrays.asList("a.md"), names(fs.fileList(root)));
        DropboxJobsTest.idle();
        assertEquals(Arrays.asList("a.md", "b.md"), names(Cache.readDirectory(root, true)));

        FileInfo a = new FileInfo("dropbox", "", "a.md");
        FileInfo driveFile = new FileInfo("drive", "", "d.md");
        // A Dropbox file, a Drive file, a backup and a queued delete; the loop below sets every
        // cache entry's modification time eight days back, past the week.
        Cache.writeFile(a, "a", true);
        Cache.writeFile(driveFile, "d", false);
        Cache.writeBackupFile(a, "backup");
        Cache.addDelayedFsOperation("dropbox", DelayedFsOperation.OPERATION_DELETE, a, null, null);
        for (File entry : app.getCacheDir().listFiles()) {
            entry.setLastModified(System.currentTimeMillis() - 8 * DAY);
        }
        // The root listing is set back only six days, inside the week.
        Cache.touch(root, System.currentTimeMillis() - 6 * DAY);
        // deprecate removes only the Dropbox file's metadata and contents; the six-day listing,
        // the Drive file, the backup and the queued delete all remain.
        Cache.deprecate("dropbox");
        assertNull(Cache.readFileMetadata(a));
        assertNull(Cache.readFile(a));
        assertEquals(Arrays.asList("a.md", "b.md"), names(Cache.readDirectory(root, true)));
        assertEquals("d", Cache.readFile(driveFile));
        assertEquals("backup", Cache.readBackupFile(a));
        assertEquals(Arrays.asList(2), operations());
    }

    private ListenableWorker.Result replay() {
        // The worker picks the file system to replay from the fs input key.
        Data input = new Data.Builder().putString("fs", "dropbox").build();
        // Runnable::run is the background executor, so each task runs at once on the calling
        // thread and doWork can be called directly.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        ListenableWorker.Result result = new DelayedFsOperationService(app, parameters).doWork();
        // Flushes work the replay posted before the caller reads the queue or the server.
        DropboxJobsTest.idle();
        return result;
    }

    private static List<Integer> operations() {
        List<Integer> operations = new ArrayList<>();
        for (DelayedFsOperation operation : Cache.readDelayedList("dropbox")) {
            // Collects the operation codes in queue order, the form the assertions compare.
            operations.add(operation.mOperation);
        }
        return operations;
    }

    private static List<String> names(List<FileInfo> files) {
        List<String> names = new ArrayList<>();
        for (FileInfo file : files) {
            names.add(file.getName());
        }
        return names;
    }
}
