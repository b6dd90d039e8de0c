/*
 * Tells the external file system, off the main thread, that storage permission has been granted,
 * then has the activity enter that file system on the main thread. Both steps reach the activity
 * only through a weak reference and stop quietly if it has already been collected.
 */
package net.ia.iawriter.x.filelist;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.ExternalStorageFs;

public class ConnectExternalStorageAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * A weak reference keeps a long-running task from holding a destroyed activity in memory.
     */
    private WeakReference<FileListActivity> mActivityReference;

    ConnectExternalStorageAsyncTask(FileListActivity activity) {
        mActivityReference = new WeakReference<>(activity);
    }

    @Override
    protected Void doInBackground(Void... params) {
        FileListActivity activity = mActivityReference.get();
        if (activity == null) return null;

        WriterApplication application = (WriterApplication) activity.getApplication();
        ((ExternalStorageFs) application.mFileManager.getFs("external")).onPermissionGranted();
        // There is no result; onPostExecute runs only after onPermissionGranted has returned.
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        FileListActivity activity = mActivityReference.get();
        if (activity == null) return;

        // This runs on the main thread, after the file system has been told about the permission,
        // so it can be entered.
        activity.onEnterFileSystem("external");
    }
}
