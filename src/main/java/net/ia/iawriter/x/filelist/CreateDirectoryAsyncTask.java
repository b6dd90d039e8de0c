/*
 * Creates a folder through the file manager off the main thread, then on the main thread shows an
 * error toast on failure or calls the listener on success. A folder that already exists counts as
 * a failure and gets the same toast. The application and the listener are held through weak
 * references, so the result is dropped if the needed one is gone.
 */
package net.ia.iawriter.x.filelist;

import android.os.AsyncTask;
import android.widget.Toast;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filesystem.FileInfo;

public class CreateDirectoryAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String FILE_INFO_CACHE = "FILE_INFO_CACHE";

    private WeakReference<WriterApplication> mApplicationReference;

    private WeakReference<CreateDirectoryDialog.OnDirectoryCreatedListener> mListenerReference;

    private FileInfo mDirectory;

    private Gson gson = new Gson();

    private Type type = new TypeToken<List<FileInfo>>(){}.getType();

    CreateDirectoryAsyncTask(WriterApplication application, CreateDirectoryDialog.OnDirectoryCreatedListener onDirectoryCreatedListener,
                             FileInfo directory) {
        mApplicationReference = new WeakReference<>(application);
        mListenerReference = new WeakReference<>(onDirectoryCreatedListener);
        mDirectory = directory;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        WriterApplication application = mApplicationReference.get();
        if (application == null) return false;

        // Checking first turns an existing folder into a plain failure and does not call
        // createDirectory for it.
        if (application.mFileManager.exists(mDirectory)) {
            // folder already exists
            return false;
        }

        // Whatever createDirectory returns becomes the task's result.
        return application.mFileManager.createDirectory(mDirectory);
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        // Every path in doInBackground returns true or false, so unboxing here never meets null.
        if (!isSuccess) {
            WriterApplication application = mApplicationReference.get();
            if (application == null) return;

            application.toast(R.string.directory_creation_error, Toast.LENGTH_SHORT);
        }
        else {
            CreateDirectoryDialog.OnDirectoryCreatedListener listener = mListenerReference.get();
            // A collected listener simply skips the refresh.
            if (listener == null) return;

            listener.onDirectoryCreated();
        }
    }
}
