/*
 * Keeps the registered file systems and the user's browsing position in them: the current file
 * system id, directory, selected file and loaded file. File operations are routed to the file
 * system named inside each FileInfo, while browsing and listing use the current one. At most one
 * path listener and one file listener are attached, always to the current file system. Every
 * change of file system, directory or file detaches them first and reattaches them afterwards.
 * Construction restores the last used location from shared preferences.
 */
package net.ia.iawriter.x.filesystem;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.filelist.FileListActivity;

public class FileManager {

    public static final Object sDataLock = new Object();
    /**
     * This preference key holds a JSON list of FileInfo objects that load consults before asking
     * the file system.
     */
    private static final String FILE_INFO_CACHE = "FILE_INFO_CACHE";

    /**
     * sanitizeName removes every character listed here, the period included.
     */
    private static final String mUnsavoryNameChars = "/\\<>:\"|?*.";
    private static final int MAX_NAME_LENGTH = 70;

    private final WriterApplication mApplication;

    private String                  mCurrentFs;
    private String                  mCurrentDirectory;
    private FileInfo                mCurrentFile       = null;
    private FileInfo                mLoadedFile        = null;

    private ArrayList<FileSystem>   mFsList;

    private FileSystem.Listener     mPathListener      = null;
    private FileSystem.Listener     mFileListener      = null;

    private Gson gson = new Gson();
    /**
     * The type token lets Gson rebuild a typed List<FileInfo> from the cached JSON.
     */
    private Type type = new TypeToken<List<FileInfo>>() {}.getType();

    /**
     * Builds only the file systems whose ids appear in the list, in list order, and ignores
     * unknown ids; that order decides which one getFs falls back to.
     */
    public FileManager(WriterApplication application, List<String> ss) {

        mApplication = application;
        mFsList = new ArrayList<>();
        ss.forEach(s -> {
            switch (s) {
                case "trash":
                    registerFs(new TrashFs(application));
                    break;
                case "dropbox":
                    registerFs(new DropboxFs(application));
                    break;
                case "drive" :
                    registerFs(new DriveFs(application));
                    break;
                case "documents" :
                    registerFs(new DocumentsFs(application));
                    break;
            }
        });

        loadPreferences();
    }

    /**
     * DocumentsFs is registered first, so it is the fallback of getFs; the Dropbox and Drive
     * instances are wrapped in FsCacheWrapper.
     */
    public FileManager(WriterApplication application) {

        mApplication = application;
        mFsList = new ArrayList<>();

        registerFs(new DocumentsFs(application));
        registerFs(new StorageAccessFs(application));
        registerFs(new FsCacheWrapper(application, new DropboxFs(application)));
        registerFs(new FsCacheWrapper(application, new DriveFs(application)));
        registerFs(new FirebaseFs(application));
        registerFs(new TrashFs(application));

        loadPreferences();
    }

    private void registerFs(FileSystem fs) {
        mFsList.add(fs);
    }

    /**
     * An unknown or null id yields the first registered file system rather than null; with none
     * registered, get(0) throws IndexOutOfBoundsException.
     */
    public FileSystem getFs(String id) {
        for (FileSystem fs : mFsList) {
            if (fs.getId().equals(id)) {
                return fs;
            }
        }
        return mFsList.get(0);
    }

    /**
     * Forwards only when the file belongs to the file system that is current in the application's
     * file manager; files from any other file system are left alone.
     */
    public void syncCloud(FileInfo fileInfo){
        for (FileSystem fs : mFsList) {
            if (fs.getId().equals(mApplication.mFileManager.getCurrentFsID())
                    && fs.getId().equals(fileInfo.getFileSystem()))
                fs.syncCloud(fileInfo);
        }
    }

    public FileSystem getCurrentFs() {
        return getFs(mCurrentFs);
    }

    /**
     * Listeners are removed while mCurrentFs still names the old file system, because unlinking
     * resolves it by id. If the target is not active, the switch is skipped and the path listener
     * is relinked to the old location.
     */
    public void setFs(String fsId) {
        if (!mCurrentFs.equals(fsId)) {
            unlinkPathListener();
            unlinkFileListener();
            if (getFs(fsId).isActive()) {
                mCurrentFs = fsId;
                mCurrentDirectory = "/";
                mCurrentFile = null;
            }
            linkPathListener();
        }
    }

    /**
     * Like setFs, but switches even when the target reports itself inactive.
     */
    public void forceSetFs(String fsId) {
        if (!mCurrentFs.equals(fsId)) {
            unlinkPathListener();
            unlinkFileListener();
            mCurrentFs = fsId;
            mCurrentDirectory = "/";
            mCurrentFile = null;
            linkPathListener();
        }
    }

    public String getFsName(String fsId) {
        for (FileSystem fs : mFsList) {
            if (fs.getId().equals(fsId)) {
                return fs.getName();
            }
        }
        return "";
    }

    public void requestSync() {
        (getCurrentFs()).requestSync();
    }

    public void setFile(FileInfo file) {
        unlinkFileListener();
        mCurrentFile = file;
        linkFileListener();
    }

    /**
     * Replaces the selected and loaded file only when the UUIDs match, so a file renamed while
     * saving stays selected under its new name.
     */
    void updateFile(FileInfo file) {
        unlinkFileListener();
        if (mCurrentFile != null &&
            mCurrentFile.getUUID().equals(file.getUUID()))
            mCurrentFile = file;

        if (mLoadedFile != null &&
            mLoadedFile.getUUID().equals(file.getUUID()))
            mLoadedFile = file;

        linkFileListener();
    }

    /**
     * Falls through four levels: restore the file, then the directory, then only the file system,
     * and finally documents at "/". For example, if the saved file was deleted but its folder
     * still exists on an active file system, the folder is reopened with no file selected. Only
     * the full-file branch links a file listener.
     */
    private void loadPreferences() {

        unlinkFileListener();

        String lastFs  = mApplication.mSharedPref.getString("setting.lastFileSystem", null);
        String lastDir = mApplication.mSharedPref.getString("setting.lastFileDirectory", null);
        String lastFn  = mApplication.mSharedPref.getString("setting.lastFileName", null);
        if (lastFs!=null && lastDir!=null && lastFn!=null) {
            FileSystem fs = getFs(lastFs);
            FileInfo lastFile = new FileInfo(lastFs, lastDir, lastFn);
            FileInfo lastPath = new FileInfo(lastFs, lastDir);

            // Drive files are restored without checking that they exist
            if (fs instanceof DriveFs || (fs.isActive() && fs.exists(lastFile))) {

                mApplication.mFileListMode = FileListActivity.MODE_LIST_FILES;

                // Restore filesystem, directory and file
                mCurrentFs = lastFs;
                mCurrentDirectory = lastDir;
                mCurrentFile = lastFile;
                linkFileListener();
            }
            else if (fs.isActive() && fs.exists(lastPath)) {

                mApplication.mFileListMode = FileListActivity.MODE_LIST_FILES;

                // Restore filesystem and directory
                mCurrentFs = lastFs;
                mCurrentDirectory = lastDir;
                mCurrentFile = null;
            } else if (fs.isActive()) {

                mApplication.mFileListMode = FileListActivity.MODE_LIST_FILES;

                // Restore filesystem
                mCurrentFs = lastFs;
                mCurrentDirectory = "/";
                mCurrentFile = null;
            } else {
                // Restore default file system
                mCurrentFs = "documents";
                mCurrentDirectory = "/";
                mCurrentFile = null;
            }
        } else {
            // Restore default file system
            mCurrentFs = "documents";
            mCurrentDirectory = "/";
            mCurrentFile = null;
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Listeners
    // -----------------------------------------------------------------------------------------------------------------

    public void registerPathListener(FileSystem.Listener pathListener) {
        mPathListener = pathListener;
        linkPathListener();
    }

    private void linkPathListener() {
        // The listener is attached to the current file system, with the current directory as the
        // watched path.
        if (mPathListener!=null) getCurrentFs().addPathListener(mPathListener,
                new FileInfo(mCurrentFs, mCurrentDirectory));
    }

    public void removePathListener() {
        unlinkPathListener();
        mPathListener = null;
    }

    private void unlinkPathListener() {
        if (mPathListener!=null) getCurrentFs().removePathListener();
    }

    // -----------------------------------------------------------------------------------------------------------------

    public void registerFileListener(FileSystem.Listener fileListener) {
        mFileListener = fileListener;
        linkFileListener();
    }

    private void linkFileListener() {
        // No file listener is attached while no file is selected.
        if (mFileListener !=null && mCurrentFile!= null) getCurrentFs().addFileListener(mFileListener, mCurrentFile);
    }

    public void removeFileListener() {
        unlinkFileListener();
        mFileListener = null;
    }

    private void unlinkFileListener() {
        if (mFileListener!=null) getCurrentFs().removeFileListener();
    }

    public boolean hasSynced() {
        return getCurrentFs().hasSynced();
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Sanitize Name
    // -----------------------------------------------------------------------------------------------------------------

    public static String sanitizeName(String aName) {

        // Filters characters one at a time, blanks reserved names and prefixes, then crops the
        // result. For example, "my:file?" becomes "myfile", and a rejected name comes back as an
        // empty string.
        String name = "";

        // Remove characters we're not happy with
        for (int i=0; i<aName.length(); ++i) {
            char c = aName.charAt(i);

            // Surrogate characters (emoji and other astral symbols) are dropped as well
            if (mUnsavoryNameChars.indexOf(c)==-1 && !Character.isHighSurrogate(c) && !Character.isLowSurrogate(c)) {
                name = name + c;
            }
        }

        // Banned file names
        if (name.equalsIgnoreCase("desktop.ini")) name = "";
        if (name.equalsIgnoreCase("thumbs.db")) name = "";
        if (name.equalsIgnoreCase(".ds_store")) name = "";
        if (name.equalsIgnoreCase(".dropbox")) name = "";
        if (name.equalsIgnoreCase(".dropbox.attr")) name = "";

        // Termination with periods
        while (name.endsWith(".")) {
            name = name.substring(0, name.length()-1);
        }

        // Banned file prefixes
        if (name.startsWith("~$")) name = "";
        if (name.startsWith(".~")) name = "";
        if (name.startsWith(".tmp")) name = "";

        // Crop to max length
        if (name.length() > MAX_NAME_LENGTH) {
            // A name over 70 characters is cut to its first 69.
            name = name.substring(0, MAX_NAME_LENGTH-1);
        }

        return name;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Browsing
    // -----------------------------------------------------------------------------------------------------------------

    public void setCurrentDirectory (String path) {
        unlinkPathListener();
        mCurrentDirectory = path;
        linkPathListener();
    }

    public void navigateUp() {
        // Drops the last path segment, so "/notes/drafts" becomes "/notes". For "/notes" the
        // result is an empty string, which the next line turns into "/".
        String newDirectory = mCurrentDirectory.substring(0, mCurrentDirectory.lastIndexOf("/"));
        if (newDirectory.length() > 0) setCurrentDirectory(newDirectory);
        else setCurrentDirectory("/");
    }

    public ArrayList<FileInfo> fileList() {
        return getCurrentFs().fileList(new FileInfo(mCurrentFs, mCurrentDirectory));
    }

    public ArrayList<FileInfo> fileSearch(String query) {
        return getCurrentFs().fileSearch(query);
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // File Access
    // -----------------------------------------------------------------------------------------------------------------

    public boolean exists(FileInfo file) {
        return getFs(file.getFileSystem()).exists(file);
    }

    public boolean delete(FileInfo file) {
        return getFs(file.getFileSystem()).delete(file);
    }

    public boolean deletePermanently(FileInfo file) {
        return getFs(file.getFileSystem()).deletePermanently(file);
    }

    public boolean restore(FileInfo file) {
        return getFs(file.getFileSystem()).restore(file);
    }

    public boolean rename(FileInfo file, FileInfo newFile) {
        return getFs(file.getFileSystem()).rename(file, newFile);
    }


    /**
     * A cached entry with the same non-null UUID wins over the file system, and files without a
     * UUID never match the cache. When the preference holds no list, the file system is read
     * directly.
     */
    public String load(FileInfo file) {
        String jsonList = mApplication.mSharedPref.getString(FILE_INFO_CACHE,"");
        List<FileInfo> list = gson.fromJson(jsonList,type);
        FileInfo cachedFile = null;
        if (list != null){
            cachedFile = list.stream().filter(fl -> file.getUUID()!=null && file.getUUID().equals(fl.getUUID())).findFirst().orElse(null);
        }

        if (cachedFile != null) {
            return cachedFile.getContent();
        }
        return getFs(file.getFileSystem()).load(file);
    }

    public boolean save(FileInfo file, String text) {
        return getFs(file.getFileSystem()).save(file, text);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------------------------------------------------

    public boolean createDirectory(FileInfo file) {
        return getFs(file.getFileSystem()).createDirectory(file);
    }

    public FileInfo getDirectory(String suffix) {
        // Adds a slash only when the directory lacks one, so "/" with "notes" gives "/notes" and
        // "/a" with "notes" gives "/a/notes". The new entry carries the current file system's
        // rename, delete and move capabilities.
        if (mCurrentDirectory.endsWith("/")) {
            return new FileInfo(getCurrentFsID(), mCurrentDirectory + suffix,
                    getCurrentFs().canRenameDirectory(),
                    getCurrentFs().canDeleteDirectory(),
                    getCurrentFs().canMoveDirectory());
        }
        else {
            return new FileInfo(getCurrentFsID(), mCurrentDirectory+"/"+suffix,
                    getCurrentFs().canRenameDirectory(),
                    getCurrentFs().canDeleteDirectory(),
                    getCurrentFs().canMoveDirectory());
        }
    }

    /**
     * Both overloads stamp the current file system id, even when an explicit directory is passed
     * in.
     */
    public FileInfo getFile(String sanName) {
        return new FileInfo(getCurrentFsID(), mCurrentDirectory, sanName);
    }

    public FileInfo getFile(String dir, String sanName) {
        return new FileInfo(getCurrentFsID(), dir, sanName);
    }
    
    // -----------------------------------------------------------------------------------------------------------------
    // Getters / Setters
    // -----------------------------------------------------------------------------------------------------------------

    public String getCurrentDirectory() { return mCurrentDirectory; }
    public String getCurrentFsID()      { return mCurrentFs; }

    public FileInfo getFile()  { return mCurrentFile; }
    public ArrayList<FileSystem> getFsList() { return mFsList; }
    public FileInfo getLoadedFile() { return mLoadedFile; }

    /**
     * Unlike setFile, this relinks no listener.
     */
    public void setLoadedFile(FileInfo file) { mLoadedFile = file; }

    // -----------------------------------------------------------------------------------------------------------------

}
