/*
 * Stores and reads file backups in SQLite through Room. Inserts bind each field through an
 * EntityInsertionAdapter and convert the Date to a Long with Converter. Deletes use a shared
 * prepared statement for one id, or a statement compiled per call for a list. Every write runs in
 * its own transaction, every query maps its rows through readAll, and each method first asserts
 * that it is not running inside a suspending transaction.
 */
package net.ia.iawriter.x.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.ia.iawriter.x.filesystem.FileInfoBackup;

/**
 * Room DAO for the FileInfoBackup table. Writes run in their own transaction, and reads map whole
 * rows back into FileInfoBackup objects.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FileInfoBackupDao_Impl implements FileInfoBackupDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FileInfoBackup> __insertionAdapterOfFileInfoBackup;

  // One converter writes backupDate in bind and reads it back in readAll, so both sides use the
  // same encoding.
  private final Converter __converter = new Converter();

  // A single DELETE statement reused across calls; acquire and release hand it out so that two
  // callers never bind it at once.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public FileInfoBackupDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileInfoBackup = new EntityInsertionAdapter<FileInfoBackup>(__db) {
      @Override
      protected String createQuery() {
        // An id of 0 becomes NULL, so SQLite assigns a fresh rowid to a new backup.
        return "INSERT OR ABORT INTO `FileInfoBackup` (`id`,`nameFile`,`backupDate`,`content`,`fileInfoID`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final FileInfoBackup value) {
        // A backup that already carries a non-zero id keeps it, and INSERT OR ABORT then fails
        // with a constraint error on a duplicate instead of overwriting the row.
        stmt.bindLong(1, value.id);
        if (value.nameFile == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.nameFile);
        }
        // Checked separately because a null date must bind SQL NULL, and bindLong only takes a
        // primitive.
        final Long _tmp = __converter.fromDate(value.backupDate);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.content == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.content);
        }
        // Must name an existing FileInfo row, or the foreign key makes the insert fail.
        stmt.bindLong(5, value.fileInfoID);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fileinfobackup WHERE id = ?";
        return _query;
      }
    };
  }

  // Returns the rowid of the new backup.
  @Override
  public long insert(final FileInfoBackup fileInfo) {
    // Throws right away rather than letting this blocking call run inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the insert and returns the rowid SQLite assigned, which for a new backup is the fresh
      // id.
      final long _result = __insertionAdapterOfFileInfoBackup.insertAndReturnId(fileInfo);
      // Without this mark, endTransaction rolls the insert back, so an exception thrown before it
      // discards the row.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released even when the delete throws, so the shared statement can be acquired again.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // The statement is built per call, since the number of placeholders follows the array length.
  // An empty array gives "IN ()", which SQLite accepts and which deletes nothing.
  @Override
  public void deleteAll(final long[] ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM fileinfobackup WHERE id IN (");
    // A null array still gets one placeholder, bound to NULL below. Since id IN (NULL) matches no
    // row, a null array deletes nothing.
    final int _inputSize = ids == null ? 1 : ids.length;
    // For ids {4, 9} this appends "?,?", giving DELETE ... IN (?,?) with 4 bound at index 1 and 9
    // at index 2.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (ids == null) {
      _stmt.bindNull(_argIndex);
    } else {
      for (long _item : ids) {
        _stmt.bindLong(_argIndex, _item);
        _argIndex ++;
      }
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FileInfoBackup> getAll() {
    final String _sql = "SELECT * FROM fileinfobackup";
    // No arguments. The pooled query object and the cursor are both released in finally, even if
    // mapping throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory, so rows are read straight from it before
    // it is closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readAll(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FileInfoBackup> loadAllByIds(final int[] backupFileIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM fileinfobackup WHERE id IN (");
    final int _inputSize = backupFileIds == null ? 1 : backupFileIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument slot for each placeholder and no other parameters, so three ids take three
    // slots and null takes one.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (backupFileIds == null) {
      _statement.bindNull(_argIndex);
    } else {
      for (int _item : backupFileIds) {
        // Each int id widens to a long for binding, without loss.
        _statement.bindLong(_argIndex, _item);
        _argIndex ++;
      }
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      return readAll(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The newest backup of one file, or null when that file has none.
  @Override
  public FileInfoBackup getLastBackupFile(final long fileInfoID) {
    // Newest first, keeping one row. Rows with a NULL backupDate sort last under DESC, so one is
    // returned only when the file has no dated backup.
    final String _sql = "SELECT * FROM fileinfobackup WHERE fileInfoID = ? ORDER BY backupDate DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fileInfoID);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<FileInfoBackup> _rows = readAll(_cursor);
      return _rows.isEmpty() ? null : _rows.get(0);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Maps every row of a "SELECT *" cursor; columns are looked up by name once.
  private List<FileInfoBackup> readAll(final Cursor _cursor) {
    // Throws if a column is missing, so a schema change fails loudly instead of mapping the wrong
    // data.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfNameFile = CursorUtil.getColumnIndexOrThrow(_cursor, "nameFile");
    final int _cursorIndexOfBackupDate = CursorUtil.getColumnIndexOrThrow(_cursor, "backupDate");
    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
    final int _cursorIndexOfFileInfoID = CursorUtil.getColumnIndexOrThrow(_cursor, "fileInfoID");
    // The list is sized from the row count, so it need not grow while filling.
    final List<FileInfoBackup> _result = new ArrayList<FileInfoBackup>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final FileInfoBackup _item;
      final String _tmpNameFile;
      if (_cursor.isNull(_cursorIndexOfNameFile)) {
        _tmpNameFile = null;
      } else {
        _tmpNameFile = _cursor.getString(_cursorIndexOfNameFile);
      }
      final String _tmpContent;
      if (_cursor.isNull(_cursorIndexOfContent)) {
        _tmpContent = null;
      } else {
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
      }
      final Long _tmp;
      if (_cursor.isNull(_cursorIndexOfBackupDate)) {
        _tmp = null;
      } else {
        _tmp = _cursor.getLong(_cursorIndexOfBackupDate);
      }
      final Date _tmpBackupDate = __converter.toDate(_tmp);
      final long _tmpFileInfoID;
      // Read without a null check because the field is a primitive long.
      _tmpFileInfoID = _cursor.getLong(_cursorIndexOfFileInfoID);
      // The constructor takes no id and puts content before the date, so the id is set from the
      // row afterwards.
      _item = new FileInfoBackup(_tmpNameFile,_tmpContent,_tmpBackupDate,_tmpFileInfoID);
      _item.id = _cursor.getLong(_cursorIndexOfId);
      _result.add(_item);
    }
    return _result;
  }

  // Nothing needs to be supplied from outside, since Converter is created inline.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
