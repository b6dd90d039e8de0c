/*
 * Exposes a folder named after the app, inside the device's public Documents directory, as a file
 * system. Once that folder is confirmed, it reuses the parent's file operations. checkWorkingPath
 * verifies write permission, mounted storage and the folder, and sets or clears the inherited
 * working path. Nearly every operation calls it first and returns an empty list, zero, null or
 * false when it fails. The constructor and isLinked run that check on an AsyncTask, so the linked
 * state they report can lag behind the real one.
 */
package net.ia.iawriter.x.filesystem;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

public class ExternalStorageFs extends DocumentsFs {

    public static final String ID = "external";

    /**
     * The working path starts null and is filled in only when the background check completes, so
     * isLinked called right after construction reports false.
     */
    ExternalStorageFs(WriterApplication application) {
        super(application);

        mId = ID;
        mWorkingPath = null;

        checkWorkingPathAsync();
    }

    /**
     * Each failure branch resets mWorkingPath to null, so a later revoked permission or unmounted
     * storage also unlinks this file system. Both the Documents directory and the app-named folder
     * inside it are created on demand with mkdir.
     */
    private boolean checkWorkingPath() {

        if (ContextCompat.checkSelfPermission(mApplication, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            mWorkingPath = null;
            return false;
        }

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            if (root != null && (root.exists() || root.mkdir())) {
                File working = new File(root, mApplication.getString(R.string.app_name));
                if (working.exists() || working.mkdir()) {
                    // If canonical resolution throws, the plain path is kept and the method still
                    // reports success.
                    try {
                        mWorkingPath = working.getCanonicalPath();
                    }
                    catch (Exception e) {
                        mWorkingPath = working.getPath();
                    }
                    return true;
                }
            }
        }

        mWorkingPath = null;
        return false;
    }

    private void checkWorkingPathAsync() {
        // The task's result is ignored; its only effect is the field update made inside
        // checkWorkingPath.
        final AsyncTask<Void, Void, Void> bgTask = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                checkWorkingPath();
                return null;
            }
        };

        bgTask.execute();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Interface Implementation: FileSystem
    // -----------------------------------------------------------------------------------------------------------------

    public String getId() {
        return mId;
    }

    public String getName() {
        return mApplication.getString(R.string.external_fs_name);
    }

    public String getShortName() {
        return mApplication.getString(R.string.external_fs_name_short);
    }

    /**
     * Runs synchronously on the caller's thread, so the working path is already set or cleared
     * when this returns.
     */
    public void onPermissionGranted() { checkWorkingPath(); }

    /**
     * Starts a refresh but returns the value from before it, so a change in permission or storage
     * shows up only on a later call.
     */
    public boolean isLinked() {
        checkWorkingPathAsync();
        return mWorkingPath != null;
    }

    public boolean isActive() { return isLinked(); }
    public boolean hasSynced() { return isLinked(); }

    public ArrayList<FileInfo> fileList(FileInfo path) {
        if (checkWorkingPath()) {
            return super.fileList(path);
        }
        else {
            return new ArrayList<>();
        }
    }

    public ArrayList<FileInfo> fileSearch(String query) {
        if (checkWorkingPath()) {
            return super.fileSearch(query);
        }
        else {
            return new ArrayList<>();
        }
    }

    public ArrayList<FileInfo> directoryList(FileInfo path) {
        if (checkWorkingPath()) {
            return super.directoryList(path);
        }
        else {
            return new ArrayList<>();
        }
    }

    public long size(FileInfo file) {
        if (checkWorkingPath()) {
            return super.size(file);
        }
        else {
            return 0;
        }
    }

    public boolean delete(FileInfo file) {
        return checkWorkingPath() && super.delete(file);
    }

    public boolean deletePermanently(FileInfo file) {
        return checkWorkingPath() && super.deletePermanently(file);
    }

    public boolean restore(FileInfo file) {
        return checkWorkingPath() && super.restore(file);
    }

    public boolean restoreBackupFile(FileInfo file, FileInfo beforeFile) {
        return checkWorkingPath() && super.restoreBackupFile(file, beforeFile);
    }

    /**
     * On the main thread every file is reported as existing without any permission or storage
     * check; only calls from other threads reach the real check below.
     */
    public boolean exists(FileInfo file) {

        if (Looper.myLooper()==Looper.getMainLooper())
            return true;

        return checkWorkingPath() && super.exists(file);
    }

    public boolean rename(FileInfo file, FileInfo newFile) {
        return checkWorkingPath() && super.rename(file, newFile);
    }

    public boolean move(FileInfo file, FileInfo newFile) {
        return checkWorkingPath() && super.move(file, newFile);
    }

    public String load(FileInfo file) {
        if (checkWorkingPath()) {
            return super.load(file);
        }
        else {
            return null;
        }
    }

    public boolean save(FileInfo file, String content) {
        return checkWorkingPath() && super.save(file, content);
    }

    public boolean createDirectory(FileInfo file) {
        return checkWorkingPath() && super.createDirectory(file);
    }

    // -----------------------------------------------------------------------------------------------------------------

    public int getIcon() {
        return R.drawable.ic_sd_storage;
    }

}
