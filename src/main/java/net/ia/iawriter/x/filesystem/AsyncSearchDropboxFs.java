/*
 * Runs the file manager's fileSearch on the first argument on a background thread and returns its
 * list as the task's result.
 */
package net.ia.iawriter.x.filesystem;

import android.os.AsyncTask;

import java.util.ArrayList;

import net.ia.iawriter.x.application.WriterApplication;

public class AsyncSearchDropboxFs extends AsyncTask<String, Void, ArrayList<FileInfo>> {

    private WriterApplication mApplication;

    public AsyncSearchDropboxFs(WriterApplication application){
        mApplication = application;
    }

    @Override
    protected ArrayList<FileInfo> doInBackground(String... textSearch) {
        String query = textSearch[0];
        return mApplication.mFileManager.fileSearch(query);
    }
}
