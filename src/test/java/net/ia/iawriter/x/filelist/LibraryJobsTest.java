/*
 * Robolectric tests of the app's start and of its library screen. Each test launches
 * FileListActivity through AppLauncher and then checks what the launch left behind. One test
 * checks logging, queued WorkManager work and pending scheduler jobs. The others check the rows of
 * the file-system list, their icons, and where tapping the Documents row leads. The shared
 * WriterApplication is read directly for state such as the file-list mode and the current
 * file-system id. signOut runs after every test and clears any Firebase user, so the signed-in
 * part of one test cannot change the row list another test sees.
 */
package net.ia.iawriter.x.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.FileSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * The Robolectric application of the running test, cast to WriterApplication because the
     * assertions read its fields, such as mFileListMode and mFileManager.
     */
    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void startSetsLoggingAndWorkManagerGoing() throws Exception {
        assertTrue(AppLauncher.launch().get() instanceof FileListActivity);
        assertTrue(Timber.treeCount() > 0);
        // The cloud file systems queue their offline replay with WorkManager from the start.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("delayed_dropbox").get().stream()
                .anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED));
        // It hands them to the job scheduler, whose service the manifest declares as the system wants.
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Jobs may be scheduled by work posted after the launch, so the loop idles up to 300 times
        // until at least one job is pending. If none appears, the assertFalse below fails.
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        for (int i = 0; i < 300 && jobs.isEmpty(); i++) {
            AppLauncher.idle();
            jobs = scheduler.getAllPendingJobs();
        }
        assertFalse(jobs.isEmpty());
        for (JobInfo job : jobs) {
            // getServiceInfo throws NameNotFoundException for a job whose service the manifest
            // does not declare, which fails the test through the throws clause. Otherwise the
            // declared permission must be exactly BIND_JOB_SERVICE.
            assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(job.getService(), 0).permission);
        }
    }

    @Test
    public void libraryListsTheFileSystemsWithIconsAndState() {
        ActivityController<FileListActivity> controller = AppLauncher.launch();
        ListView list = controller.get().findViewById(R.id.fs_list);
        // AppLauncher.texts collects the texts of the whole window, so the toolbar's Library title
        // comes first. Each unlinked cloud row adds its name and then its Not connected line, and
        // the order is the order on screen.
        assertEquals(Arrays.asList("Library", "Documents", "Open from…", "Dropbox", "Not connected",
                "Google Drive", "Not connected", "Trash"), AppLauncher.texts(controller.get().getWindow().getDecorView()));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's tag is the adapter's ViewHolder, and its mFs is the FileSystem that row
            // shows.
            FsListAdapter.ViewHolder holder = (FsListAdapter.ViewHolder) list.getChildAt(i).getTag();
            FileSystem fs = holder.mFs;
            ImageView icon = list.getChildAt(i).findViewById(R.id.fs_icon);
            // Nobody is signed in: the collaboration row takes no room.
            if (fs.getId().equals("firebase")) {
                assertEquals(0, list.getChildAt(i).getHeight());
            } else {
                // The drawable must have been created from the resource id the FileSystem reports
                // as its icon. The id string is the assertion message, so a failure names the row.
                assertEquals(fs.getId(), fs.getIcon(), shadowOf(icon.getDrawable()).getCreatedFromResId());
            }
        }

        // Once someone is signed in, the library lists the collaboration row.
        controller.pause().stop().destroy();
        // The first activity is torn down before the user is set, so the next launch builds the
        // list afresh with someone signed in.
        FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("u1"));
        list = AppLauncher.launch().get().findViewById(R.id.fs_list);
        assertTrue(AppLauncher.texts(list).contains(app.getString(R.string.firebase_fs_name)));
    }

    @Test
    public void tappingDocumentsShowsTheDocumentList() throws Exception {
        // A file written straight into the app's files folder, the storage the Documents row
        // lists.
        Files.write(new File(app.getFilesDir(), "Notes.md").toPath(), "# Notes".getBytes());
        FileListActivity activity = AppLauncher.<FileListActivity>launch().get();
        AppLauncher.clickRow(activity.findViewById(R.id.fs_list), "Documents");
        AppLauncher.idle();
        assertEquals(FileListActivity.MODE_LIST_FILES, app.mFileListMode);
        assertEquals("documents", app.mFileManager.getCurrentFsID());
        View documents = activity.findViewById(android.R.id.list);
        // The row shows the name without its .md extension. The message prints every text found,
        // so a failure shows what the list held instead.
        assertTrue(AppLauncher.texts(documents).toString(), AppLauncher.texts(documents).contains("Notes"));
        // Once the document list replaces the library, the Open from… row is no longer on screen.
        assertFalse(AppLauncher.texts(activity.getWindow().getDecorView()).contains("Open from…"));
    }
}
