/*
 * Room implementation of AppDatabase with two tables, FileInfo and FileInfoBackup, where each
 * backup row belongs to one FileInfo row. createOpenHelper supplies the callback through which
 * Room creates, drops and validates the schema and turns on foreign keys on every open. The three
 * DAO getters each lazily build one implementation bound to this database. clearAllTables empties
 * both tables in a transaction and then checkpoints and compacts the file, and the
 * InvalidationTracker watches both tables so observers learn of changes.
 */
package net.ia.iawriter.x.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so the double-checked locking in the DAO getters publishes each DAO fully built to
  // other threads.
  private volatile FileInfoDao _fileInfoDao;

  private volatile FileInfoBackupDao _fileInfoBackupDao;

  private volatile FileInfoWithBackupsDao _fileInfoWithBackupsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 1 is the schema version this delegate creates and validates.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FileInfo` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mFileSystem` TEXT, `mDirectory` TEXT, `mName` TEXT, `mUri` TEXT, `isDirectory` INTEGER NOT NULL, `canRename` INTEGER NOT NULL, `canDelete` INTEGER NOT NULL, `canMove` INTEGER NOT NULL, `mSize` INTEGER NOT NULL, `mLastModified` INTEGER, `mRevision` TEXT, `mCloudId` TEXT, `content` TEXT)");
        // Each backup row must point at a FileInfo id; with CASCADE, deleting FileInfo 7 deletes
        // every backup with fileInfoID 7, and changing that id from 7 to 9 moves those backups to
        // 9.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FileInfoBackup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nameFile` TEXT, `backupDate` INTEGER, `content` TEXT, `fileInfoID` INTEGER NOT NULL, FOREIGN KEY(`fileInfoID`) REFERENCES `FileInfo`(`id`) ON UPDATE CASCADE ON DELETE CASCADE )");
        // Index on the foreign key column so lookups and cascades by fileInfoID avoid scanning the
        // whole table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_FileInfoBackup_fileInfoID` ON `FileInfoBackup` (`fileInfoID`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash so later opens can compare it with the one passed to
        // RoomOpenHelper and notice a changed schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '770e56302a2ff7501181df69682c46a0')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Used for destructive migration; after both tables are dropped, every registered callback
        // is told through onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `FileInfo`");
        _db.execSQL("DROP TABLE IF EXISTS `FileInfoBackup`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS content sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Builds the expected description of each table and compares it with what TableInfo.read
      // finds in the file; the first mismatch returns false with both descriptions in the message,
      // and true comes back only when both tables match.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsFileInfo = new HashMap<String, TableInfo.Column>(14);
        // Column arguments are name, type affinity, not-null flag, primary key position (1 for the
        // single key column, 0 otherwise), default value and origin.
        _columnsFileInfo.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("mFileSystem", new TableInfo.Column("mFileSystem", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("mDirectory", new TableInfo.Column("mDirectory", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("mName", new TableInfo.Column("mName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("mUri", new TableInfo.Column("mUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("isDirectory", new TableInfo.Column("isDirectory", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("canRename", new TableInfo.Column("canRename", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("canDelete", new TableInfo.Column("canDelete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("canMove", new TableInfo.Column("canMove", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("mSize", new TableInfo.Column("mSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("mLastModified", new TableInfo.Column("mLastModified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("mRevision", new TableInfo.Column("mRevision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("mCloudId", new TableInfo.Column("mCloudId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfo.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // FileInfo declares no foreign keys or indices, so the table in the file must have none
        // either to pass.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFileInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFileInfo = new TableInfo("FileInfo", _columnsFileInfo, _foreignKeysFileInfo, _indicesFileInfo);
        final TableInfo _existingFileInfo = TableInfo.read(_db, "FileInfo");
        if (!_infoFileInfo.equals(_existingFileInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "FileInfo(net.ia.iawriter.x.filesystem.FileInfo).\n"
                  + " Expected:\n" + _infoFileInfo + "\n"
                  + " Found:\n" + _existingFileInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsFileInfoBackup = new HashMap<String, TableInfo.Column>(5);
        _columnsFileInfoBackup.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfoBackup.put("nameFile", new TableInfo.Column("nameFile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfoBackup.put("backupDate", new TableInfo.Column("backupDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfoBackup.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileInfoBackup.put("fileInfoID", new TableInfo.Column("fileInfoID", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFileInfoBackup = new HashSet<TableInfo.ForeignKey>(1);
        // Both actions are CASCADE, matching the CREATE TABLE clause; a different action, column
        // or referenced table fails validation.
        _foreignKeysFileInfoBackup.add(new TableInfo.ForeignKey("FileInfo", "CASCADE", "CASCADE", Arrays.asList("fileInfoID"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFileInfoBackup = new HashSet<TableInfo.Index>(1);
        _indicesFileInfoBackup.add(new TableInfo.Index("index_FileInfoBackup_fileInfoID", false, Arrays.asList("fileInfoID"), Arrays.asList("ASC")));
        final TableInfo _infoFileInfoBackup = new TableInfo("FileInfoBackup", _columnsFileInfoBackup, _foreignKeysFileInfoBackup, _indicesFileInfoBackup);
        final TableInfo _existingFileInfoBackup = TableInfo.read(_db, "FileInfoBackup");
        if (!_infoFileInfoBackup.equals(_existingFileInfoBackup)) {
          return new RoomOpenHelper.ValidationResult(false, "FileInfoBackup(net.ia.iawriter.x.filesystem.FileInfoBackup).\n"
                  + " Expected:\n" + _infoFileInfoBackup + "\n"
                  + " Found:\n" + _existingFileInfoBackup);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "770e56302a2ff7501181df69682c46a0", "685b0295b84fed86f4614455f0e45bea");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views; only FileInfo and FileInfoBackup are observed, so change
    // notifications cover writes to those two tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FileInfo","FileInfoBackup");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread unless the database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deferring foreign key checks until commit lets the two deletes run in this order without a
      // constraint failure inside the transaction.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `FileInfo`");
      _db.execSQL("DELETE FROM `FileInfoBackup`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the checkpoint happens even when a delete fails; VACUUM is skipped
      // while a transaction is still open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the converter classes it needs, so Room can check that every required
    // converter was supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FileInfoDao.class, FileInfoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FileInfoBackupDao.class, FileInfoBackupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FileInfoWithBackupsDao.class, FileInfoWithBackupsDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so both the spec set and the migration list are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return new ArrayList<Migration>();
  }

  @Override
  public FileInfoDao fileInfoDao() {
    // The unsynchronized read returns an existing DAO cheaply; the second check inside the lock
    // makes sure racing threads create only one instance.
    if (_fileInfoDao != null) {
      return _fileInfoDao;
    } else {
      synchronized(this) {
        if(_fileInfoDao == null) {
          _fileInfoDao = new FileInfoDao_Impl(this);
        }
        return _fileInfoDao;
      }
    }
  }

  @Override
  public FileInfoBackupDao fileInfoBackupDao() {
    // Same double-checked pattern as fileInfoDao, keeping one instance per database.
    if (_fileInfoBackupDao != null) {
      return _fileInfoBackupDao;
    } else {
      synchronized(this) {
        if(_fileInfoBackupDao == null) {
          _fileInfoBackupDao = new FileInfoBackupDao_Impl(this);
        }
        return _fileInfoBackupDao;
      }
    }
  }

  @Override
  public FileInfoWithBackupsDao fileInfoWithBackupsDao() {
    // Same double-checked pattern, keeping one instance per database.
    if (_fileInfoWithBackupsDao != null) {
      return _fileInfoWithBackupsDao;
    } else {
      synchronized(this) {
        if(_fileInfoWithBackupsDao == null) {
          _fileInfoWithBackupsDao = new FileInfoWithBackupsDao_Impl(this);
        }
        return _fileInfoWithBackupsDao;
      }
    }
  }
}
