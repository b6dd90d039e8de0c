/*
 * Backs up and restores the app's document files through Android's key/value backup. When the
 * agent is created it walks the tree from a FileInfo for the root path "/", collects every regular
 * file as a "/"-prefixed path relative to the files directory, and registers one FileBackupHelper
 * subclass for that list. Backup and restore both run while holding FileManager.sDataLock. On
 * restore, each entity key is resolved under the files directory, refused if it falls outside, and
 * its data is streamed into that file.
 */
package net.ia.iawriter.x.application;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;

import timber.log.Timber;

/**
 * @noinspection WeakerAccess, ResultOfMethodCallIgnored
 */
public class WriterBackupAgent extends BackupAgentHelper {
    /**
     * Prefix under which the helper is registered; BackupAgentHelper uses it to route restored
     * entities back to the helper, so changing it leaves entities from earlier backups without a
     * matching helper.
     */
    private static final String FILES_BACKUP_KEY = "writer_files_";

    /**
     * The file list is fixed here, so a file created after this agent instance was made is not
     * part of its backups.
     */
    @Override
    public void onCreate() {
        ArrayList<String> filesToBackup = new ArrayList<>();
        FileInfo fileInfo = new FileInfo("documents", "/");
        collectFiles(fileInfo, filesToBackup);
        WriterFileBackupHelper fileHelper = new WriterFileBackupHelper(this, filesToBackup.toArray(new String[0]));
        addHelper(FILES_BACKUP_KEY, fileHelper);
    }

    /**
     * Depth-first walk that appends regular files only, never directories, so an empty folder adds
     * nothing. For example, "/" holding a.md and folder notes with b.md yields "/a.md" and
     * "/notes/b.md"; the endsWith("/") checks keep the root from giving "//a.md".
     */
    private void collectFiles(FileInfo fileInfo, ArrayList<String> filesToBackup) {
        File file = getFile(fileInfo);
        File [] list = file.listFiles();
        for (File fileItem : list){
            if(fileItem.isDirectory()){
                FileInfo fileInfoItem = fileInfo.getDirectory().endsWith("/") ?
                        new FileInfo(fileInfo.getFileSystem(), fileInfo.getDirectory() + fileItem.getName()) :
                        new FileInfo(fileInfo.getFileSystem(), fileInfo.getDirectory() + "/" + fileItem.getName());
                collectFiles(fileInfoItem, filesToBackup);
            }else{
                if(fileInfo.getDirectory().endsWith("/"))
                    filesToBackup.add(fileInfo.getDirectory() + fileItem.getName());
                else
                    filesToBackup.add(fileInfo.getDirectory() + "/" + fileItem.getName());
            }
        }
    }

    /**
     * A directory of "/" (length 1), or one not starting with "/", maps to the files directory
     * itself, while "/notes" is appended to it; a non-directory FileInfo then resolves to its name
     * inside that folder.
     */
    private File getFile(FileInfo fileInfo) {
        String dirFile = getFilesDir().getPath();

        if(fileInfo.getDirectory().length() > 1 && fileInfo.getDirectory().indexOf("/") == 0){
            dirFile = dirFile.endsWith("/") ?
                    dirFile + fileInfo.getDirectory() : dirFile + "/" + fileInfo.getDirectory();
        }
        return fileInfo.isDirectory() ?
                new File(dirFile) : new File(dirFile, fileInfo.getName());
    }

    @Override
    public void onBackup(
            ParcelFileDescriptor oldState,
            BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        synchronized (FileManager.sDataLock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(
            BackupDataInput data,
            int appVersionCode,
            ParcelFileDescriptor newState) throws IOException {
        synchronized (FileManager.sDataLock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }

    private class WriterFileBackupHelper extends FileBackupHelper {
        final File mFilesDir;

        /**
         * @param aContext The context to work in
         * @param aPaths Paths relative to the files directory, each starting with a /
         */
        public WriterFileBackupHelper(Context aContext, String... aPaths) {
            super(aContext, aPaths);
            mFilesDir = aContext.getFilesDir();
        }

        @Override
        public void restoreEntity(BackupDataInputStream aData) {
            byte[] buffer = new byte[1024];
            boolean firstPart = true;

            String key = aData.getKey();
            // File(parent, child) joins the key under the files directory even though the key
            // starts with "/", so "/notes/b.md" lands in the notes folder inside it.
            File target = new File(mFilesDir, key);

            try {
                String basePath = mFilesDir.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                // Canonical paths resolve ".." and links; requiring a separator after the base
                // also refuses the files directory itself and any sibling whose path merely shares
                // the base as a prefix.
                if (!targetPath.startsWith(basePath + File.separator)) {
                    Timber.e("restore key outside files directory: %s", key);
                    return;
                }
            } catch (IOException e) {
                Timber.e(e, "exception");
                return;
            }

            // Parent folders are created first so nested keys such as "/notes/b.md" can be opened;
            // the mkdirs result is ignored, so a failure surfaces as an exception from
            // FileOutputStream.
            File targetDir = target.getParentFile();
            targetDir.mkdirs();

            try (FileOutputStream out = new FileOutputStream(target)) {

                // First read...
                int read = aData.read(buffer, 0, 1024);
                while (read != 0) {
                    if (firstPart) {
                        // the first 16 bytes of the restored data are skipped
                        read -= 16;
                        // Example: a first read of 1024 bytes becomes 1008, and bytes 16 to 1023
                        // are written.
                        byte[] buf2 = Arrays.copyOfRange(buffer, 16, read+16);
                        out.write(buf2, 0, read);
                    } else {
                        out.write(buffer, 0, read);
                    }

                    firstPart = false;
                    read = aData.read(buffer, 0, 1024);
                }
            } catch (Exception e) {
                Timber.e(e, "exception");
            }
        }
    }
}
