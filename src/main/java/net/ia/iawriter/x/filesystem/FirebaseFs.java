/*
 * Supplies a FileSystem whose display names come from the application's string resources. It
 * reports itself as an active, linked and already synced cloud file system, and gives listing,
 * loading and change requests fixed answers. Both listing calls funnel through one private
 * overload that takes a directories-only flag. Size and metadata are read straight from the
 * FileInfo passed in rather than from any store.
 */
package net.ia.iawriter.x.filesystem;

import android.app.Activity;

import java.util.ArrayList;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

public class FirebaseFs implements FileSystem {

    /**
     * Constant returned by getId as this file system's identifier.
     */
    public static final String ID = "firebase";

    private final WriterApplication mApplication;

    /**
     * Package-private, so instances can only be created from within the filesystem package; the
     * application is kept only to resolve string resources for the two name getters.
     */
    FirebaseFs(WriterApplication application) {
        mApplication = application;
    }

    @Override
    public String getName() {
        return mApplication.getString(R.string.firebase_fs_name);
    }

    @Override
    public String getShortName() {
        return mApplication.getString(R.string.firebase_fs_name_short);
    }

    /**
     * Shared body for fileList and directoryList, which differ only in the directoriesOnly flag
     * they pass. It returns a new empty list whatever the path or flag.
     */
    private ArrayList<FileInfo> fileList(FileInfo path, boolean directoriesOnly) {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<FileInfo> fileList(FileInfo path) {
        return fileList(path, false);
    }

    @Override
    public ArrayList<FileInfo> fileSearch(String query) {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<FileInfo> directoryList(FileInfo path) {
        return fileList(path, true);
    }

    @Override
    public String load(FileInfo file) {
        return null;
    }

    @Override
    public boolean exists(FileInfo file) {
        return false;
    }

    @Override
    public boolean save(FileInfo file, String content) {
        return false;
    }

    @Override
    public long size(FileInfo file) {
        // Reads the size recorded on the FileInfo itself instead of asking any backing store, so a
        // null file throws NullPointerException.
        return file.getSize();
    }

    @Override
    public boolean delete(FileInfo file) {
        return false;
    }

    @Override
    public boolean move(FileInfo source, FileInfo target) {
        return false;
    }

    @Override
    public boolean rename(FileInfo source, FileInfo target) {
        return false;
    }

    @Override
    public FileInfo getMetadata(FileInfo parent) {
        // Returns the argument unchanged, so the caller gets back the same FileInfo object with
        // whatever metadata it already held.
        return parent;
    }

    @Override
    public int getGrayIcon() {
        return R.drawable.ic_share_gray;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_share_black_24dp;
    }

    @Override
    public void syncCloud(FileInfo file) {

    }

    /**
     * Answers true unconditionally, as do isActive, isLinked and isCloudFs, so this file system
     * never reports a pending sync or a missing link.
     */
    @Override
    public boolean hasSynced() {
        return true;
    }
    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isLinked() {
        return true;
    }

    @Override
    public void startLink(Activity activity, int requestCode) {

    }

    @Override
    public void linkSuccess() {

    }

    @Override
    public void linkFail() {

    }

    @Override
    public void unlink() {

    }

    @Override
    public void addFileListener(Listener listener, FileInfo file) {

    }

    @Override
    public void removeFileListener() {

    }

    @Override
    public void addPathListener(Listener listener, FileInfo file) {

    }

    @Override
    public void removePathListener() {

    }

    @Override
    public boolean isCloudFs() {
        return true;
    }

    @Override
    public boolean restoreBackupFile(FileInfo source, FileInfo target) {
        return false;
    }

    @Override
    public boolean deletePermanently(FileInfo file) {
        return false;
    }
    @Override
    public void requestSync() {

    }
    @Override
    public boolean restore(FileInfo file) {
        return false;
    }
    @Override
    public boolean createDirectory(FileInfo directory) {
        return false;
    }

    /**
     * Each directory capability check answers false, consistent with createDirectory, which also
     * returns false.
     */
    @Override
    public boolean canRenameDirectory() {
        return false;
    }

    @Override
    public boolean canMoveDirectory() {
        return false;
    }

    @Override
    public boolean canCreateDirectory() {
        return false;
    }

    @Override
    public boolean canDeleteDirectory() {
        return false;
    }
}
