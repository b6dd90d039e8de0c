/*
 * Declares a lookup of FileInfoBackup entries by a file's id.
 */
package net.ia.iawriter.x.database;

import java.util.List;

import net.ia.iawriter.x.filesystem.FileInfoBackup;

public interface FileInfoWithBackupsDao {
    List<FileInfoBackup> getBackupFilesWithFileInfo(long id);
}
