package net.ia.iawriter.x.utilities;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import net.ia.iawriter.x.database.AppDatabase;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileInfoBackup;

/** Test access to the backup database of BackupHelper: Room refuses queries on the main thread. */
public final class BackupRecords {

    private BackupRecords() {
    }

    public static <T> T offMain(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** Stores a copy of the file's text as if it had been saved at the given time. */
    public static void seed(FileInfo file, String content, long time) throws Exception {
        Field field = BackupHelper.class.getDeclaredField("db");
        field.setAccessible(true);
        AppDatabase db = (AppDatabase) field.get(null);
        offMain(() -> {
            if (db.fileInfoDao().findFileInfo(file.getFileSystem(), file.getDirectory(), file.getName()) == null) {
                db.fileInfoDao().insert(file);
            }
            long parent = db.fileInfoDao().findFileInfo(file.getFileSystem(), file.getDirectory(), file.getName()).getUid();
            return db.fileInfoBackupDao().insert(new FileInfoBackup(file.getName(), content, new Date(time), parent));
        });
    }
}
