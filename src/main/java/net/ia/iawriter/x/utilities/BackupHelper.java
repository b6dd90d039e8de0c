/*
 * Keeps timestamped backup copies of documents in a Room database and thins them out by age.
 * saveBackupFile finds or creates the parent row for a file, keyed by file system, directory and
 * name, adds a copy with the current time, then prunes it against the removeRules table in the
 * same transaction. The read methods look up that parent row and return its backups. The delete
 * and rename helpers update the parent row by its uid, and restore runs on a worker thread and
 * reports through a toast on the main thread.
 */
package net.ia.iawriter.x.utilities;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.room.Room;

import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.database.AppDatabase;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileInfoBackup;
import net.ia.iawriter.x.filesystem.FileManager;

public class BackupHelper {

    /**
     * Built when the class loads, so WriterApplication.getContext() must already return a context
     * before BackupHelper is first used.
     */
    private static final AppDatabase db = Room.databaseBuilder(WriterApplication.getContext(), AppDatabase.class, "backup-file-database").build();

    /**
     * Order matters: pruning applies the first rule whose window contains a backup's age, so the
     * windows must grow from top to bottom.
     */
    private static final List<RemoveRule> removeRules = Arrays.asList(
            new RemoveRule(RemoveRule.TEN_MINUTES, RemoveRule.TWO_MINUTES),
            new RemoveRule(RemoveRule.ONE_HOURS, RemoveRule.FIFTEEN_MINUTES),
            new RemoveRule(RemoveRule.ONE_DAY, RemoveRule.TWO_HOURS),
            new RemoveRule(RemoveRule.ONE_WEEK, RemoveRule.TWELVE_HOURS)
    );

    public static void saveBackupFile(FileInfo fileInfo) {

        // The copy is stamped with the current time before the transaction starts, so that time is
        // when the save was requested.
        FileInfo backupCopy = new FileInfo(fileInfo);
        backupCopy.setLastModified(Calendar.getInstance().getTime());
        backupCopy.setContent(fileInfo.getContent());

        db.runInTransaction(() -> {
            FileInfo parentFileInfo = getFileInfoInDB(fileInfo);
            if (parentFileInfo == null) {
                // After inserting, the row is queried again to get its database-assigned uid,
                // which becomes the backup's parent id.
                db.fileInfoDao().insert(fileInfo);
                parentFileInfo = getFileInfoInDB(fileInfo);
            }

            backupCopy.setUid(parentFileInfo.getUid());

            db.fileInfoBackupDao().insert(backupCopy.convertToFileInfoBackup());

            backupsToRemoveFromSortedBackups(fileInfo);

        });

    }

    /**
     * Index 0 is taken as the newest backup, so the list must be ordered newest first. Each older
     * backup is kept only if it is more than its rule's spacing older than the last kept one;
     * otherwise its id is deleted. Example with the 10 minute / 2 minute rule and backups at 0,
     * -1, -3 and -4 minutes: -1 is deleted, -3 is kept and becomes the reference point, and -4 is
     * deleted. A backup 20 minutes old falls under the next rule and is kept if it is more than 15
     * minutes older than -3. Backups older than a week match no rule and are left alone.
     */
    public static void backupsToRemoveFromSortedBackups(FileInfo fileInfo) {
        List<FileInfoBackup> backups = readAllFileInfoBackup(fileInfo);

        // With zero or one backup there is nothing to compare, so nothing is deleted.
        if (backups.size() > 1) {
            List<Long> ids = new ArrayList<>();
            long previousTimeMillis = backups.get(0).getBackupDate();
            long latestBackupTimeMillis = backups.get(0).getBackupDate();

            for (int i = 1; i < backups.size(); ++i) {

                for (RemoveRule rule : removeRules) {

                    if (latestBackupTimeMillis - backups.get(i).getBackupDate() <= rule.getLatestTimePeriod()) {
                        if (previousTimeMillis - backups.get(i).getBackupDate() > rule.getPreviousTimePeriod()) {
                            previousTimeMillis = backups.get(i).getBackupDate();
                        } else ids.add(backups.get(i).id);

                        break;
                    }
                }

            }
            db.fileInfoBackupDao().deleteAll(Longs.toArray(ids));
        }
    }

    public static List<FileInfo> readAllFileInfo(FileInfo fileInfo) {
        // Each stored backup is turned into a FileInfo through cloneAndTransferData on the given
        // file.
        return readAllFileInfoBackup(fileInfo).stream().map(fileInfo::cloneAndTransferData).collect(Collectors.toList());
    }

    public static List<FileInfoBackup> readAllFileInfoBackup(FileInfo fileInfo) {
        // A null file, or one without a file system or path, gets an empty list instead of a
        // database query.
        if (fileInfo != null && fileInfo.getFileSystem() != null && fileInfo.getPath() != null) {

            FileInfo fileInfoDB = getFileInfoInDB(fileInfo);
            if (fileInfoDB == null) return new ArrayList<>();

            return db.fileInfoWithBackupsDao().getBackupFilesWithFileInfo(fileInfoDB.getUid());
        }

        return new ArrayList<>();
    }

    public static void restoreBackupFile(FileInfo fileInfoBackup, FileInfo fileInfo, WriterApplication mApplication, FileManager fileManager) {
        // A new single-thread executor is made for each call; shutdown() after execute() still
        // lets the queued restore finish before the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean result = fileManager.getCurrentFs().restoreBackupFile(fileInfoBackup, fileInfo);

                // The result goes back to the main looper because the toast must be shown on the
                // UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) mApplication.toast(mApplication.getString(R.string.restored_text), Toast.LENGTH_SHORT);
                        else mApplication.toast(mApplication.getString(R.string.not_restore_text), Toast.LENGTH_SHORT);
                    }
                });

            }
        });
        executor.shutdown();

    }

    public static void deleteBackupFile(FileInfo fileInfo) {

        FileInfo parentFileInfo = getFileInfoInDB(fileInfo);
        // Deletes only the parent row found by uid; nothing happens if the file was never backed
        // up.
        if (parentFileInfo != null) db.fileInfoDao().delete(parentFileInfo.getUid());

    }

    public static void updateFileNameInfo(FileInfo oldFileInfo, FileInfo newFileInfo) {
        FileInfo parentFileInfo = getFileInfoInDB(oldFileInfo);

        // The row is found by the old file system, directory and name, and only the name changes.
        if (parentFileInfo != null) db.fileInfoDao().updateFileName(parentFileInfo.getUid(), newFileInfo.getName());

    }

    public static void updateFileDirectoryInfo(FileInfo oldFileInfo, FileInfo newFileInfo) {
        FileInfo fileInfo = getFileInfoInDB(oldFileInfo);

        // The row is found by the old location, and only the directory changes.
        if (fileInfo != null) db.fileInfoDao().updateFileDirectory(fileInfo.getUid(), newFileInfo.getDirectory());

    }

    /**
     * The (file system, directory, name) triple identifies a file's row; a path alone is not used.
     */
    private static FileInfo getFileInfoInDB(FileInfo fileInfo) {
        return db.fileInfoDao().findFileInfo(fileInfo.getFileSystem(),
                fileInfo.getDirectory(),
                fileInfo.getName());
    }

}
