/*
 * Wraps another FileSystem and serves directory listings and file text from the local Cache where
 * it can, refreshing the cache from the wrapped system in background tasks. Listing a directory
 * returns cached entries at once, then schedules a fetch through the handler that rewrites the
 * cache, notifies the path listener and prefetches small files and parent directories. When
 * online, delete, rename, move and directory creation go to the wrapped system first. Offline they
 * change only the cache, queue a delayed operation and reschedule a WorkManager replay job that
 * waits for a network connection. A handler runnable polls the wrapped system every minute for the
 * single path listener and the single file listener, and most other methods forward to the wrapped
 * instance.
 */
package net.ia.iawriter.x.filesystem;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.utilities.ForgetfulFIFOExecutor;
import net.ia.iawriter.x.utilities.Helpers;

public class FsCacheWrapper implements FileSystem {

    //Persist FileInfos for offline deleting/directory creating pending system
    private static final String FILE_INFO_CACHE= "FILE_INFO_CACHE";

    /**
     * Directory listings with this many entries or more are not prefetched file by file.
     */
    private static final int MAX_LOOKAHEAD_DIRECTORY_SIZE= 300;
    /**
     * A cached listing older than 15 seconds is fetched again in the background, and lookUp uses
     * the same age for parent directories.
     */
    private static final long CACHE_REFRESH_MS= 15 * 1000;
    /**
     * A prefetch task checks or downloads a file only when its cache entry is older than 2
     * minutes.
     */
    private static final long FILE_LOOKAHEAD_MS= 120 * 1000;
    /**
     * When a cached listing older than 5 minutes is refreshed, lookahead runs as well.
     */
    private static final long DIR_LOOKAHEAD_MS= 300 * 1000;
    /**
     * Only files whose reported size is below this limit are prefetched.
     */
    private static final long MAX_LOOKAHEAD_FILE_SIZE= 30 * 1000;
    /**
     * Delay before a background cloud fetch starts, so the caller gets its listing first.
     */
    private static final long CLOUD_OPERATION_DELAY_MS= 100;
    /**
     * Each prefetch task sleeps this long after its work, which spaces out tasks on the FIFO
     * executor.
     */
    private static final long LOOKAHEAD_OPERATION_DELAY_MS= 200;
    /**
     * Interval between polls for the path and file listeners.
     */
    private static final long LISTENER_UPDATE_FREQUENCY_MS= 60 * 1000;
    WriterApplication mApplication;
    FileSystem mFs;
    /**
     * Bound to the looper of the thread that builds the wrapper. All onChange calls are posted
     * here, so they run on that thread.
     */
    Handler mHandler;
    private WorkManager mWorkManager;
    /**
     * The file system id is appended, so each wrapped file system has its own replay job.
     */
    private static final String TASK_TAG_DELAYED= "delayed_";
    private Gson gson = new Gson();
    /**
     * Gson target type for the JSON list stored under FILE_INFO_CACHE.
     */
    private java.lang.reflect.Type type = new TypeToken<List<FileInfo>>() {}.getType();

    /**
     * A single reused runnable, so removeCallbacks can cancel the pending poll.
     */
    private Runnable mUpdateListeners;
    private Listener mPathListener= null;
    Listener mFileListener= null;
    /**
     * Reset to -1 when a path listener is added, so the next poll reports a change unless
     * fileList() has stored a hash for that path in the meantime.
     */
    private int mLastFileListHash= -1;
    private FileInfo mListenerPath;
    /**
     * Package-visible, like mFileListener, mFs and mHandler, because RevisionLoader reads them.
     */
    FileInfo mListenerFile;

    /**
     * Scheduling the replay job at construction retries operations queued in earlier sessions once
     * a network is available.
     */
    public FsCacheWrapper(WriterApplication configuration, FileSystem fs) {
        mApplication = configuration;
        mFs = fs;
        mWorkManager = WorkManager.getInstance(configuration);
        mHandler= new Handler();
        mUpdateListeners= new Runnable() {
            @Override
            public void run() {
                updateListeners();
            }
        };
        scheduleNetworkTask();
    }

    @Override
    public String getId() {
        return mFs.getId();
    }

    @Override
    public void syncCloud(FileInfo file) {
        mFs.syncCloud(file);
    }

    @Override
    public String getShortName() {
        return mFs.getShortName();
    }

    @Override
    public String getName() {
        return mFs.getName();
    }

    @Override
    public int getIcon() {
        return mFs.getIcon();
    }

    @Override
    public void addPathListener(Listener cb, FileInfo path) {
        // Only one path listener is kept; a new one replaces the old, and a null callback or path
        // removes it.
        if (cb == null || path == null) { removePathListener(); return; }
        mPathListener= cb;
        mListenerPath= path;
        mLastFileListHash= -1;
        // Restarting the timer means the first poll runs a full minute after the listener is
        // added.
        mHandler.removeCallbacks(mUpdateListeners);
        mHandler.postDelayed(mUpdateListeners, LISTENER_UPDATE_FREQUENCY_MS);
    }

    @Override
    public void removePathListener() {
        mPathListener= null;
        // Polling stops only when neither listener remains.
        if (mFileListener == null) mHandler.removeCallbacks(mUpdateListeners);
    }

    @Override
    public void addFileListener(Listener cb, FileInfo file) {
        if (cb == null || file == null) { removeFileListener(); return; }
        mFileListener= cb;
        mListenerFile= file;
        // Restarts the shared poll timer, which also delays the next check for a path listener.
        mHandler.removeCallbacks(mUpdateListeners);
        mHandler.postDelayed(mUpdateListeners, LISTENER_UPDATE_FREQUENCY_MS);
    }

    @Override
    public void removeFileListener() {
        mFileListener= null;
        if (mPathListener == null) mHandler.removeCallbacks(mUpdateListeners);
    }

    @Override
    public boolean isCloudFs() {
        return mFs.isCloudFs();
    }

    @Override
    public void requestSync() {
        mFs.requestSync();
    }

    @Override
    public void startLink(Activity activity, int position) {
        mFs.startLink(activity, position);
    }

    @Override
    public void linkSuccess() {
        mFs.linkSuccess();
    }

    @Override
    public void linkFail() {
        mFs.linkFail();
    }

    @Override
    public void unlink() {
        mFs.unlink();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Removes the cached tree rooted at "/" for this file system id, after the wrapped
                // system has been unlinked.
                Cache.delete(new FileInfo(mFs.getId(), "/"));
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isLinked() {
        return mFs.isLinked();
    }

    @Override
    public boolean isActive() {
        return mFs.isActive();
    }

    @Override
    public int getGrayIcon() {
        return mFs.getGrayIcon();
    }

    @Override
    public boolean hasSynced() {
        return mFs.hasSynced();
    }

    /**
     * Cache-first listing. A cached listing is returned at once and refreshed later if it is old.
     * Without one, the wrapped system is queried synchronously on the calling thread, and writing
     * the cache and running lookahead are deferred. For example, a listing cached 20 seconds ago
     * is returned and refetched, and lookahead runs only if that fetch fails.
     */
    private ArrayList<FileInfo> fileList(final FileInfo currentDir, boolean dirsOnly) {
        ArrayList<FileInfo> fileList= Cache.readDirectory(currentDir, true);

        if (fileList != null) {
            //Return cached fileList but refresh in background if old enough
            final long dirAge= Cache.age(currentDir);

            if (dirAge > CACHE_REFRESH_MS) {
                // Carries the cache age measured at listing time, so the background task can
                // decide on lookahead from it.
                class FetchCloudDir implements Runnable {
                    private long mAge;
                    private FetchCloudDir(long age) { mAge = age; }
                    @Override
                    public void run() {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                ArrayList<FileInfo> cloudFiles= mFs.fileList(currentDir);
                                if (cloudFiles != null) {
                                    Cache.writeDirectory(currentDir, cloudFiles);
                                    // Only a listener watching this directory (revision ignored)
                                    // is told. The check is repeated on the handler thread because
                                    // the listener may be removed before the task runs.
                                    if (mPathListener != null && mListenerPath.equalsIgnoreRevision(currentDir)) {
                                        Runnable task= new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mPathListener != null) mPathListener.onChange();
                                            }
                                        };
                                        mHandler.post(task);
                                    }
                                }
                                // Runs when the cached copy was older than 5 minutes or the fetch
                                // failed. With a null list, updateLookahead skips prefetching and
                                // only walks parent directories.
                                if (mAge > DIR_LOOKAHEAD_MS || cloudFiles == null) updateLookahead(currentDir, cloudFiles);
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                mHandler.postDelayed(new FetchCloudDir(dirAge), CLOUD_OPERATION_DELAY_MS);
            }
        } else {
            //Return cloud filelist and write if internet available. Update look-ahead either way.
            fileList= mFs.fileList(currentDir);
            // A copy, as a directory listing below takes the files out of the list it returns.
            final ArrayList<FileInfo> cloudFiles= fileList == null ? null : new ArrayList<>(fileList);
            //Will be here on internet failure too
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // A failed fetch leaves the old cache entry in place, but lookahead
                            // still runs.
                            if (cloudFiles != null) Cache.writeDirectory(currentDir, cloudFiles);
                            updateLookahead(currentDir, cloudFiles);
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, CLOUD_OPERATION_DELAY_MS);
        }

        // Stores the hash of the full listing, taken before dirs-only filtering, so the poll can
        // tell whether the cloud listing has changed.
        if (fileList != null && mPathListener != null && currentDir.equalsIgnoreRevision(mListenerPath)) {
            mLastFileListHash= fileList.hashCode();
        }

        if (dirsOnly && fileList != null) {
            // Filters in place, which is why the cloud branch wrote a copy to the cache.
            Iterator<FileInfo> iter= fileList.iterator();
            while (iter.hasNext()) {
                if (!iter.next().isDirectory()) iter.remove();
            }

            //Add ".." for easy navigation to parent folder
            if (currentDir.getDirectory().length() > 1) {
                // Added only when the directory string is longer than one character. For example,
                // "/notes" gets "..", while "/" does not.
                fileList.add(new FileInfo(getId(), "..", false, false, false));
            }
        }

        return fileList;
    }

    @Override
    public ArrayList<FileInfo> fileSearch(String query) {
        return mFs.fileSearch(query);
    }

    /**
     * Two independent parts. The first prefetches files when the listing is non-null, has fewer
     * than 300 entries and the device is online. The second walks up the parent directories when
     * the current path is not a one-character root and the device is online.
     */
    private void updateLookahead(final FileInfo currentFile, final ArrayList<FileInfo> fileList) {
        if (fileList != null && fileList.size() < MAX_LOOKAHEAD_DIRECTORY_SIZE && Helpers.isDeviceOnline()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    lookAhead(fileList);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (currentFile.getDirectory().length() > 1) {
            if (Helpers.isDeviceOnline()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        lookUp(currentFile);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void lookAhead(ArrayList<FileInfo> fileList) {
        // Each qualifying file gets its own task, posted through the handler and run one by one on
        // the FIFO executor, so downloads never run in parallel.
        for (final FileInfo file : fileList) {
            if (!file.isDirectory() && file.getSize() < MAX_LOOKAHEAD_FILE_SIZE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                if (Cache.age(file) > FILE_LOOKAHEAD_MS) {
                                    final FileInfo cached = Cache.readFileMetadata(file);
                                    // A matching revision means the cached text is current, so the
                                    // download is skipped and the entry is only touched.
                                    if (cached != null && cached.getRevision().equals(file.getRevision())) {
                                        Cache.touch(file);
                                    } else {
                                        String cloudText = mFs.load(file);
                                        if (cloudText != null) Cache.writeFile(file, cloudText, true);
                                    }
                                }
                                try {
                                    //Space out operations on the FIFO executor
                                    Thread.sleep(LOOKAHEAD_OPERATION_DELAY_MS);
                                } catch (Exception e) {
                                    //ignore
                                }
                                return null;
                            }
                        }.executeOnExecutor(ForgetfulFIFOExecutor.FIFO_EXECUTOR);
                    }
                });
            }
        }
    }

    /**
     * Climbs the path recursively on the calling thread, while each refresh is deferred to the
     * FIFO executor. The recursion ends once a parent's directory string is one character or
     * shorter, such as "/".
     */
    private void lookUp(FileInfo file) {
        //Fetch parent directories recursively
        final FileInfo up= new FileInfo(file.getFileSystem(), file.getParentDirectory());

        // Each ancestor is refetched only when its cached listing is older than 15 seconds.
        if (Cache.age(up) > CACHE_REFRESH_MS) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ArrayList<FileInfo> fileList = mFs.fileList(up);
                            // A failed fetch keeps the older cached listing.
                            if (fileList != null) Cache.writeDirectory(up, fileList);
                            try {
                                //Space out operations on the FIFO executor
                                Thread.sleep(LOOKAHEAD_OPERATION_DELAY_MS);
                            } catch (Exception e) {
                                //ignore
                            }
                            return null;
                        }
                    }.executeOnExecutor(ForgetfulFIFOExecutor.FIFO_EXECUTOR);
                }
            });
        }

        if (up.getDirectory().length() > 1) {
            lookUp(up);
        }
    }

    @Override
    public ArrayList<FileInfo> fileList(FileInfo file) {
        return fileList(file, false);
    }

    @Override
    public ArrayList<FileInfo> directoryList(FileInfo file) {
        return fileList(file, true);
    }

    @Override
    public long size(FileInfo file) {
        return mFs.size(file);
    }

    @Override
    public boolean delete(FileInfo file) {
        // When online, the cache entry is removed only after the cloud delete succeeds. Offline,
        // the cache is changed at once, the delete is queued and pending directory records are
        // pruned.
        if (Helpers.isDeviceOnline()) {
            //DELETE ONLINE
            boolean success = mFs.delete(file);
            if (success) {
                Cache.delete(file);
            }
            return success;
        } else {
            //DELETE OFFLINE
            Cache.delete(file);
            addDelayedFsOperation(DelayedFsOperation.OPERATION_DELETE, file, null, null);

            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            String fileInfoListStr = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");
            // With nothing stored, parsing yields null and the stored list is left untouched.
            List<FileInfo> fileInfoList = gson.fromJson(fileInfoListStr, type);

            if (fileInfoList != null) {
                Iterator<FileInfo> iter = fileInfoList.iterator();

                while (iter.hasNext()) {
                    FileInfo fi = iter.next();

                    // A directory removes the pending entries of this file system with the same
                    // directory string. A file removes any entry with the same UUID.
                    if ((fi.getFileSystem().equals(mFs.getId()) && file.isDirectory() && fi.getDirectory().equals(file.getDirectory())) ||
                            (!file.isDirectory() && file.getUUID() != null && file.getUUID().equals(fi.getUUID()))) {
                        iter.remove();
                    }
                }

                editor.putString(FILE_INFO_CACHE, gson.toJson(fileInfoList));
                editor.apply();
            }

            //Return true for offline deleting
            return true;
        }
    }

    @Override
    public boolean deletePermanently(FileInfo file) {
        // Always false; this wrapper offers no permanent delete.
        return false;
    }

    @Override
    public boolean exists(FileInfo file) {
        // On the main thread this answers true without checking anything. On another thread it
        // asks the cloud when online and the cache when offline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //Make sure we aren't blocking main thread on network calls
            return true;
        } else if (Helpers.isDeviceOnline()) {
            return mFs.exists(file);
        } else {
            return Cache.exists(file);
        }
    }

    @Override
    public boolean rename(FileInfo src, FileInfo dest) {
        // Same online and offline split as delete, but offline renames keep no FILE_INFO_CACHE
        // record.
        if (Helpers.isDeviceOnline()) {
            //RENAME ONLINE
            boolean success = mFs.rename(src, dest);
            if (success) Cache.move(src, dest);
            return success;
        } else {
            //RENAME OFFLINE
            Cache.move(src, dest);
            addDelayedFsOperation(DelayedFsOperation.OPERATION_RENAME, src, dest, null);
            //Return true for offline renaming
            return true;
        }
    }

    @Override
    public boolean restore(FileInfo fileInfo) {
        // Goes straight to the wrapped system without updating the cache.
        return getFs().restore(fileInfo);
    }

    @Override
    public boolean restoreBackupFile(FileInfo trashedFi, FileInfo destinationFi) {
        return getFs().restoreBackupFile(trashedFi, destinationFi);
    }

    @Override
    public boolean move(FileInfo src, FileInfo dest) {
        if (Helpers.isDeviceOnline()) {
            //MOVE ONLINE
            boolean success = mFs.move(src, dest);
            if (success) Cache.move(src, dest);
            return success;
        } else {
            //MOVE OFFLINE
            Cache.move(src, dest);
            addDelayedFsOperation(DelayedFsOperation.OPERATION_MOVE, src, dest, null);
            //Return true for offline moving
            return true;
        }
    }

    @Override
    public String load(final FileInfo file) {
        // Keeps the FileInfo just loaded for a watched file, so the poll compares fresh metadata
        // against it.
        if (mFileListener != null && file.equalsIgnoreRevision(mListenerFile)) mListenerFile= file;
        // Read before the cloud call so there is a fallback if that call fails.
        String cachedText= Cache.readFile(file);
        // Always loads from the cloud. If that fails, the cached copy is returned, or null when
        // there is none.
        String cloudText= mFs.load(file);
        if (cloudText != null) {
            final String finalCloud= cloudText;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Cache.writeFile(file, finalCloud, true);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return cloudText != null ? cloudText : cachedText;
    }

    /**
     * Uses the cloud only when nothing is cached. A downloaded text is written back to the cache
     * in the background.
     */
    public String loadNoCloudCheck(final FileInfo file) {
        String cached = Cache.readFile(file);
        if (cached != null) {
            return cached;
        }
        final String cloudText= mFs.load(file);
        if (cloudText != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Cache.writeFile(file, cloudText, true);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return cloudText;
    }

    /**
     * Returns true at once; the save runs in the background. A failed cloud save is queued for
     * replay, and the cache is written either way. The path listener is told when the file's
     * directory is the watched path.
     */
    @Override
    public boolean save(final FileInfo file, final String text) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!mFs.save(file, text)) addDelayedFsOperation(DelayedFsOperation.OPERATION_SAVE, file, null, text);
                Cache.writeFile(file, text, false);
                if (mPathListener != null && mListenerPath.equalsIgnoreRevision(new FileInfo(file.getFileSystem(), file.getDirectory()))) {
                    Runnable task= new Runnable() {
                        @Override
                        public void run() {
                            if (mPathListener != null) mPathListener.onChange();
                        }
                    };
                    mHandler.post(task);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    @Override
    public boolean createDirectory(FileInfo directory) {
        if (Helpers.isDeviceOnline()) {
            //CREATE ONLINE
            boolean success= mFs.createDirectory(directory);
            if (success) Cache.createDirectory(directory);
            return success;
        } else {
            //CREATE OFFLINE
            Cache.createDirectory(directory);
            addDelayedFsOperation(DelayedFsOperation.OPERATION_CREATE_DIRECTORY, directory, null, null);

            //Store directory names till processing them
            if (directory.isDirectory()) {
                SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
                String fileInfoListStr = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");

                List<FileInfo> fileInfoList = gson.fromJson(fileInfoListStr, type);
                if (fileInfoList == null)
                    fileInfoList = new ArrayList<>();
                fileInfoList.add(directory);

                editor.putString(FILE_INFO_CACHE, gson.toJson(fileInfoList));
                editor.apply();
            }

            //Return true for offline creating directory
            return true;
        }
    }

    @Override
    public FileInfo getMetadata(FileInfo file) {
        return mFs.getMetadata(file);
    }

    @Override
    public boolean canCreateDirectory() {
        return mFs.canCreateDirectory();
    }

    @Override
    public boolean canRenameDirectory() {
        return mFs.canRenameDirectory();
    }

    @Override
    public boolean canDeleteDirectory() {
        return mFs.canDeleteDirectory();
    }

    @Override
    public boolean canMoveDirectory() {
        return mFs.canMoveDirectory();
    }

    /**
     * Runs on the handler and reschedules itself every minute, whether or not the device is
     * online. The stored hash is changed only by fileList(), so a changed listing fires onChange
     * on each poll until that directory is listed again.
     */
    private void updateListeners() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (Helpers.isDeviceOnline()) {
                    if (mPathListener != null && mListenerPath != null) {
                        final ArrayList<FileInfo> freshFileList = mFs.fileList(mListenerPath);
                        if (freshFileList != null && freshFileList.hashCode() != mLastFileListHash) {
                            Runnable task= new Runnable() {
                                @Override
                                public void run() {
                                    if (mPathListener != null) mPathListener.onChange();
                                }
                            };
                            mHandler.post(task);
                        }
                    }
                    if (mFileListener != null && mListenerFile != null) {
                        // Passes a copy of the watched FileInfo, so the field is not handed to the
                        // wrapped system.
                        FileInfo freshFile= getMetadata(new FileInfo(mListenerFile));
                        // Any difference from the FileInfo kept by load(), such as a new revision,
                        // triggers onChange.
                        if (freshFile != null && !freshFile.equals(mListenerFile)) {
                            Runnable task= new Runnable() {
                                @Override
                                public void run() {
                                    if (mFileListener != null) mFileListener.onChange();
                                }
                            };
                            mHandler.post(task);
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mHandler.postDelayed(mUpdateListeners, LISTENER_UPDATE_FREQUENCY_MS);
    }

    /**
     * Queues the operation in the background and pushes back the replay job.
     */
    private void addDelayedFsOperation(final int type, final FileInfo src, final FileInfo dest, final String text) {

        // Stores the operation off the calling thread. The replay job is rescheduled right away,
        // and its 60-second delay leaves time for the store to finish.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Cache.addDelayedFsOperation(getId(), type, src, dest, text);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        scheduleNetworkTask();
    }

    private void scheduleNetworkTask() {
        // Cancelling first keeps one replay job per file system, and each call pushes its start
        // back to 60 seconds after the latest call.
        mWorkManager.cancelAllWorkByTag(TASK_TAG_DELAYED + getId());

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Bundle bundle = new Bundle();
        bundle.putString("fs", getId());
        // The worker receives the file system id under the key "fs".
        Data.Builder data = new Data.Builder().putString("fs", bundle.getString("fs"));

        // The job waits for a connected network and never starts before 60 seconds have passed.
        OneTimeWorkRequest sendData = new OneTimeWorkRequest.Builder(DelayedFsOperationService.class)
                .setConstraints(constraints)
                .addTag(TASK_TAG_DELAYED + getId())
                .setInitialDelay(60, TimeUnit.SECONDS)
                .setInputData(data.build())
                .build();
        
        mWorkManager.enqueue(sendData);
    }

    public FileSystem getFs() {
        return mFs;
    }
}
