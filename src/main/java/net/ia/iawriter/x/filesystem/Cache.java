/*
 * Keeps an on-disk mirror of remote file systems in the app cache directory, one flat file per key
 * built from the file-system name, a prefix and the path with every "/" turned into "%2F".
 * Content, JSON metadata, JSON directory listings, backup copies and a JSON queue of delayed
 * operations each live under their own prefix. Mutations such as writeFile, delete, move and
 * createDirectory edit the parent listing and then restore that listing's previous modification
 * time, so age() of a listing is not reset by local edits. exists walks listings up to the root,
 * and deprecate removes content, listing and metadata entries older than seven days.
 */
package net.ia.iawriter.x.filesystem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.ia.iawriter.x.application.WriterApplication;

public class Cache {
  /**
   * Public so the queue key, filesystem + "/list" + this, can be formed elsewhere.
   */
  public static final String DELAYED = "/delayed.json";

  private static final String PREFIX_FILE = "/file";
  private static final String PREFIX_FILEMETA = "/filemeta";
  private static final String PREFIX_DIRECTORY = "/directory";
  private static final String PREFIX_BACKUP = "/backup";
  private static final String PREFIX_LIST = "/list";

  // Cache objects older than 7 days.
  private static final long MAX_CACHE_AGE = 1000 * 60 * 60 * 24 * 7;

  /**
   * Held only for a single file read or write, not across the read-modify-write steps of listing
   * updates.
   */
  private static final Object sCacheLock = new Object();
  /**
   * Public so the worker can hold it across reading, replaying and rewriting the queue.
   */
  public static final Object sListLock = new Object();

  private static final Gson mGson = new Gson();

  private static File getCacheDir() {
    return WriterApplication.getContext().getCacheDir();
  }

  private static String makeFilename(String path) {
    // Flattens a key into one file name: "drive/file/A/b.txt" becomes "drive%2Ffile%2FA%2Fb.txt".
    return path.replace("/", "%2F");
  }

  private static boolean isUnder(String name, String key) {
    // Requires a separator after the key, so "drive%2Fdirectory%2FA" matches
    // "drive%2Fdirectory%2FA%2FB" but not "drive%2Fdirectory%2FAB".
    return name.equals(key) || name.startsWith(key.endsWith("%2F") ? key : key + "%2F");
  }

  private static String read(String path) {
    try {
      StringBuilder sb = new StringBuilder();
      synchronized (sCacheLock) {
        // A missing entry throws here and is caught below, so null means absent or unreadable.
        FileInputStream is = new FileInputStream(new File(getCacheDir(), makeFilename(path)));
        try {
          byte[] buffer = new byte[2048];
          int bytesRead;
          while ((bytesRead = is.read(buffer)) != -1) {
            sb.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));
          }
        } finally {
          is.close();
        }
      }
      return sb.toString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Failures are swallowed, so callers cannot tell whether the entry was written.
   */
  private static void write(String path, String str) {
    try {
      synchronized (sCacheLock) {
        FileOutputStream os = new FileOutputStream(new File(getCacheDir(), makeFilename(path)));
        try {
          os.write(str.getBytes(StandardCharsets.UTF_8));
        } finally {
          os.close();
        }
      }
    } catch (Exception e) {}
  }

  public static ArrayList<FileInfo> readDirectory(FileInfo directory, boolean checkDirExists) {
    // With checkDirExists false the listing is returned even if the directory itself is no longer
    // listed in its parent.
    if (checkDirExists && !exists(directory)) {
      return null;
    }
    String data = read(directory.getFileSystem() + PREFIX_DIRECTORY + directory.getPath());
    if (data != null) {
      Type type = new TypeToken<ArrayList<FileInfo>>(){}.getType();
      ArrayList<FileInfo> fileInfos = null;
      try {
        fileInfos = mGson.fromJson(data, type);
      } catch (Exception e) {
        return null;
      }
      String baseDir = directory.getDirectory();
      // Directory fields are rebuilt from the requested directory rather than taken from the JSON:
      // with base "/A", a child folder "B" gets "/A/B" and a file gets "/A", so moved listings
      // still report their new location.
      String dirPrefix = baseDir.endsWith("/") ? baseDir : baseDir + "/";
      for (final FileInfo fi : fileInfos) {
        if (fi.isDirectory()) {
          fi.setDirectory(dirPrefix + fi.getName());
        } else {
          fi.setDirectory(baseDir);
        }
      }
      return fileInfos;
    }
    return null;
  }

  public static void writeDirectory(FileInfo directory, ArrayList<FileInfo> list) {
    write(directory.getFileSystem() + PREFIX_DIRECTORY + directory.getPath(), mGson.toJson(list));
  }

  public static String readFile(FileInfo file) {
    // Mutates the argument: cached size, modification time and revision override what the caller
    // passed.
    if (!exists(file)) {
      return null;
    }
    FileInfo metaData = readFileMetadata(file);
    if (metaData != null) {
      file.setSize(metaData.getSize());
      file.setLastModified(metaData.getLastModified());
      file.setRevision(metaData.getRevision());
    }
    return read(file.getFileSystem() + PREFIX_FILE + file.getPath());
  }

  public static FileInfo readFileMetadata(FileInfo file) {
    if (file == null || file.getFileSystem() == null || file.getPath() == null) {
      return null;
    }
    String data = read(file.getFileSystem() + PREFIX_FILEMETA + file.getPath());
    if (data == null) {
      return null;
    }
    Type type = new TypeToken<FileInfo>(){}.getType();
    try {
      return mGson.fromJson(data, type);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * With isLookhead true, content and metadata are cached but the parent listing is left
   * unchanged.
   */
  public static void writeFile(FileInfo file, String text, boolean isLookhead) {
    write(file.getFileSystem() + PREFIX_FILE + file.getPath(), text);
    write(file.getFileSystem() + PREFIX_FILEMETA + file.getPath(), mGson.toJson(file));
    if (!isLookhead) {
      updateInDirectory(file);
    }
  }

  public static String readBackupFile(FileInfo file) {
    return read(file.getFileSystem() + PREFIX_BACKUP + file.getPath());
  }

  public static void deleteBackupFile(FileInfo file) {
    new File(getCacheDir(), makeFilename(file.getFileSystem() + PREFIX_BACKUP + file.getPath())).delete();
  }

  public static void writeBackupFile(FileInfo file, String text) {
    write(file.getFileSystem() + PREFIX_BACKUP + file.getPath(), text);
  }

  public static ArrayList<DelayedFsOperation> readDelayedList(String fs) {
    // With no queue stored, read returns null and Gson turns a null string into null, so callers
    // get null rather than an empty list.
    String data = read(fs + PREFIX_LIST + DELAYED);
    Type type = new TypeToken<ArrayList<DelayedFsOperation>>(){}.getType();
    try {
      return mGson.fromJson(data, type);
    } catch (Exception e) {
      return null;
    }
  }

  public static void writeDelayedList(String fs, ArrayList<DelayedFsOperation> list) {
    write(fs + PREFIX_LIST + DELAYED, mGson.toJson(list));
  }

  /**
   * For a save, the text goes to the backup entry, which the worker reads back later. An older
   * queued operation equal to this one is removed, so the new one, with attempts reset to zero,
   * moves to the end of the queue.
   */
  public static void addDelayedFsOperation(String fs, int operation, FileInfo f1, FileInfo f2, String text) {
    DelayedFsOperation op = new DelayedFsOperation(operation, f1, f2);
    if (operation == DelayedFsOperation.OPERATION_SAVE) {
      writeBackupFile(f1, text);
    }
    synchronized (sListLock) {
      ArrayList<DelayedFsOperation> list = readDelayedList(fs);
      if (list == null) {
        list = new ArrayList<>();
      } else {
        Iterator<DelayedFsOperation> i = list.iterator();
        while (i.hasNext()) {
          DelayedFsOperation dop = i.next();
          if (op.equals(dop)) {
            i.remove();
          }
        }
      }
      list.add(op);
      writeDelayedList(fs, list);
    }
  }

  /**
   * For a directory, removes every file and listing key at or under its path, but keeps the
   * parent listing. For a file, the parent listing changes only if the content entry existed.
   */
  public static void delete(FileInfo fileInfo) {
    // The content and listing keys at or under the directory match, but metadata and backup keys
    // do not, because their prefixes differ before the path.
    if (fileInfo.isDirectory()) {
      for (final File k : getCacheDir().listFiles()) {
        if ((isUnder(k.getName(), makeFilename(fileInfo.getFileSystem() + PREFIX_FILE + fileInfo.getPath()))
                || isUnder(k.getName(), makeFilename(fileInfo.getFileSystem() + PREFIX_DIRECTORY + fileInfo.getPath())))
                && !k.getName().equals(makeFilename(fileInfo.getFileSystem() + PREFIX_DIRECTORY + fileInfo.getParentDirectory()))) {
          k.delete();
        }
      }
      deleteInDirectory(fileInfo);
    } else {
      // File.delete returns false when no content was cached, which is what keeps the parent
      // listing unchanged in that case.
      if (new File(getCacheDir(), makeFilename(fileInfo.getFileSystem() + PREFIX_FILE + fileInfo.getPath())).delete()) {
        deleteInDirectory(fileInfo);
      }
    }
  }

  /**
   * Removes only the first matching entry; with no match or no listing, nothing is written and the
   * timestamp is not touched.
   */
  private static void deleteInDirectory(FileInfo fileInfo) {
    FileInfo parentDir = new FileInfo(fileInfo.getFileSystem(), fileInfo.getParentDirectory());
    long dirLastModified = lastModified(parentDir);
    ArrayList<FileInfo> list = readDirectory(parentDir, false);
    if (list == null) {
      return;
    }
    Iterator<FileInfo> iterator = list.iterator();
    while (iterator.hasNext()) {
      if (fileInfo.equalsIgnoreRevision(iterator.next())) {
        iterator.remove();
        writeDirectory(parentDir, list);
        touch(parentDir, dirLastModified);
        return;
      }
    }
  }

  /**
   * The parent listing and the metadata stay, so exists() still reports the entry while read calls
   * return null until it is rewritten.
   */
  public static void invalidate(FileInfo fileInfo) {
    (fileInfo.isDirectory() ? new File(getCacheDir(),
            makeFilename(fileInfo.getFileSystem() + PREFIX_DIRECTORY + fileInfo.getPath())) :
            new File(getCacheDir(), makeFilename(fileInfo.getFileSystem() + PREFIX_FILE + fileInfo.getPath()))).delete();
  }

  /**
   * Does nothing across file systems. Within one parent the entry is replaced; across parents it
   * is removed from the old listing and added to the new one. The cached keys are renamed only
   * after the listings are updated.
   */
  public static void move(FileInfo from, FileInfo to) {
    if (!from.getFileSystem().equals(to.getFileSystem())) {
      return;
    }
    if (from.getParentDirectory().equals(to.getParentDirectory())) {
      renameInDirectory(from, to);
    } else {
      deleteInDirectory(from);
      updateInDirectory(to);
    }
    rename(from, to);
  }

  private static void rename(FileInfo from, FileInfo to) {
    // A file-to-directory or directory-to-file pair renames nothing.
    if (!from.isDirectory() && !to.isDirectory()) {
      new File(getCacheDir(), makeFilename(from.getFileSystem() + PREFIX_FILE + from.getPath()))
              .renameTo(new File(getCacheDir(), makeFilename(to.getFileSystem() + PREFIX_FILE + to.getPath())));
    }
    else if (from.isDirectory() && to.isDirectory()) {
      String temp;
      String fromDir = makeFilename(from.getFileSystem() + PREFIX_DIRECTORY + from.getPath());
      String toDir = makeFilename(to.getFileSystem() + PREFIX_DIRECTORY + to.getPath());
      String fromFile = makeFilename(from.getFileSystem() + PREFIX_FILE + from.getPath());
      String toFile = makeFilename(to.getFileSystem() + PREFIX_FILE + to.getPath());
      for (final File k : getCacheDir().listFiles()) {
        if (isUnder(k.getName(), fromDir)) {
          // Keeps the suffix under the old key: moving "/A" to "/C" turns
          // "drive%2Fdirectory%2FA%2FB" into "drive%2Fdirectory%2FC%2FB".
          temp = toDir + k.getName().substring(fromDir.length());
          k.renameTo(new File(getCacheDir(), temp));
        } else if (isUnder(k.getName(), fromFile)) {
          temp = toFile + k.getName().substring(fromFile.length());
          k.renameTo(new File(getCacheDir(), temp));
        }        
      }
    }
  }

  /**
   * An existing entry only gets a new timestamp; its size and revision are not replaced. A new
   * entry is appended after setting lastModified on the caller's object. If the parent listing did
   * not exist, lastModified returned 0, so the new listing is stamped at the epoch and age()
   * reports it as very old.
   */
  private static void updateInDirectory(FileInfo fileInfo) {
    FileInfo parentDir = new FileInfo(fileInfo.getFileSystem(), fileInfo.getParentDirectory());
    boolean found = false;
    long dirLastModified = lastModified(parentDir);
    ArrayList<FileInfo> list = readDirectory(parentDir, false);
    if (list == null) {
      list = new ArrayList<>();
    } else {
      for (final FileInfo k : list) {
        if (k.equalsIgnoreRevision(fileInfo)) {
          found = true;
          k.setLastModified(new Date(System.currentTimeMillis()));
          break;
        }
      }
    }
    if (!found) {
      fileInfo.setLastModified(new Date(System.currentTimeMillis()));
      list.add(fileInfo);
    }
    writeDirectory(parentDir, list);
    touch(parentDir, dirLastModified);
  }

  private static void renameInDirectory(FileInfo from, FileInfo to) {
    FileInfo parentDir = new FileInfo(from.getFileSystem(), from.getParentDirectory());
    boolean found = false;
    long dirLastModified = lastModified(parentDir);
    ArrayList<FileInfo> list = readDirectory(parentDir, false);
    if (list == null) return;

    Iterator<FileInfo> iterator = list.iterator();
    while (iterator.hasNext()) {
      if (from.equalsIgnoreRevision(iterator.next())) {
        iterator.remove();
        found = true;
        break;
      }
    }
    if (found) {
      // The entry is appended at the end with the fields of to as given, instead of taking the
      // removed entry's position.
      list.add(to);
    }
    if (found) {
      writeDirectory(parentDir, list);
      touch(parentDir, dirLastModified);
    }
  }

  /**
   * The new directory's own empty listing is written first, then its entry is added to the parent.
   */
  public static void createDirectory(FileInfo fileInfo) {
    writeDirectory(fileInfo, new ArrayList<>());
    updateInDirectory(fileInfo);
  }

  public static boolean exists(FileInfo fileInfo) {
    // An empty path is the root and ends the recursion below.
    if (fileInfo.getPath().length() == 0) {
      return true;
    }
    FileInfo parentDir = new FileInfo(fileInfo.getFileSystem(), fileInfo.getParentDirectory());
    ArrayList<FileInfo> list = readDirectory(parentDir, false);
    if (list == null) {
      return false;
    }
    for (final FileInfo k : list) {
      if (k.equalsIgnoreRevision(fileInfo)) {
        // Each level must also be listed in its own parent: "/A/b.txt" needs b.txt in A's listing
        // and A in the root listing.
        return exists(parentDir);
      }
    }
    return false;
  }

  public static long lastModified(FileInfo file) {
    // File.lastModified gives 0 for an entry that is not cached.
    return (file.isDirectory() ? new File(getCacheDir(),
            makeFilename(file.getFileSystem() + PREFIX_DIRECTORY + file.getPath())) :
            new File(getCacheDir(), makeFilename(file.getFileSystem() + PREFIX_FILE + file.getPath()))).lastModified();
  }

  /**
   * For an uncached entry this is the current time in milliseconds, which is far beyond the
   * seven-day limit.
   */
  public static long age(FileInfo file) {
    return System.currentTimeMillis() - lastModified(file);
  }

  /**
   * Sets the timestamp of the listing for directories and of the content entry for files.
   */
  public static void touch(FileInfo file, long at) {
    (file.isDirectory() ? new File(getCacheDir(),
            makeFilename(file.getFileSystem() + PREFIX_DIRECTORY + file.getPath())) :
            new File(getCacheDir(), makeFilename(file.getFileSystem() + PREFIX_FILE + file.getPath()))).setLastModified(at);
  }

  public static void touch(FileInfo file) {
    touch(file, System.currentTimeMillis());
  }

  public static void deprecate(String fs) {
    long now = System.currentTimeMillis();
    // Only content, listing and metadata keys are considered; backups and the delayed queue are
    // never expired here.
    for (final File f : getCacheDir().listFiles()) {
      if (!f.getName().startsWith(makeFilename(fs + PREFIX_FILE))
              && !f.getName().startsWith(makeFilename(fs + PREFIX_DIRECTORY))
              && !f.getName().startsWith(makeFilename(fs + PREFIX_FILEMETA))) {
        continue;
      }
      // The limit is 604,800,000 ms, so an entry last written eight days ago is deleted and one
      // written six days ago is kept.
      if (now - f.lastModified() > MAX_CACHE_AGE) {
        f.delete();
      }
    }
  }
}
