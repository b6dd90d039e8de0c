/*
 * Room database contract exposing three DAOs over file records and their stored backups.
 */
package net.ia.iawriter.x.database;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract FileInfoDao fileInfoDao();
    public abstract FileInfoBackupDao fileInfoBackupDao();
    public abstract FileInfoWithBackupsDao fileInfoWithBackupsDao();
}
