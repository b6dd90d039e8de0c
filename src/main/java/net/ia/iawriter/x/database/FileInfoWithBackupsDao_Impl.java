/*
 * Loads every backup row for one file, joined with that file's name and ordered from the newest
 * backup date to the oldest. The one DAO method binds the file id into a pooled Room statement and
 * runs it. It then maps each cursor row into a FileInfoBackup, using the shared Converter to turn
 * the stored date value into a Date. Both the cursor and the statement are released on every exit
 * path.
 */
package net.ia.iawriter.x.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.ia.iawriter.x.filesystem.FileInfoBackup;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FileInfoWithBackupsDao_Impl implements FileInfoWithBackupsDao {
  private final RoomDatabase __db;

  // One Converter instance is shared by all rows; it maps the nullable backupDate column to a
  // Date.
  private final Converter __converter = new Converter();

  public FileInfoWithBackupsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<FileInfoBackup> getBackupFilesWithFileInfo(long fileInfoID) {
    final String _sql = "SELECT fileinfobackup.id, fileinfo.mName AS nameFile, fileinfobackup.content, fileinfobackup.backupDate, fileinfobackup.fileInfoID FROM fileinfo INNER JOIN fileinfobackup ON fileinfo.id = fileinfobackup.fileInfoID WHERE fileinfobackup.fileInfoID = ? ORDER BY fileinfobackup.backupDate DESC";
    // The statement comes from Room's pool and takes one argument, so release() in the finally
    // block must run for the pool to get it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fileInfoID);
    // Room's guard against running this blocking query inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The query runs with no cursor copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Sized from the row count, so a file with no backups yields an empty list rather than null.
      final List<FileInfoBackup> _result = new ArrayList<FileInfoBackup>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _tmpMName;
        // Column indices follow the SELECT order: 0 id, 1 nameFile (the file's mName), 2 content,
        // 3 backupDate, 4 fileInfoID.
        if (_cursor.isNull(1)) {
          _tmpMName = null;
        } else {
          _tmpMName = _cursor.getString(1);
        }
        final String _tmpContent;
        if (_cursor.isNull(2)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(2);
        }
        final Long _tmp;
        if (_cursor.isNull(3)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(3);
        }
        final Date _tmpBackupDate;
        // A null backupDate is passed to the converter as a null Long.
        _tmpBackupDate = __converter.toDate(_tmp);
        final long _tmpFileInfoID;
        // Read without a null check because the WHERE clause only matches rows whose fileInfoID
        // equals the bound id.
        _tmpFileInfoID = _cursor.getLong(4);
        final FileInfoBackup _item;
        _item = new FileInfoBackup(_tmpMName,_tmpContent,_tmpBackupDate,_tmpFileInfoID);
        // The id is not a constructor argument, so it is set on the built item afterwards.
        _item.id = _cursor.getLong(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // This DAO declares no extra type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
