/*
 * Stores FileInfo records in a fileinfo SQLite table through a Room database and turns rows back
 * into FileInfo objects. Each write (insert, delete by id, or changing a row's mName or
 * mDirectory) runs inside its own transaction. The delete and update writes reuse a statement that
 * is compiled once. Each read binds its arguments into a pooled query, looks up every column index
 * by name, and rebuilds one FileInfo per row. The shared Converter handles the Uri and Date
 * columns, and the four flags are stored as 1/0 integers. The insert binding and the four read
 * mappers must keep the same fourteen columns, and the FileInfo constructor arguments must stay in
 * the order the mappers pass them.
 */
package net.ia.iawriter.x.database;

import android.database.Cursor;
import android.net.Uri;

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

import net.ia.iawriter.x.filesystem.FileInfo;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FileInfoDao_Impl implements FileInfoDao {
  // Database that every statement and query runs against; it also supplies the transaction calls
  // that wrap each write.
  private final RoomDatabase __db;

  // Compiles the INSERT once and binds a FileInfo's fields to its fourteen placeholders on each
  // insert.
  private final EntityInsertionAdapter<FileInfo> __insertionAdapterOfFileInfo;

  // Shared by the insert binding and all four readers, so Uri and Date values are written with
  // fromUri/fromDate and read back with toUri/toDate on this same instance.
  private final Converter __converter = new Converter();

  // Each of the three shared statements holds one reusable compiled DELETE or UPDATE. Callers
  // acquire it, bind it, execute it and then release it.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Shared statement used by updateFileName.
  private final SharedSQLiteStatement __preparedStmtOfUpdateFileName;

  // Shared statement used by updateFileDirectory.
  private final SharedSQLiteStatement __preparedStmtOfUpdateFileDirectory;

  public FileInfoDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter: createQuery supplies the SQL, and bind fills placeholders 1 to 14 in the
    // same column order the SQL lists them.
    this.__insertionAdapterOfFileInfo = new EntityInsertionAdapter<FileInfo>(__db) {
      @Override
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so a FileInfo whose id is still 0 is inserted without
        // an explicit key value. OR ABORT makes a constraint conflict fail the statement with an
        // exception instead of replacing the existing row.
        return "INSERT OR ABORT INTO `FileInfo` (`id`,`mFileSystem`,`mDirectory`,`mName`,`mUri`,`isDirectory`,`canRename`,`canDelete`,`canMove`,`mSize`,`mLastModified`,`mRevision`,`mCloudId`,`content`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement stmt, final FileInfo value) {
        // The id is bound as it is; the SQL's nullif decides whether 0 becomes NULL. Text fields
        // below bind NULL when their getter returns null, so null is never handed to bindString.
        stmt.bindLong(1, value.id);
        if (value.getFileSystem() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileSystem());
        }
        if (value.getDirectory() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDirectory());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        // The Uri is stored as whatever string the converter produces, and a null result from it
        // stores SQL NULL.
        final String _tmp = __converter.fromUri(value.getUri());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        // Flags are stored as integers, with true as 1 and false as 0. The readers treat any
        // nonzero value as true.
        final int _tmp_1 = value.isDirectory() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2 = value.canRename() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3 = value.canDelete() ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4 = value.canMove() ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        // mSize is a primitive long, so it is always bound as a number, never as NULL.
        stmt.bindLong(10, value.getSize());
        // Last-modified time is stored as the converter's Long, or as NULL when the converter
        // returns null.
        final Long _tmp_5 = __converter.fromDate(value.getLastModified());
        if (_tmp_5 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_5);
        }
        if (value.getRevision() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getRevision());
        }
        if (value.getCloudId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getCloudId());
        }
        if (value.getContent() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getContent());
        }
      }
    };
    // DELETE by primary key. An id with no matching row deletes nothing and raises no error.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM fileinfo WHERE id = ?";
        return _query;
      }
    };
    // A rename touches only mName; mDirectory and every other column of the row stay as they were.
    this.__preparedStmtOfUpdateFileName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE fileinfo SET mName = ? WHERE id = ?";
        return _query;
      }
    };
    // A move touches only mDirectory, leaving mName and the rest of the row unchanged.
    this.__preparedStmtOfUpdateFileDirectory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE fileinfo SET mDirectory = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Inserts one FileInfo in a transaction of its own; any exception from the adapter propagates to
  // the caller after the transaction ends.
  @Override
  public void insert(final FileInfo fileInfo) {
    // Room's guard against calling this blocking method while this thread is inside a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    // If the adapter throws, for example on an OR ABORT conflict, endTransaction runs without
    // success having been set, so nothing is committed.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFileInfo.insert(fileInfo);
      // Marked successful only after insert has returned; endTransaction in the finally block then
      // commits.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row with this id, using the shared delete statement inside a transaction.
  @Override
  public void delete(final long id) {
    __db.assertNotSuspendingTransaction();
    // acquire hands back the shared compiled statement. It has to be released afterward so later
    // calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // The only placeholder is the id in WHERE id = ?.
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // The affected-row count is ignored, so deleting a missing id is silent.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Release runs even when the delete or the transaction throws, returning the statement for
      // reuse.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  // Sets mName of the row with this id, leaving its directory untouched.
  @Override
  public void updateFileName(final long id, final String fileName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFileName.acquire();
    int _argIndex = 1;
    // A null fileName is bound as SQL NULL, which clears mName rather than skipping the update.
    if (fileName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, fileName);
    }
    // Placeholder 2 is the id in the WHERE clause; the new value always goes into placeholder 1.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        // The row count is discarded, so an unknown id changes nothing and reports nothing.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateFileName.release(_stmt);
    }
  }

  // Sets mDirectory of the row with this id; the binding and transaction steps mirror
  // updateFileName.
  @Override
  public void updateFileDirectory(final long id, final String directory) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFileDirectory.acquire();
    int _argIndex = 1;
    // A null directory stores NULL in mDirectory, and the id is then bound to placeholder 2.
    if (directory == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, directory);
    }
    _argIndex = 2;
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
      // Always returns the shared statement, whether the update succeeded or threw.
      __preparedStmtOfUpdateFileDirectory.release(_stmt);
    }
  }

  // Reads every row of fileinfo into a new list of FileInfo objects.
  @Override
  public List<FileInfo> getAll() {
    final String _sql = "SELECT * FROM fileinfo";
    // A query with no arguments, taken from RoomSQLiteQuery's pool and returned to it by release
    // in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, and null means no cancellation
    // signal is used.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by column name once per query, so the column order of SELECT * does
      // not matter. A missing column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFileSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "mFileSystem");
      final int _cursorIndexOfDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "mDirectory");
      final int _cursorIndexOfMName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
      final int _cursorIndexOfMUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mUri");
      final int _cursorIndexOfIsDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "isDirectory");
      final int _cursorIndexOfCanRename = CursorUtil.getColumnIndexOrThrow(_cursor, "canRename");
      final int _cursorIndexOfCanDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "canDelete");
      final int _cursorIndexOfCanMove = CursorUtil.getColumnIndexOrThrow(_cursor, "canMove");
      final int _cursorIndexOfMSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mSize");
      final int _cursorIndexOfMLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "mLastModified");
      final int _cursorIndexOfMRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "mRevision");
      final int _cursorIndexOfMCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "mCloudId");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      // Presized to the row count. An empty table yields an empty list, never null.
      final List<FileInfo> _result = new ArrayList<FileInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileInfo _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpMFileSystem;
        // Each nullable text column is checked with isNull first, so a stored NULL reads back as
        // Java null.
        if (_cursor.isNull(_cursorIndexOfFileSystem)) {
          _tmpMFileSystem = null;
        } else {
          _tmpMFileSystem = _cursor.getString(_cursorIndexOfFileSystem);
        }
        final String _tmpMDirectory;
        if (_cursor.isNull(_cursorIndexOfDirectory)) {
          _tmpMDirectory = null;
        } else {
          _tmpMDirectory = _cursor.getString(_cursorIndexOfDirectory);
        }
        final String _tmpMName;
        if (_cursor.isNull(_cursorIndexOfMName)) {
          _tmpMName = null;
        } else {
          _tmpMName = _cursor.getString(_cursorIndexOfMName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfMUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfMUri);
        }
        // The Uri is rebuilt by the same converter that produced the stored string when writing.
        final Uri _tmpMUri = __converter.toUri(_tmp);
        final boolean _tmpIsDirectory;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDirectory);
        // Any nonzero integer reads back as true; for example, a stored 1 gives true and a stored
        // 0 gives false.
        _tmpIsDirectory = _tmp_1 != 0;
        final boolean _tmpCanRename;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCanRename);
        _tmpCanRename = _tmp_2 != 0;
        final boolean _tmpCanDelete;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfCanDelete);
        _tmpCanDelete = _tmp_3 != 0;
        final boolean _tmpCanMove;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCanMove);
        _tmpCanMove = _tmp_4 != 0;
        final long _tmpMSize;
        _tmpMSize = _cursor.getLong(_cursorIndexOfMSize);
        final Long _tmp_5;
        // The timestamp is nullable, so a NULL column gives a null Long, which is passed to
        // toDate.
        if (_cursor.isNull(_cursorIndexOfMLastModified)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfMLastModified);
        }
        final Date _tmpMLastModified = __converter.toDate(_tmp_5);
        final String _tmpMRevision;
        if (_cursor.isNull(_cursorIndexOfMRevision)) {
          _tmpMRevision = null;
        } else {
          _tmpMRevision = _cursor.getString(_cursorIndexOfMRevision);
        }
        final String _tmpMCloudId;
        if (_cursor.isNull(_cursorIndexOfMCloudId)) {
          _tmpMCloudId = null;
        } else {
          _tmpMCloudId = _cursor.getString(_cursorIndexOfMCloudId);
        }
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        // Arguments follow the constructor's parameter order, which must match these fourteen
        // values one for one.
        _item = new FileInfo(_tmpId,_tmpMFileSystem,_tmpMDirectory,_tmpMName,_tmpMUri,_tmpIsDirectory,_tmpCanRename,_tmpCanDelete,_tmpCanMove,_tmpMSize,_tmpMLastModified,_tmpMRevision,_tmpMCloudId,_tmpContent);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled statement released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // The IN list is built at run time because the number of placeholders depends on ids.length.
  @Override
  public List<FileInfo> loadAllByIds(final int[] ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM fileinfo WHERE id IN (");
    // A null array still gets one placeholder, which is bound to NULL below. Because id IN (NULL)
    // matches nothing, null input returns an empty list.
    final int _inputSize = ids == null ? 1 : ids.length;
    // Example: ids = {3, 7} gives "SELECT * FROM fileinfo WHERE id IN (?,?)", then 3 is bound at
    // index 1 and 7 at index 2.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the placeholder count, since the SQL has no other parameters.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (ids == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Placeholders are 1-based, so _argIndex starts at 1 and advances once per id.
      for (int _item : ids) {
        _statement.bindLong(_argIndex, _item);
        _argIndex ++;
      }
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFileSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "mFileSystem");
      final int _cursorIndexOfDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "mDirectory");
      final int _cursorIndexOfMName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
      final int _cursorIndexOfMUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mUri");
      final int _cursorIndexOfIsDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "isDirectory");
      final int _cursorIndexOfCanRename = CursorUtil.getColumnIndexOrThrow(_cursor, "canRename");
      final int _cursorIndexOfCanDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "canDelete");
      final int _cursorIndexOfCanMove = CursorUtil.getColumnIndexOrThrow(_cursor, "canMove");
      final int _cursorIndexOfMSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mSize");
      final int _cursorIndexOfMLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "mLastModified");
      final int _cursorIndexOfMRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "mRevision");
      final int _cursorIndexOfMCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "mCloudId");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      // Duplicate ids in the array still return each matching row only once, because IN tests
      // membership. Rows come back in whatever order SQLite returns them.
      final List<FileInfo> _result = new ArrayList<FileInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FileInfo _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpMFileSystem;
        if (_cursor.isNull(_cursorIndexOfFileSystem)) {
          _tmpMFileSystem = null;
        } else {
          _tmpMFileSystem = _cursor.getString(_cursorIndexOfFileSystem);
        }
        final String _tmpMDirectory;
        if (_cursor.isNull(_cursorIndexOfDirectory)) {
          _tmpMDirectory = null;
        } else {
          _tmpMDirectory = _cursor.getString(_cursorIndexOfDirectory);
        }
        final String _tmpMName;
        if (_cursor.isNull(_cursorIndexOfMName)) {
          _tmpMName = null;
        } else {
          _tmpMName = _cursor.getString(_cursorIndexOfMName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfMUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfMUri);
        }
        final Uri _tmpMUri = __converter.toUri(_tmp);
        final boolean _tmpIsDirectory;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDirectory);
        _tmpIsDirectory = _tmp_1 != 0;
        final boolean _tmpCanRename;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCanRename);
        _tmpCanRename = _tmp_2 != 0;
        final boolean _tmpCanDelete;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfCanDelete);
        _tmpCanDelete = _tmp_3 != 0;
        final boolean _tmpCanMove;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCanMove);
        _tmpCanMove = _tmp_4 != 0;
        final long _tmpMSize;
        _tmpMSize = _cursor.getLong(_cursorIndexOfMSize);
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfMLastModified)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfMLastModified);
        }
        final Date _tmpMLastModified = __converter.toDate(_tmp_5);
        final String _tmpMRevision;
        if (_cursor.isNull(_cursorIndexOfMRevision)) {
          _tmpMRevision = null;
        } else {
          _tmpMRevision = _cursor.getString(_cursorIndexOfMRevision);
        }
        final String _tmpMCloudId;
        if (_cursor.isNull(_cursorIndexOfMCloudId)) {
          _tmpMCloudId = null;
        } else {
          _tmpMCloudId = _cursor.getString(_cursorIndexOfMCloudId);
        }
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        // Row mapping matches getAll column for column; only the variable name differs, to avoid
        // clashing with the loop's _item.
        _item_1 = new FileInfo(_tmpId,_tmpMFileSystem,_tmpMDirectory,_tmpMName,_tmpMUri,_tmpIsDirectory,_tmpCanRename,_tmpCanDelete,_tmpCanMove,_tmpMSize,_tmpMLastModified,_tmpMRevision,_tmpMCloudId,_tmpContent);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the row whose id equals uid, or null when no row matches.
  @Override
  public FileInfo loadById(final int uid) {
    final String _sql = "SELECT * FROM fileinfo WHERE id = ?";
    // The pooled query has one argument slot, filled with uid just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFileSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "mFileSystem");
      final int _cursorIndexOfDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "mDirectory");
      final int _cursorIndexOfMName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
      final int _cursorIndexOfMUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mUri");
      final int _cursorIndexOfIsDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "isDirectory");
      final int _cursorIndexOfCanRename = CursorUtil.getColumnIndexOrThrow(_cursor, "canRename");
      final int _cursorIndexOfCanDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "canDelete");
      final int _cursorIndexOfCanMove = CursorUtil.getColumnIndexOrThrow(_cursor, "canMove");
      final int _cursorIndexOfMSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mSize");
      final int _cursorIndexOfMLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "mLastModified");
      final int _cursorIndexOfMRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "mRevision");
      final int _cursorIndexOfMCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "mCloudId");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final FileInfo _result;
      // Only the first row is read. With no match, the method returns null instead of throwing.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpMFileSystem;
        if (_cursor.isNull(_cursorIndexOfFileSystem)) {
          _tmpMFileSystem = null;
        } else {
          _tmpMFileSystem = _cursor.getString(_cursorIndexOfFileSystem);
        }
        final String _tmpMDirectory;
        if (_cursor.isNull(_cursorIndexOfDirectory)) {
          _tmpMDirectory = null;
        } else {
          _tmpMDirectory = _cursor.getString(_cursorIndexOfDirectory);
        }
        final String _tmpMName;
        if (_cursor.isNull(_cursorIndexOfMName)) {
          _tmpMName = null;
        } else {
          _tmpMName = _cursor.getString(_cursorIndexOfMName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfMUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfMUri);
        }
        final Uri _tmpMUri = __converter.toUri(_tmp);
        final boolean _tmpIsDirectory;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDirectory);
        _tmpIsDirectory = _tmp_1 != 0;
        final boolean _tmpCanRename;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCanRename);
        _tmpCanRename = _tmp_2 != 0;
        final boolean _tmpCanDelete;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfCanDelete);
        _tmpCanDelete = _tmp_3 != 0;
        final boolean _tmpCanMove;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCanMove);
        _tmpCanMove = _tmp_4 != 0;
        final long _tmpMSize;
        _tmpMSize = _cursor.getLong(_cursorIndexOfMSize);
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfMLastModified)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfMLastModified);
        }
        final Date _tmpMLastModified = __converter.toDate(_tmp_5);
        final String _tmpMRevision;
        if (_cursor.isNull(_cursorIndexOfMRevision)) {
          _tmpMRevision = null;
        } else {
          _tmpMRevision = _cursor.getString(_cursorIndexOfMRevision);
        }
        final String _tmpMCloudId;
        if (_cursor.isNull(_cursorIndexOfMCloudId)) {
          _tmpMCloudId = null;
        } else {
          _tmpMCloudId = _cursor.getString(_cursorIndexOfMCloudId);
        }
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        _result = new FileInfo(_tmpId,_tmpMFileSystem,_tmpMDirectory,_tmpMName,_tmpMUri,_tmpIsDirectory,_tmpCanRename,_tmpCanDelete,_tmpCanMove,_tmpMSize,_tmpMLastModified,_tmpMRevision,_tmpMCloudId,_tmpContent);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Looks up a file by file system, directory and name together, returning the first match or
  // null.
  @Override
  public FileInfo findFileInfo(final String fsid, final String directory,
      final String nameFile) {
    // LIMIT 1 returns at most one row when several rows share the same file system, directory and
    // name.
    final String _sql = "SELECT * FROM fileinfo WHERE mFileSystem = ? AND mDirectory = ? AND mName = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null argument is bound as NULL. Because = NULL is never true in SQL, any null argument
    // makes the method return null.
    if (fsid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fsid);
    }
    _argIndex = 2;
    if (directory == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, directory);
    }
    _argIndex = 3;
    if (nameFile == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, nameFile);
    }
    // The guard and query run only after all three arguments are bound.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFileSystem = CursorUtil.getColumnIndexOrThrow(_cursor, "mFileSystem");
      final int _cursorIndexOfDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "mDirectory");
      final int _cursorIndexOfMName = CursorUtil.getColumnIndexOrThrow(_cursor, "mName");
      final int _cursorIndexOfMUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mUri");
      final int _cursorIndexOfIsDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "isDirectory");
      final int _cursorIndexOfCanRename = CursorUtil.getColumnIndexOrThrow(_cursor, "canRename");
      final int _cursorIndexOfCanDelete = CursorUtil.getColumnIndexOrThrow(_cursor, "canDelete");
      final int _cursorIndexOfCanMove = CursorUtil.getColumnIndexOrThrow(_cursor, "canMove");
      final int _cursorIndexOfMSize = CursorUtil.getColumnIndexOrThrow(_cursor, "mSize");
      final int _cursorIndexOfMLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "mLastModified");
      final int _cursorIndexOfMRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "mRevision");
      final int _cursorIndexOfMCloudId = CursorUtil.getColumnIndexOrThrow(_cursor, "mCloudId");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final FileInfo _result;
      // The same single-row mapping as loadById; when no row matches, the result is null.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpMFileSystem;
        if (_cursor.isNull(_cursorIndexOfFileSystem)) {
          _tmpMFileSystem = null;
        } else {
          _tmpMFileSystem = _cursor.getString(_cursorIndexOfFileSystem);
        }
        final String _tmpMDirectory;
        if (_cursor.isNull(_cursorIndexOfDirectory)) {
          _tmpMDirectory = null;
        } else {
          _tmpMDirectory = _cursor.getString(_cursorIndexOfDirectory);
        }
        final String _tmpMName;
        if (_cursor.isNull(_cursorIndexOfMName)) {
          _tmpMName = null;
        } else {
          _tmpMName = _cursor.getString(_cursorIndexOfMName);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfMUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfMUri);
        }
        final Uri _tmpMUri = __converter.toUri(_tmp);
        final boolean _tmpIsDirectory;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDirectory);
        _tmpIsDirectory = _tmp_1 != 0;
        final boolean _tmpCanRename;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfCanRename);
        _tmpCanRename = _tmp_2 != 0;
        final boolean _tmpCanDelete;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfCanDelete);
        _tmpCanDelete = _tmp_3 != 0;
        final boolean _tmpCanMove;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfCanMove);
        _tmpCanMove = _tmp_4 != 0;
        final long _tmpMSize;
        _tmpMSize = _cursor.getLong(_cursorIndexOfMSize);
        final Long _tmp_5;
        if (_cursor.isNull(_cursorIndexOfMLastModified)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getLong(_cursorIndexOfMLastModified);
        }
        final Date _tmpMLastModified = __converter.toDate(_tmp_5);
        final String _tmpMRevision;
        if (_cursor.isNull(_cursorIndexOfMRevision)) {
          _tmpMRevision = null;
        } else {
          _tmpMRevision = _cursor.getString(_cursorIndexOfMRevision);
        }
        final String _tmpMCloudId;
        if (_cursor.isNull(_cursorIndexOfMCloudId)) {
          _tmpMCloudId = null;
        } else {
          _tmpMCloudId = _cursor.getString(_cursorIndexOfMCloudId);
        }
        final String _tmpContent;
        if (_cursor.isNull(_cursorIndexOfContent)) {
          _tmpContent = null;
        } else {
          _tmpContent = _cursor.getString(_cursorIndexOfContent);
        }
        _result = new FileInfo(_tmpId,_tmpMFileSystem,_tmpMDirectory,_tmpMName,_tmpMUri,_tmpIsDirectory,_tmpCanRename,_tmpCanDelete,_tmpCanMove,_tmpMSize,_tmpMLastModified,_tmpMRevision,_tmpMCloudId,_tmpContent);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports no converter classes for the database to supply, since the Converter field is created
  // here directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
