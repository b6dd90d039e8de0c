/*
 * A ContentProvider in which query, getType and openFile all resolve a Uri the same way, through
 * file(uri), to a file in the static folder. A test sets folder first and then hands out Uris
 * whose last segment names a file there. The insert, delete and update calls change nothing and
 * report nothing done, so only reading, opening and describing documents work.
 */
package net.ia.iawriter.x.filelist;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the document provider behind ACTION_OPEN_DOCUMENT: each document is a file in
 * {@link #folder}, named by the last segment of its Uri, writable, typed by its extension.
 */
public class PickedDocumentsProvider extends ContentProvider {

    /**
     * Static, so a test can set it without a reference to the instance Android creates. It must be
     * set before any Uri is resolved.
     */
    static File folder;

    private static File file(Uri uri) {
        return new File(folder, uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};
        Object[] values = {file(uri).getName(), file(uri).length(), getType(uri), Document.FLAG_SUPPORTS_WRITE};
        // When the caller passes its own projection, the cursor has only those columns.
        // RowBuilder.add(column, value) does nothing for a column the cursor lacks, so any subset
        // of the four columns works and values for the others are dropped.
        MatrixCursor cursor = new MatrixCursor(projection == null ? columns : projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (int i = 0; i < columns.length; i++) {
            row.add(columns[i], values[i]);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Any name that does not end in .md is reported as a PDF. For example, a.md gives
        // text/markdown, while a.txt gives application/pdf.
        return uri.getLastPathSegment().endsWith(".md") ? "text/markdown" : "application/pdf";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode string such as "r" or "rw" into the open flags. A missing file,
        // opened for reading, ends in FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
