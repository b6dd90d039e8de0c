/*
 * Query, insert and delete operations on FileInfoBackup records, looked up by backup ids or by
 * owning FileInfo id, with insert returning a long id.
 */
package net.ia.iawriter.x.database;

import java.util.List;

import net.ia.iawriter.x.filesystem.FileInfoBackup;

public interface FileInfoBackupDao {
    List<FileInfoBackup> getAll();

    List<FileInfoBackup> loadAllByIds(int[] backupFileIds);

    FileInfoBackup getLastBackupFile(long fileInfoID);

    long insert(FileInfoBackup fileInfo);

    void delete(long id);

    void deleteAll(long [] ids);
}
