/*
 * Background task that checks one file for newer cloud text. New text is written to the cache, and
 * a RevisionNotifier is posted to the wrapper's handler. Dropbox and Drive use their
 * loadNewRevision. Other file systems reload only when the cache entry is older than 15 seconds.
 */
package net.ia.iawriter.x.filesystem;

import android.os.AsyncTask;

class RevisionLoader extends AsyncTask<Void, Void, Void> {
    final FsCacheWrapper wrapper;
    final FileInfo file;
    RevisionLoader(final FsCacheWrapper wrapper, final FileInfo file) {
        this.wrapper= wrapper;
        this.file= file;
    }
    @Override
    protected Void doInBackground(Void... params) {
        String newText;
        if (wrapper.mFs instanceof DropboxFs) {
            newText = ((DropboxFs)wrapper.mFs).loadNewRevision(file);
        } else if (wrapper.mFs instanceof DriveFs) {
            newText = ((DriveFs)wrapper.mFs).loadNewRevision(file);
        } else if (Cache.age(file) > 15000L) {
            newText = wrapper.mFs.load(file);
        } else {
            newText= null;
        }
        if (newText != null) {
            Cache.writeFile(file, newText, true);
            //Notify listeners again if file has been updated in cloud
            if (wrapper.mFileListener != null && wrapper.mListenerFile.equalsIgnoreRevision(file)) {
                wrapper.mHandler.post(new RevisionNotifier(RevisionLoader.this));
            }
        }
        return null;
    }
}
