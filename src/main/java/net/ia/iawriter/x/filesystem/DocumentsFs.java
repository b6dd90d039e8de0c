/*
 * Stores documents as plain files under the app's private files directory and keeps a trash folder
 * beside that directory. Callers pass paths as FileInfo directories such as "/notes", relative to
 * that root, and getFile and the trash helpers map them onto real files. Deleting copies an entry
 * to the matching place under trash, removes the original, and appends a record to a JSON list
 * kept in shared preferences. Restoring and permanent deletion find that record by name and
 * original directory. When a copy meets an existing name, copyDirectory adds a time-of-day suffix
 * and hands the new name to delete through a static field. Loads and saves hold
 * FileManager.sDataLock, and most changes notify the backup service.
 */
package net.ia.iawriter.x.filesystem;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

public class DocumentsFs implements FileSystem {
    protected final WriterApplication mApplication;
    String mId;
    /**
     * Root of all document paths. It is the canonical files directory, so the prefix check in
     * searchRecursive matches the canonical paths of the files it finds.
     */
    String mWorkingPath;
    public final static String ID = "documents";
    /**
     * Shared-preferences key for the JSON array of FileInfo records describing entries now in
     * trash.
     */
    public static String DOCUMENT_DELETED_FILE = "document_deleted_file";
    /**
     * Static, so every instance shares it. copyDirectory sets it when a clash forces a rename, and
     * delete or restore clear it after use. For a folder it holds the full renamed path; for a
     * file, only the new file name.
     */
    private static String changeFileName ="";
    /**
     * Trash root, a sibling of the working path. It stays empty if the working path has no slash.
     */
    String mTrashWorkingPath = "";
    private Gson gson = new Gson();
    /**
     * Gson target type, so the stored JSON array comes back as a List of FileInfo.
     */
    private java.lang.reflect.Type type = new TypeToken<List<FileInfo>>() {
    }.getType();

    DocumentsFs(WriterApplication application) {
        mApplication = application;
        mId = ID;
        try {
            // The canonical path resolves links so later prefix checks match. If resolving fails,
            // the plain path is used instead.
            mWorkingPath = application.getFilesDir().getCanonicalPath();
        } catch (Exception e) {
            mWorkingPath = mApplication.getFilesDir().getPath();
        }

        // Replaces the last path segment with "trash", e.g. "/data/x/files" becomes
        // "/data/x/trash".
        int index = mWorkingPath.lastIndexOf("/");
        if (index != -1) {
            mTrashWorkingPath = mWorkingPath.substring(0, index + 1) + "trash";
        }
    }

    @Override
    public String getName() {
        return mApplication.getString(R.string.internal_fs_name);
    }

    @Override
    public String getShortName() {
        return mApplication.getString(R.string.internal_fs_name_short);
    }

    @Override
    public int getGrayIcon() {
        return getIcon();
    }


    /**
     * Lists one level of dir. Returns an empty list when the folder cannot be listed, because
     * listFiles gives null for a missing or non-directory path. Folders are included with their
     * totals; files are included only when not listing folders alone and their name has a text,
     * CSV or source-code extension.
     */
    private ArrayList<FileInfo> fileList(FileInfo dir, boolean listOnlyDirectories) {
        ArrayList<FileInfo> files = new ArrayList<>();

        File folder = getFile(dir);
        File[] listOfFiles = folder.listFiles();
        if (listOfFiles == null)
            return files;
        for (File file : listOfFiles) {
            // Entries with these names are skipped, along with hidden entries below.
            if (file.getName().endsWith(".Fabric") || file.getName().endsWith(".crashlytics") || file.getName().equals("leakcanary")) {
                continue;
            }
            if (!file.isHidden()) {
                if (file.isDirectory()) {
                    files.add(createFileInfo(dir, file));
                } else {
                    if (!listOnlyDirectories && (FileInfo.hasTextExtension(file.getName()) || FileInfo.hasCSVExtension(file.getName()) || FileInfo.hasSourceCodeExtension(file.getName()))) {
                        files.add(createFileInfo(dir, file));
                    }
                }
            }
        }

        // A folders-only listing gets a ".." entry for going up, except at the root, where the
        // directory string is "/" or empty.
        if (listOnlyDirectories) {
            if (dir.getDirectory().length() > 1) {
                files.add(new FileInfo(mId, "..", false, false, false));
            }
        }

        return files;
    }

    /**
     * A file keeps the parent's directory and its own name. A folder gets the joined path as its
     * directory with one slash between parts, e.g. parent "/" with "work" gives "/work", and
     * parent "/work" with "notes" gives "/work/notes".
     */
    private FileInfo createFileInfo(FileInfo parent, File file) {
        if (!file.isDirectory()) {
            return new FileInfo(mId, parent.getDirectory(), file.getName(), file.length(), new Date(file.lastModified()));
        } else {
            if (parent.getDirectory().endsWith("/")) {
                FileInfo f = new FileInfo(mId, parent.getDirectory() + file.getName(), canRenameDirectory(), canDeleteDirectory(), canMoveDirectory());
                f.setLastModified(new Date(file.lastModified()));
                determineFolderExtraAttributes(file, f);
                return f;
            } else {
                FileInfo f = new FileInfo(mId, parent.getDirectory() + "/" + file.getName(), canRenameDirectory(), canDeleteDirectory(), canMoveDirectory());
                f.setLastModified(new Date(file.lastModified()));
                determineFolderExtraAttributes(file, f);
                return f;
            }
        }
    }

    /**
     * Walks the whole subtree, adding the length of every text, CSV or source file to folderInfo's
     * size. It also raises folderInfo's date to the newest such file. Nested folders feed the same
     * folderInfo, so the totals cover all levels. The caller sets the folder's own date first, so
     * the result is never older than the folder.
     */
    private void determineFolderExtraAttributes(File folder,
                                                FileInfo folderInfo) {

        File[] folderContents = folder.listFiles();
        if (folderContents != null) {
            for (File entry : folderContents) {
                if (entry.isFile() && (FileInfo.hasTextExtension(entry
                        .getName())
                        || FileInfo.hasCSVExtension(entry.getName()) || FileInfo.hasSourceCodeExtension(entry.getName()))) {
                    folderInfo.setSize(folderInfo.getSize() + entry.length());

                    long folderLastModifedTime = folderInfo.getLastModified()
                            .getTime();
                    if (entry.lastModified() > folderLastModifedTime) {
                        folderInfo.setLastModified(new Date(entry
                                .lastModified()));
                    }
                } else if (entry.isDirectory()) {
                    determineFolderExtraAttributes(entry, folderInfo);
                }
            }
        }
    }

    @Override
    public ArrayList<FileInfo> fileList(FileInfo dir) {
        return fileList(dir, false);
    }


    /**
     * Depth-first search for documents whose name contains query, ignoring case in the default
     * locale. visited holds the canonical paths of folders already entered, so a link pointing
     * back up the tree is not followed again. An exception ends the scan of the current folder
     * only; the levels above go on with their remaining entries.
     */
    private void searchRecursive(File dir, String query, ArrayList<FileInfo> result, ArrayList<String> visited) {
        File[] dirList = dir.listFiles();
        if (dirList == null) {
            return;
        }
        for (File f : dirList) {
            try {
                if (f.isDirectory()) {
                    if (!visited.contains(f.getCanonicalPath())) {
                        visited.add(f.getCanonicalPath());
                        searchRecursive(f.getCanonicalFile(), query, result, visited);
                    }
                } else if (FileInfo.hasTextExtension(f.getName()) || FileInfo.hasCSVExtension(f.getName()) || FileInfo.hasSourceCodeExtension(f.getName())) {
                    if (f.getName().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                        // Turns the canonical path into a directory relative to the root. With
                        // root "/r", "/r/notes/a.txt" gives "/notes/a.txt", then "/notes/", then
                        // "/notes". A file at the root ends as "/".
                        String directory = f.getCanonicalPath();
                        if (directory.startsWith(mWorkingPath))
                            directory = directory.substring(mWorkingPath.length());

                        if (directory.endsWith(f.getName()))
                            directory = directory.substring(0, directory.length() - f.getName().length());

                        if (directory.endsWith("/") && directory.length() > 1)
                            directory = directory.substring(0, directory.length() - 1);

                        result.add(new FileInfo(mId, directory, f.getName(), f.length(), new Date(f.lastModified())));
                    }
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Matches the query against file names under the whole working tree, not against file
     * contents.
     */
    @Override
    public ArrayList<FileInfo> fileSearch(String query) {
        ArrayList<FileInfo> result = new ArrayList<>();
        ArrayList<String> visited = new ArrayList<>();
        searchRecursive(new File(mWorkingPath), query, result, visited);
        return result;
    }

    /**
     * Returns folders only, plus a ".." entry below the root.
     */
    @Override
    public ArrayList<FileInfo> directoryList(FileInfo dir) {
        return fileList(dir, true);
    }

    @Override
    public long size(FileInfo document) {
        File file = getFile(document);
        return file.length();
    }

    /**
     * Removes everything inside folder, depth first. Each subfolder is emptied and then removed,
     * because File.delete removes only empty folders. Child paths get one slash between parts, as
     * in createFileInfo.
     */
    private void makeEmpty(FileInfo folder) {
        File file = getFile(folder);
        for (File f : file.listFiles()) {
            if (f.isDirectory()) {
                FileInfo fullPath;
                if (folder.getDirectory().endsWith("/")) {
                    fullPath = new FileInfo(mId, folder.getDirectory() + f.getName());
                } else {
                    fullPath = new FileInfo(mId, folder.getDirectory() + "/" + f.getName());
                }
                makeEmpty(fullPath);
                deleteDocument(fullPath);
            } else {
                deleteDocument(new FileInfo(mId, folder.getDirectory(), f.getName()));
            }
        }
    }

    /**
     * Moves an entry to trash. It copies the entry to the matching trash path, empties the
     * original if it is a folder, records it in the deleted list, and then deletes the original.
     * The record is stored before that last delete, whose result is returned. An IOException from
     * the copy returns false with nothing recorded.
     */
    @Override
    public boolean delete(FileInfo thatFile) {
        BackupManager.dataChanged(mApplication.getPackageName());
        File file = getFile(thatFile);
        String trashPath = convertToTrashDirectory(thatFile);
        File f = new File(trashPath);
        try {
            copyDirectory(file, f);
            if (thatFile.isDirectory())
                makeEmpty(thatFile);

            String listDeleted = mApplication.mSharedPref.getString(DOCUMENT_DELETED_FILE, "");

            List<FileInfo> listFileInfo = gson.fromJson(listDeleted, type);

            if (listFileInfo == null) {
                listFileInfo = new ArrayList<>();
            }

            // A clash in trash renamed the copy. For a folder, the shown directory becomes the
            // last segment of the renamed path, with its leading slash, and the real directory is
            // that path with the trash root removed. For a file, the name changes and the real
            // directory stays the original one.
            if (! changeFileName.isEmpty()) {
                if (thatFile.isDirectory()) {
                    int index = changeFileName.lastIndexOf("/");
                    if (index != -1) {
                        thatFile.setDirectory(changeFileName.substring(index));
                    }
                    thatFile.setRealDirectory(changeFileName.replaceFirst(mTrashWorkingPath, ""));
                } else {
                    thatFile.setName(changeFileName);
                    thatFile.setRealDirectory(thatFile.getDirectory());
                    String tmpPath = thatFile.getDirectory();
                    int index = tmpPath.lastIndexOf("/");
                    if (index != -1) {
                        thatFile.setDirectory(tmpPath.substring(index));
                    }
                }

                // Cleared so the next delete does not reuse this rename.
                changeFileName ="";
            } else {
                // Without a clash, the real directory keeps the full original path and the shown
                // directory keeps only its last segment. For example, "/work/notes" is stored with
                // real directory "/work/notes" and directory "/notes", while "/" stays "/".
                thatFile.setRealDirectory(thatFile.getDirectory());

                String tmpPath = thatFile.getDirectory();
                int index = tmpPath.lastIndexOf("/");

                if (index != -1) {
                    thatFile.setDirectory(tmpPath.substring(index));
                }
            }

            listFileInfo.add(thatFile);

            SharedPreferences.Editor newPreferences = mApplication.mSharedPref.edit();
            newPreferences.putString(DOCUMENT_DELETED_FILE, gson.toJson(listFileInfo));
            newPreferences.apply();

            return file.delete();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Puts a trashed entry back at its real directory. The shown directory is swapped for the real
     * one so getFileFromTrash and convertToDocumentDirectory resolve the right paths, and it is
     * put back before the record is removed. Returns true only when the trash copy is deleted. In
     * that case, every record with the same name and real directory leaves the list.
     */
    @Override
    public boolean restore(FileInfo thatFile) {
        BackupManager.dataChanged(mApplication.getPackageName());

        String tmpFolder = thatFile.getDirectory();

        thatFile.setDirectory(thatFile.getRealDirectory());
        File fileDeleted = getFileFromTrash(thatFile);

        String dir = convertToDocumentDirectory(thatFile);

        File directory = new File(dir);

        try {
            copyDirectory(fileDeleted, directory);
            // A clash at the old place renames the restored copy. That name is not delete()'s to
            // record, so it is dropped here.
            changeFileName = "";
            if (thatFile.isDirectory())
                makeEmptyTrash(thatFile);

            // For a folder, this succeeds only if makeEmptyTrash removed everything inside it.
            if (fileDeleted.delete()) {
                String listDeleted = mApplication.mSharedPref.getString(DOCUMENT_DELETED_FILE, "");

                List<FileInfo> listFileInfo = gson.fromJson(listDeleted, type);

                if (listFileInfo == null) {
                    listFileInfo = new ArrayList<>();
                }


                thatFile.setDirectory(tmpFolder);
                listFileInfo.removeIf(fileInfo -> thatFile.getName().equals(fileInfo.getName()) && thatFile.getRealDirectory().equals(fileInfo.getRealDirectory()));

                SharedPreferences.Editor newPreferences = mApplication.mSharedPref.edit();
                newPreferences.putString(DOCUMENT_DELETED_FILE, gson.toJson(listFileInfo));

                newPreferences.apply();
                return true;
            }

        } catch (IOException e) {
            return false;
        }

        return false;
    }

    /**
     * Writes srcFile's in-memory content as UTF-8 to the file at desFile, creating or truncating
     * it. Returns false on an IO error.
     */
    @Override
    public boolean restoreBackupFile(FileInfo srcFile, FileInfo desFile) {
        BackupManager.dataChanged(mApplication.getPackageName());
        File directory = getFile(desFile);
        try (FileOutputStream mOut = new FileOutputStream(directory)) {
            mOut.write(srcFile.getContent().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes at once, with no trash copy and no record. Folders are emptied first, because
     * File.delete needs them empty.
     */
    public boolean deleteDocument(FileInfo thatFile) {
        BackupManager.dataChanged(mApplication.getPackageName());
        if (thatFile.isDirectory()) {
            makeEmpty(thatFile);
        }
        File file = getFile(thatFile);
        return file.delete();
    }

    /**
     * Same as deleteDocument, but resolves paths inside the trash tree.
     */
    private boolean deleteTrash(FileInfo folder) {
        BackupManager.dataChanged(mApplication.getPackageName());
        if (folder.isDirectory()) {
            makeEmptyTrash(folder);
        }
        File file = getFileFromTrash(folder);
        return file.delete();
    }

    /**
     * Removes a trashed entry for good. As in restore, the real directory is swapped in to locate
     * the trash copy. On success, the shown directory is put back and matching records leave the
     * list; on failure, the list is untouched.
     */
    @Override
    public boolean deletePermanently(FileInfo thatFile) {
        String tmpFolder = thatFile.getDirectory();
        thatFile.setDirectory(thatFile.getRealDirectory());
        if (deleteTrash(thatFile)) {
            String listDeleted = mApplication.mSharedPref.getString(DOCUMENT_DELETED_FILE, "");

            List<FileInfo> listFileInfo = gson.fromJson(listDeleted, type);

            if (listFileInfo == null) {
                listFileInfo = new ArrayList<>();
            }


            thatFile.setDirectory(tmpFolder);
            listFileInfo.removeIf(fileInfo -> thatFile.getName().equals(fileInfo.getName()) && thatFile.getRealDirectory().equals(fileInfo.getRealDirectory()));

            SharedPreferences.Editor newPreferences = mApplication.mSharedPref.edit();
            newPreferences.putString(DOCUMENT_DELETED_FILE, gson.toJson(listFileInfo));
            newPreferences.apply();

            return true;

        }
        return false;
    }

    /**
     * Copies a file or a whole folder tree to targetLocation without reusing an existing target
     * name: on a clash, it appends a space and the current time as HH.mm.ss. A rename is recorded
     * in changeFileName only while that field is empty.
     */
    private void copyDirectory(File sourceLocation, File targetLocation)
            throws IOException {
        //IN case file or directory are duplicated
        String targetPath;
        try {
            targetPath = targetLocation.getCanonicalPath();
        } catch (Exception e) {
            targetPath = targetLocation.getPath();
        }
        // Splits the target into its parent path, with trailing slash, and its last segment, e.g.
        // "/t/work/notes" gives "/t/work/" and "notes".
        int indexStartName = targetPath.lastIndexOf("/") + 1;
        String directoryPath = targetPath.substring(0, indexStartName);

        if (sourceLocation.isDirectory()) {
            if (targetLocation.exists()) {
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH.mm.ss");
                LocalDateTime now = LocalDateTime.now();
                // Folders take the suffix at the end, e.g. "notes" at 14:05:09 becomes "notes
                // 14.05.09". The full path is recorded.
                targetLocation = new File(directoryPath + targetPath.substring(indexStartName) + " " + dtf.format(now));
                if (changeFileName.isEmpty())
                    changeFileName = directoryPath + targetPath.substring(indexStartName) + " " + dtf.format(now);
            }
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            // Children are copied into the target after any rename, so nested entries follow the
            // new name.
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            String fileName = targetPath.substring(indexStartName);

            // Files take the suffix before the last dot, e.g. "draft.md" becomes "draft
            // 14.05.09.md" and "README" becomes "README 14.05.09". Only the file name is recorded.
            int dotIndex = fileName.lastIndexOf(".");
            String nameOnly = dotIndex == -1 ? fileName : fileName.substring(0, dotIndex);
            String extension = dotIndex == -1 ? "" : fileName.substring(dotIndex);

            if (targetLocation.exists()) {
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH.mm.ss");
                LocalDateTime now = LocalDateTime.now();
                targetLocation = new File(directoryPath + nameOnly + " " + dtf.format(now) + extension);
                if (changeFileName.isEmpty())
                    changeFileName = nameOnly + " " + dtf.format(now) + extension;
            }

            // Missing parent folders are created so a file can land in a trash path that does not
            // exist yet.
            File parent = targetLocation.getParentFile();
            if (parent != null) {
                if (!parent.exists() && !parent.mkdirs()) {
                    throw new IOException("Cannot create dir " + parent.getAbsolutePath());
                }
            }
            try (InputStream in = new FileInputStream(sourceLocation);
                 OutputStream out = new FileOutputStream(targetLocation)) {

                // Copy the bits from instream to outstream
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                // Keeps the source's modification time, so dates shown for trashed or restored
                // items match the original.
                targetLocation.setLastModified(sourceLocation.lastModified());
            }
        }
    }

    /**
     * Trash counterpart of getFile, returned as a string. A directory that starts with "/" and is
     * longer than one character is appended to the trash root; otherwise the root itself is used.
     * Files add "/" and their name.
     */
    private String convertToTrashDirectory(FileInfo f) {
        String dir = mTrashWorkingPath;
        if (f.getDirectory().length() > 1 && f.getDirectory().indexOf("/") == 0) {
            if (dir.endsWith("/")) {
                dir += f.getDirectory();
            } else {
                dir += "/" + f.getDirectory();
            }
        }
        if (f.isDirectory()) {
            return dir;
        } else {
            return dir + "/" + f.getName();
        }
    }

    /**
     * Builds the original path from the real directory recorded at delete time. It appends that
     * directory, which already starts with "/", directly to the files directory, resolved again
     * here.
     */
    private String convertToDocumentDirectory(FileInfo f) {
        String dir;
        try {
            dir = mApplication.getFilesDir().getCanonicalPath();
        } catch (Exception e) {
            dir = mApplication.getFilesDir().getPath();
        }

        if (f.getRealDirectory().length() > 1 && f.getRealDirectory().indexOf("/") == 0) {
            dir += f.getRealDirectory();
        }

        if (f.isDirectory()) {
            return dir;
        } else {
            return dir + "/" + f.getName();
        }
    }

    @Override
    public boolean exists(FileInfo document) {
        return getFile(document).exists();
    }

    @Override
    public boolean rename(FileInfo f1, FileInfo f2) {
        BackupManager.dataChanged(mApplication.getPackageName());
        // File.renameTo reports failure by returning false rather than throwing.
        return getFile(f1).renameTo(getFile(f2));
    }

    /**
     * Works like makeEmpty but inside the trash tree, removing each entry through deleteTrash.
     */
    private void makeEmptyTrash(FileInfo folder) {
        File file = getFileFromTrash(folder);
        for (File f : file.listFiles()) {
            if (f.isDirectory()) {
                FileInfo fullPath;
                if (folder.getDirectory().endsWith("/")) {
                    fullPath = new FileInfo(mId, folder.getDirectory() + f.getName());
                } else {
                    fullPath = new FileInfo(mId, folder.getDirectory() + "/" + f.getName());
                }
                makeEmptyTrash(fullPath);
                deleteTrash(fullPath);
            } else {
                deleteTrash(new FileInfo(mId, folder.getDirectory(), f.getName()));
            }
        }
    }

    /**
     * Maps f into the trash tree the way getFile maps documents. The directory is appended with no
     * extra slash.
     */
    private File getFileFromTrash(FileInfo f) {
        String dir = mTrashWorkingPath;

        if (f.getDirectory().length() > 1 && f.getDirectory().indexOf("/") == 0) {
            dir += f.getDirectory();
        }

        if (f.isDirectory()) {
            return new File(dir);
        } else {
            return new File(dir, f.getName());
        }
    }

    /**
     * A move is a rename to a path in another directory, so it returns the same result.
     */
    @Override
    public boolean move(FileInfo f1, FileInfo f2) {
        return rename(f1, f2);
    }

    /**
     * Reads the document as UTF-8, line by line, under the lock that save also holds. Each line
     * gets a "\n", so a non-empty result always ends with one and "\r\n" becomes "\n", e.g.
     * "a\r\nb" loads as "a\nb\n". Any failure, such as a missing file, returns null.
     */
    @Override
    public String load(FileInfo document) {
        try {
            synchronized (FileManager.sDataLock) {
                StringBuilder sb = new StringBuilder("");
                String line;

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getFile(document)), StandardCharsets.UTF_8))) {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append('\n');
                    }
                }

                return sb.toString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the file with text as UTF-8 while holding the data lock. The backup service is
     * notified only after a successful write; any exception returns false.
     */
    @Override
    public boolean save(FileInfo document, String text) {
        try {
            synchronized (FileManager.sDataLock) {
                try (FileOutputStream outputStream = new FileOutputStream(getFile(document))) {
                    outputStream.write(text.getBytes(StandardCharsets.UTF_8));
                }

                BackupManager.dataChanged(mApplication.getPackageName());
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Saves the text beside the document under the first free numbered name that FileAccessService
     * picks for its name without extension, with the data lock held.
     */
    public boolean saveExistFile(FileInfo document, String text) {
        try {
            synchronized (FileManager.sDataLock) {
                FileInfo file = new FileAccessService().getSafeFile(mApplication.mFileManager, document.getUUID(),
                        document.getFileSystem(), document.getDirectory(),
                        document.getNameWithoutExtension());

                return mApplication.mFileManager.save(file, text);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps a FileInfo onto the working root. Only a directory longer than one character that
     * starts with "/" is appended, so "", "/" and relative strings all map to the root. For
     * example, directory "/notes" with name "a.txt" resolves to the root plus "/notes/a.txt", and
     * a folder FileInfo resolves to the folder itself.
     */
    private File getFile(FileInfo f) {
        String dir = mWorkingPath;

        if (f.getDirectory().length() > 1 && f.getDirectory().indexOf("/") == 0) {
            if (dir.endsWith("/")) {
                dir += f.getDirectory();
            } else {
                dir += "/" + f.getDirectory();
            }
        }

        if (f.isDirectory()) {
            return new File(dir);
        } else {
            return new File(dir, f.getName());
        }
    }

    /**
     * Returns false for an existing path. File.mkdir creates one level only, so the parent must
     * already exist.
     */
    @Override
    public boolean createDirectory(FileInfo directory) {
        if (exists(directory)) {
            return false;
        }

        return getFile(directory).mkdir();
    }

    /**
     * Local files are not watched, so listener registration does nothing.
     */
    @Override
    public void addFileListener(Listener listener, FileInfo document) {

    }

    @Override
    public void addPathListener(Listener listener, FileInfo document) {

    }

    /**
     * This file system allows every folder operation.
     */
    @Override
    public boolean canCreateDirectory() {
        return true;
    }

    @Override
    public boolean canDeleteDirectory() {
        return true;
    }

    @Override
    public boolean canMoveDirectory() {
        return true;
    }

    @Override
    public boolean canRenameDirectory() {
        return true;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_phone_android;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public FileInfo getMetadata(FileInfo document) {
        return document;
    }

    /**
     * Local storage needs no linking or syncing, so these methods report a ready state and the
     * hooks below do nothing.
     */
    @Override
    public boolean hasSynced() {
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isCloudFs() {
        return false;
    }

    @Override
    public boolean isLinked() {
        return true;
    }

    @Override
    public void linkFail() {
    }

    @Override
    public void linkSuccess() {
    }

    @Override
    public void removeFileListener() {

    }

    @Override
    public void removePathListener() {

    }

    @Override
    public void requestSync() {
    }

    @Override
    public void startLink(Activity activity, int requestCode) {

    }

    @Override
    public void syncCloud(FileInfo fileInfo) {
    }

    @Override
    public void unlink() {
    }

    public void syncDrive(FileInfo fileInfo) {
    }
}
