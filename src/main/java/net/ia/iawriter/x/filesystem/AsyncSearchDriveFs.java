/*
 * Runs a Google Drive file listing on a background thread, keeps only text-like files, rebuilds
 * each file's folder path from parent IDs, and hands the list to the editor activity on the UI
 * thread. typeSearch selects both the Drive query in doInBackground and the activity callback in
 * onPostExecute. Pages of up to 1000 entries, newest first by modification time, are fetched until
 * Drive returns no next-page token. Any exception while fetching makes the task deliver null,
 * which cases 1 and 2 pass straight to the activity.
 */
package net.ia.iawriter.x.filesystem;

import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.EditorActivity;

public class AsyncSearchDriveFs extends AsyncTask<String, Void, ArrayList<FileInfo>> {

    private WriterApplication mApplication;
    private EditorActivity editorActivity;

    /**
     * 1 means name search, 2 content search, 3 recent files; doInBackground treats any value other
     * than 1 or 2 as the recent query, while onPostExecute does nothing for values outside 1 to 3.
     */
    private int typeSearch;

    public AsyncSearchDriveFs(WriterApplication application, EditorActivity activity, int typesearch){
        mApplication = application;
        editorActivity = activity;
        typeSearch = typesearch;
    }

    // Escapes backslashes and single quotes for use inside a quoted Drive query literal.
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: it's becomes it\'s.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    protected ArrayList<FileInfo> doInBackground(String... textSearch) {
        // Callers must pass at least one argument even for the recent-files search, because index
        // 0 is read unconditionally.
        String query = escapeQueryValue(textSearch[0]);
        // If this shared static client is unset, the first list call throws inside the try and the
        // task returns null.
        final Drive service = DriveFs.mService;
        ArrayList<com.google.api.services.drive.model.File> files = new ArrayList<>();
        FileList result = null;
        String querySearch = "";
        do {
            try {
                // Content search excludes name matches so it does not repeat what the name search
                // already returned; the recent query has no trashed filter.
                if (typeSearch == 1)
                    querySearch = " 'me' in owners  and trashed=false and name contains '" + query + "'";
                else if (typeSearch == 2)
                    querySearch = " 'me' in owners  and trashed=false and fullText contains '" + query + "'  and not name contains '" + query + "' ";
                else //Recent file
                    querySearch = " 'me' in owners ";

                // Only pages after the first carry the previous page's token.
                if (result != null)
                    result = service.files().list().setPageSize(1000).
                            setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId, parents)")
                            .setQ(querySearch).setPageToken(result.getNextPageToken()).setOrderBy("modifiedTime desc").execute();
                else
                    result = service.files().list().setPageSize(1000).
                            setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId, parents)")
                            .setQ(querySearch).setOrderBy("modifiedTime desc").execute();
                if (result.getFiles() != null) {
                    files.addAll(result.getFiles());
                }
            } catch (Exception ex) {
                // A failure on any page drops every page already collected.
                return null;
            }
        } while (result.getNextPageToken() != null);

        ArrayList<FileInfo> fileInfos = new ArrayList<>();
        for (com.google.api.services.drive.model.File file : files) {
            // Folders and names containing "/" are never returned, but they stay in files so
            // getFolderNameFile can still resolve folder names.
            if (!file.getName().contains("/") && !file.getMimeType().equals("application/vnd.google-apps.folder")) {
                if (FileInfo.hasTextExtension(file.getName()) || FileInfo.hasCSVExtension(file.getName()) || FileInfo.hasSourceCodeExtension(file.getName())) {
                    // A null size is stored as 0.
                    FileInfo fileInfo = new FileInfo("drive", "", file.getName(),
                            file.getSize() == null ? 0 : file.getSize(), new Date(file.getModifiedTime().getValue()));
                    fileInfo.setRevision(file.getHeadRevisionId());
                    fileInfo.setCloudId(file.getId());

                    // Parents are looked up only among the entries fetched here, so a parent
                    // folder absent from the results ends the walk and leaves the directory
                    // partial or null.
                    getFolderNameFile(fileInfo, file, files);
                    fileInfos.add(fileInfo);
                }
            }
        }

        return fileInfos;
    }

    /**
     * Prepends each found parent's name and recurses into that parent: for a file in B inside A,
     * the first step sets "/B" and the recursive step turns it into "/A/B".
     */
    private void getFolderNameFile(FileInfo fInfo, com.google.api.services.drive.model.File gFile, ArrayList<com.google.api.services.drive.model.File> allFiles) {
        List<String> parents = gFile.getParents();
        if (parents != null)
            for (String parentId : parents) {
                com.google.api.services.drive.model.File currentFile = allFiles.stream().filter(f -> f.getId().equals(parentId)).findFirst().orElse(null);
                if (currentFile != null){
                    fInfo.setDirectory("/" + currentFile.getName() + (fInfo.getDirectory() == null ? "" : fInfo.getDirectory()));
                    getFolderNameFile(fInfo, currentFile, allFiles);
                }
            }
    }

    @Override
    protected void onPostExecute(ArrayList<FileInfo> fileInfos) {
        switch (typeSearch){
            case 1 : //Search name
                editorActivity.processSearchNameDriveFs(fileInfos);
                break;
            case 2 : //Search content
                editorActivity.processSearchContentDriveFs(fileInfos);
                break;
            case 3 : //Recent files
                // For recent files, a null or empty result skips the callback and leaves the label
                // hidden.
                if (fileInfos != null && fileInfos.size() > 0) {
                    // Drive returned entries newest first and filtering keeps that order, so these
                    // are the three most recently modified matches.
                    ArrayList<FileInfo> newestThree = fileInfos.stream().limit(3).collect(Collectors.toCollection(ArrayList::new));
                    editorActivity.processSearchNameDriveFs(newestThree);
                    TextView tv = editorActivity.findViewById(R.id.text_view_recent_file);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(editorActivity.getString(R.string.dialog_recent_files));
                }
                break;
        }
    }
}
