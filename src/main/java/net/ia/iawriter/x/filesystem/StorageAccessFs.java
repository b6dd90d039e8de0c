/*
 * Treats documents picked through the Android storage access framework as a file system that reads
 * and writes single documents by content URI. load fills in the name and size from the URI path
 * and a provider query, then reads the whole stream into memory and decodes it. save truncates the
 * document and writes the text. Listing, search, existence checks, moves, renames, deletes and
 * restores return empty lists or false, and the link and sync hooks do nothing, while the status
 * methods report it linked, active and synced. The static helpers map a document id to a
 * MediaStore table and read its file path column.
 */
package net.ia.iawriter.x.filesystem;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.loader.content.CursorLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;

import timber.log.Timber;

public class StorageAccessFs implements FileSystem {

    private final WriterApplication mApplication;
    private static final int MIN_CHARSET_CONFIDENCE = 40;
    public final static String ID = "saf";

    public StorageAccessFs(WriterApplication application) {
        this.mApplication = application;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        // The long and short names use the same string resource, so both labels read the same.
        return mApplication.getString(R.string.action_open_from);
    }

    @Override
    public String getShortName() {
        return mApplication.getString(R.string.action_open_from);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_public;
    }

    @Override
    public int getGrayIcon() {
        return getIcon();
    }

    @Override
    public boolean isCloudFs() {
        // Reported as a cloud file system even though no linking or syncing is done here.
        return true;
    }

    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isLinked() {
        return true;
    }

    // Documents opened through the storage access framework cannot be listed
    private ArrayList<FileInfo> fileList(FileInfo directory, boolean directoriesOnly) {

        ArrayList<FileInfo> list = new ArrayList<>();

        return list;
    }

    @Override
    public ArrayList<FileInfo> fileList(FileInfo directory) {
        return fileList(directory, false);
    }

    public ArrayList<FileInfo> fileSearch(String filter) {
        ArrayList<FileInfo> list = new ArrayList<>();

        return list;
    }

    @Override
    public ArrayList<FileInfo> directoryList(FileInfo directory) {
        return fileList(directory, true);
    }

    @Override
    public boolean exists(FileInfo file) {
        return false;
    }

    @Override
    public FileInfo getMetadata(FileInfo fileInfo) {
        // Returns the same object unchanged; its name and size are refreshed only when load runs
        // readFileMetadata.
        return fileInfo;
    }

    public long size(FileInfo file) {
        // No provider call is made; this is whatever size load last stored on the FileInfo, or its
        // initial value if load has not run.
        return file.getSize();
    }

    /**
     * Reads until end of stream in 1024-byte chunks and copies only the nRead bytes each read
     * returns, so a short read adds no stale bytes; for a 2500-byte document the reads could
     * return 1024, 1024, 452 and then -1.
     */
    private byte[] readInputStreamRaw(InputStream is) throws IOException {
        int nRead;
        byte[] data = new byte[1024];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while ((nRead = is.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

    private void readFileMetadata(FileInfo file) {
        // First we fill the filename, then if possible we use the query
        String path = file.getUri().getPath();
        // get the  file name with extension
        int cut = path.lastIndexOf('/');
        if (cut != -1) {
            path = path.substring(cut + 1);
        }
        file.setName(path);
        // Get the display name and size

        Cursor returnCursor =
                mApplication.getContentResolver().query(file.getUri(), null, null, null, null, null);

        if (returnCursor != null) {
            try {
                // An empty cursor, or one without a display-name column, leaves the path-derived
                // name in place; an empty cursor also keeps the previous size.
                if (returnCursor.moveToFirst()) {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        file.setName(returnCursor.getString(nameIndex));
                    }
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    if (!returnCursor.isNull(sizeIndex)) {
                        // The size is read as a string and parsed, so a non-numeric value throws
                        // NumberFormatException, which load catches.
                        file.setSize(Long.parseLong(returnCursor.getString(sizeIndex)));
                    }
                }
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
        }
    }

    /**
     * Returns the decoded text, or null after logging if either step fails.
     */
    public String load(FileInfo file) {
        try {
            // Metadata is read first; a failed query or a bad size value makes load return null
            // before the content is opened.
            readFileMetadata(file);
        } catch (Exception e) {
            Timber.e(e, "exception");
            return null;
        }
        // Try-with-resources closes the stream on every path; a null stream is turned into an
        // exception so the same catch logs it and returns null.
        try (InputStream is = mApplication.getContentResolver().openInputStream(file.getUri())) {
            if (is != null) {
                // Content is always decoded as UTF-8
                return new String(readInputStreamRaw(is), StandardCharsets.UTF_8);
            } else {
                throw new NullPointerException("input stream is null");
            }
        } catch (Exception e) {
            Timber.e(e, "exception");
            return null;
        }
    }

    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Audio.Media.DATA};
        CursorLoader loader = new CursorLoader(WriterApplication.getContext(), contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /**
     * Only the part before the first colon picks the table and the part after it is matched
     * against _id; for "image:42" the images table is queried with _id = 42, and any type other
     * than image, video or audio uses the general external files table.
     */
    public static String getRealPath(Uri uri) {
        // Document ids have the form "<type>:<id>"
        String[] wholeID = DocumentsContract.getDocumentId(uri).split(":");
        String id = wholeID[0];
        Uri contentUri;
        switch (id) {
            case "image":
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case "video":
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case "audio":
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                contentUri = MediaStore.Files.getContentUri("external");
        }
        String selection = "_id=?";
        String[] selectionArgs = new String[]{wholeID[1]};
        return getDataColumn(WriterApplication.getContext(), contentUri, selection, selectionArgs);
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query finds nothing or
     * throws; the cursor is closed in finally on every path.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {

        Cursor cursor = null;
        String column = MediaStore.Files.FileColumns.DATA;
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                String path = cursor.getString(column_index);

                if (!path.startsWith("content://")
                        && (path.startsWith("/") || path.startsWith("file://"))) {
                    return path;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Opens the document in "wt" mode and writes the text encoded with the platform default
     * charset, which is UTF-8 on Android. Any exception is logged and gives false.
     */
    public boolean save(FileInfo file, String content) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = mApplication.getContentResolver().
                    openFileDescriptor(file.getUri(), "wt");
            try (FileOutputStream fileOutputStream =
                    new FileOutputStream(pfd.getFileDescriptor())) {
                fileOutputStream.write(content.getBytes());
            }
            pfd.close();
            return true;
        } catch (SecurityException e) {
            Timber.e(e, "exception");
            return false;
        } catch (Exception e) {
            Timber.e(e, "exception");
            return false;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * No directory operations are offered, because documents here are reached one at a time by
     * URI.
     */
    public boolean canRenameDirectory() {
        return false;
    }

    public boolean canDeleteDirectory() {
        return false;
    }

    public boolean canCreateDirectory() {
        return false;
    }

    public boolean canMoveDirectory() {
        return false;
    }

    /**
     * The listener methods keep nothing, so no change events are ever sent.
     */
    public void addFileListener(Listener listener, FileInfo file) {
    }

    public void removeFileListener() {
    }

    public void addPathListener(Listener listener, FileInfo path) {
    }

    public void removePathListener() {
    }

    /**
     * The link hooks do nothing, matching isLinked always returning true.
     */
    @Override
    public void startLink(Activity activity, int requestCode) {

    }

    @Override
    public void linkSuccess() {

    }

    @Override
    public void linkFail() {

    }

    @Override
    public void unlink() {

    }

    @Override
    public void syncCloud(FileInfo file_info) {

    }

    public void syncDrive(FileInfo file_info) {

    }

    @Override
    public void requestSync() {

    }

    @Override
    public boolean hasSynced() {
        // Always true, so callers never wait for a sync from this file system.
        return true;
    }

    @Override
    public boolean move(FileInfo src, FileInfo dest) {
        // Move, rename, create, delete and restore are all refused with false.
        return false;
    }

    public boolean rename(FileInfo file, FileInfo newName) {

        return false;
    }

    @Override
    public boolean createDirectory(FileInfo fileInfo) {
        return false;
    }


    @Override
    public boolean delete(FileInfo file) {
        return false;
    }


    @Override
    public boolean deletePermanently(FileInfo file) {
        return false;
    }

    @Override
    public boolean restore(FileInfo file) {
        return false;
    }

    @Override
    public boolean restoreBackupFile(FileInfo backupFile, FileInfo destFileInfo) {
        return false;
    }
}
