/*
 * Presents deleted documents as a read-only trash view built from JSON lists kept in shared
 * preferences. fileList(boolean) stores the lock flag and rebuilds one shared list from the
 * documents entries and, when unlocked, from the Drive and Dropbox entries of whichever is linked;
 * fileSearch rebuilds it the same way and filters by name. Permanent delete and restore go to the
 * Drive, Dropbox or documents file system chosen by each entry's file-system tag. Most other
 * operations return null, false or zero, and the hooks do nothing.
 */
package net.ia.iawriter.x.filesystem;

import android.app.Activity;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

public class TrashFs implements FileSystem {
    protected final WriterApplication mApplication;
    /**
     * Own instances of the other file systems, created in the constructor and used for link checks
     * and for delegating deletes and restores.
     */
    private final DriveFs driveFs;
    private final DropboxFs dropboxFs;
    private final DocumentsFs documentsFs;
    private Gson gson = new Gson();
    /**
     * The TypeToken keeps the List<FileInfo> element type, so Gson builds FileInfo objects rather
     * than generic maps.
     */
    private Type type = new TypeToken<List<FileInfo>>() {
    }.getType();

    public final static String ID = "trash";
    String mId;
    String mWorkingPath;
    /**
     * One list, cleared and refilled on every rebuild and returned directly, so a caller holding
     * it sees later rebuilds change its contents.
     */
    private ArrayList<FileInfo> allTrashFiles = new ArrayList<>();
    /**
     * Set only by fileList(boolean) and reused by fileSearch; it is false until the first such
     * call.
     */
    private boolean isAppLocked;


    public TrashFs(WriterApplication application) {
        this.mApplication = application;
        mId = ID;

        try {
            mWorkingPath = mApplication.getFilesDir().getCanonicalPath();
        } catch (Exception e) {
            mWorkingPath = mApplication.getFilesDir().getPath();
        }
        int last_sep = mWorkingPath.lastIndexOf("/");
        // Replaces the last segment of the files directory with "trash", so ".../files" becomes
        // ".../trash".
        mWorkingPath = mWorkingPath.substring(0, last_sep + 1) + ID;

        driveFs = new DriveFs(mApplication);
        dropboxFs = new DropboxFs(mApplication);
        documentsFs = new DocumentsFs(mApplication);
    }



    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        // This is just a mock. It is NOT a real fs. There is no actual trash folder!
        return mApplication.getString(R.string.trash_fs_name);
    }

    @Override
    public String getShortName() {
        return mApplication.getString(R.string.trash_fs_name);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_trash_android;
    }

    @Override
    public int getGrayIcon() {
        return getIcon();
    }

    @Override
    public boolean isCloudFs() {
        return false;
    }

    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isLinked() {
        return true;
    }

    private ArrayList<FileInfo> fileList(FileInfo directory, boolean directoriesOnly) {
        allTrashFiles.clear();

        String trashPathJSON = mApplication.mSharedPref.getString(DocumentsFs.DOCUMENT_DELETED_FILE, "");
        // When parsing yields null, the documents list adds nothing and the cloud lists are still
        // read.
        List<FileInfo> trashFileArray = gson.fromJson(trashPathJSON, type);
        if (trashFileArray != null) {
            allTrashFiles.addAll(trashFileArray);
        }

        // Cloud trash entries are hidden while the app is locked
        if (!isAppLocked) {
            // Drive entries are added only while Drive reports itself linked; Dropbox below
            // follows the same rule.
            if (driveFs.isLinked()) {
                String driveTrashPathJSON = mApplication.mSharedPref.getString(DriveFs.DRIVE_DELETED_FILE, "");
                List<FileInfo> driveTrashFileArray = gson.fromJson(driveTrashPathJSON, type);
                if (driveTrashFileArray != null) {
                    allTrashFiles.addAll(driveTrashFileArray);
                }
            }
            if (dropboxFs.isLinked()) {
                String dropboxTrashPathJSON = mApplication.mSharedPref.getString(DropboxFs.DROPBOX_DELETED_FILE, "");
                List<FileInfo> dropboxTrashFileArray = gson.fromJson(dropboxTrashPathJSON, type);
                if (dropboxTrashFileArray != null) {
                    allTrashFiles.addAll(dropboxTrashFileArray);
                }
            }

        }

        return allTrashFiles;
    }

    public ArrayList<FileInfo> fileList(boolean isLocked) {
        isAppLocked = isLocked;
        // The directory argument is ignored by the private fileList; only the lock flag matters.
        return fileList(new FileInfo(ID, "/"), false);
    }

    @Override
    public ArrayList<FileInfo> fileList(FileInfo directory) {
        // Returns null rather than an empty list; trash contents come only from fileList(boolean).
        return null;
    }

    /**
     * Rebuilds the list with the lock flag of the last fileList(boolean) call, so entries restored
     * or deleted since then are gone. A blank filter returns that list instance, which later
     * rebuilds change. Otherwise the match is a case-insensitive substring of the trimmed filter,
     * so " Note " matches "MyNotes.md".
     */
    @Override
    public ArrayList<FileInfo> fileSearch(String filter) {
        fileList(isAppLocked);
        if (filter.trim().isEmpty()) {
            return allTrashFiles;
        }

        return allTrashFiles.stream()
                .filter(fileInfo -> fileInfo.getName().toLowerCase().contains(filter.trim().toLowerCase()))
                .collect(Collectors.toCollection(ArrayList::new));
    }


    @Override
    public ArrayList<FileInfo> directoryList(FileInfo directory) {
        return null;
    }

    @Override
    public boolean exists(FileInfo file) {
        return false;
    }

    @Override
    public FileInfo getMetadata(FileInfo fileInfo) {
        return null;
    }

    public long size(FileInfo file) {
        return 0;
    }


    @Override
    public String load(FileInfo file) {

        return null;
    }


    public boolean save(FileInfo file, String content) {
        return false;
    }

    public boolean canRenameDirectory() {
        return false;
    }

    public boolean canDeleteDirectory() {
        return false;
    }

    public boolean canCreateDirectory() {
        return false;
    }

    public boolean canMoveDirectory() {
        return false;
    }

    public void addFileListener(Listener listener, FileInfo file) {
    }

    public void removeFileListener() {
    }

    public void addPathListener(Listener listener, FileInfo path) {
    }

    public void removePathListener() {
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
    public void syncCloud(FileInfo file_info) {

    }

    public void syncDrive(FileInfo file_info) {

    }

    @Override
    public void requestSync() {

    }

    @Override
    public boolean hasSynced() {
        return true;
    }

    @Override
    public boolean move(FileInfo oldFileInfo, FileInfo newFileInfo) {
        return false;
    }

    public boolean rename(FileInfo file, FileInfo newName) {
        return false;
    }

    @Override
    public boolean createDirectory(FileInfo fileInfo) {
        return false;
    }


    @Override
    public boolean delete(FileInfo fileInfo) {
        return false;
    }


    @Override
    public boolean deletePermanently(FileInfo file) {
        // Delegate to the filesystem the file was deleted from
        if (file.getFileSystem().equals("drive")) {
            file.setFileSystem("drive");
            return driveFs.deletePermanently(file);
        } else if (file.getFileSystem().equals("dropbox")) {
            file.setFileSystem("dropbox");
            return dropboxFs.deletePermanently(file);
        }

        // Before delegating, the tag on the FileInfo is overwritten with "documents", whatever it
        // was.
        file.setFileSystem("documents");
        return documentsFs.deletePermanently(file);

    }

    @Override
    public boolean restore(FileInfo file) {
        // Delegate to the filesystem the file was deleted from
        if (file.getFileSystem().equals("drive")) {
            // Unlike deletePermanently, restore passes the entry on with its tag unchanged.
            return driveFs.restore(file);
        } else if (file.getFileSystem().equals("dropbox")) {
            return dropboxFs.restore(file);
        }

        return documentsFs.restore(file);

    }

    @Override
    public boolean restoreBackupFile(FileInfo backupFile, FileInfo destFileInfo) {
        return false;
    }
}
