package net.ia.iawriter.x.database;

import java.util.List;

import net.ia.iawriter.x.filesystem.FileInfo;

/**
 * DAO for the parent FileInfo rows that backups hang off. Room generates its implementation as
 * FileInfoDao_Impl.
 */
public interface FileInfoDao {
    List<FileInfo> getAll();

    List<FileInfo> loadAllByIds(int[] ids);

    FileInfo loadById(int uid);

    FileInfo findFileInfo(String fsid, String directory, String nameFile);

    void insert(FileInfo fileInfo);

    void delete(long id);

    void updateFileName(long id, String fileName);

    void updateFileDirectory(long id, String directory);
}
