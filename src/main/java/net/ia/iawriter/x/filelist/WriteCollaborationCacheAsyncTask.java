/*
 * Serializes a list of collaboration texts to JSON with Gson and writes it as UTF-8 to a named
 * file in the application's cache directory, on a background thread. Serialization and writing
 * both happen while CollaborationListFragment.LIST_CACHE_LOCK is held, so other code synchronizing
 * on that lock never sees a half-written file.
 */
package net.ia.iawriter.x.filelist;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.firebase.CollaborationHelper;

class WriteCollaborationCacheAsyncTask extends AsyncTask<Void, Void, Void> {

    private final Gson mGson = new Gson();

    private String mFileName;
    private ArrayList<CollaborationHelper.FirebaseText> mTexts;

    WriteCollaborationCacheAsyncTask(String fileName, ArrayList<CollaborationHelper.FirebaseText> texts) {
        super();
        mFileName = fileName;
        mTexts = texts;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        try {

            synchronized (CollaborationListFragment.LIST_CACHE_LOCK) {
                String s = mGson.toJson(mTexts);
                // FileOutputStream truncates any existing file with this name, so each run
                // replaces the whole cache file.
                FileOutputStream fos = new FileOutputStream(new File(WriterApplication.getContext().getCacheDir(), mFileName));
                try {
                    fos.write(s.getBytes("UTF-8"));
                } finally {
                    // The stream is closed even when the write throws.
                    fos.close();
                }
            }

        } catch (Exception e) {}

        return null;
    }
}
