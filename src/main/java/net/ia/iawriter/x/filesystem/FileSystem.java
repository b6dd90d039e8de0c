/*
 * Defines the contract each storage backend meets. It covers identity and icons, link state,
 * listing and search, directory capability flags, file operations that return success flags,
 * account linking and syncing, and change listeners. FileManager holds a list of these and drives
 * them by id.
 */
package net.ia.iawriter.x.filesystem;

import android.app.Activity;

import java.util.ArrayList;

public
interface FileSystem
{
    public String getId();
    public String getName();
    public String getShortName();

    public int    getIcon();
    public int    getGrayIcon();

    public boolean isLinked();
    public boolean isActive();
    public boolean isCloudFs();

    public boolean hasSynced();

    public FileInfo getMetadata(FileInfo file);
    public ArrayList<FileInfo> fileList(FileInfo path);
    public ArrayList<FileInfo> fileSearch(String query);

    public ArrayList<FileInfo> directoryList(FileInfo path);

    /**
     * These flags report which directory actions a backend supports; FileManager copies the
     * rename, delete and move flags into the directory entries it creates.
     */
    public boolean canCreateDirectory();
    public boolean canRenameDirectory();
    public boolean canDeleteDirectory();
    public boolean canMoveDirectory();

    public long    size(FileInfo file);
    public boolean delete(FileInfo file);
    public boolean deletePermanently(FileInfo file);
    public boolean restore(FileInfo file);

    public boolean restoreBackupFile(FileInfo file, FileInfo beforeFile);
    public boolean exists(FileInfo file);
    public boolean rename(FileInfo file, FileInfo newFile);
    public boolean move(FileInfo file, FileInfo newFile);

    public String  load(FileInfo file);
    public boolean save(FileInfo file, String text);
    public boolean createDirectory(FileInfo path);

    public void startLink(Activity activity, int index);

    public void    linkSuccess();
    public void    linkFail();
    public void    unlink();
    public void    requestSync();
    public void    syncCloud(FileInfo file);



    /**
     * The remove methods take no listener, so a backend is driven with one path listener and one
     * file listener at a time, as FileManager does.
     */
    public void addPathListener(Listener listener, FileInfo file);
    public void removePathListener();

    public void addFileListener(Listener listener, FileInfo file);
    public void removeFileListener();

    /**
     * This is a single no-argument callback, so it carries no detail of what changed.
     */
    public interface Listener {
        public void onChange();
    }
}
