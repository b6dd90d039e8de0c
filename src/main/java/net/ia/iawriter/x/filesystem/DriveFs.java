/*
 * Stores and reads plain-text documents in Google Drive by mapping slash-separated app paths onto
 * Drive IDs. Each path segment is resolved with a name query under its parent folder, starting
 * from the "root" alias. Linking depends on a Google account credential whose account name is kept
 * in shared preferences. Account picking, Play Services repair and auth consent come back through
 * onActivityResult after this object registers itself on the active activity. Most operations
 * first call canConnect, which builds the shared static Drive client on first use. Trashed items
 * are kept as a JSON list under DRIVE_DELETED_FILE, and saves made offline are queued under
 * FILE_INFO_CACHE until syncCloud uploads them.
 */
package net.ia.iawriter.x.filesystem;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.utilities.Helpers;
import net.ia.iawriter.x.utilities.WriterActivity;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Acts both as a FileSystem backend and as the activity-result listener for the account, Play
 * Services and authorization screens it launches.
 */
public class DriveFs implements FileSystem, WriterActivity.ActivityResultListener {

    /**
     * Tag written into every FileInfo this class creates; syncCloud compares queued entries
     * against the same literal "drive".
     */
    public static final String ID = "drive";
    /**
     * Preference key for a JSON list of FileInfo entries, with their content, whose save could not
     * reach Drive.
     */
    private static final String FILE_INFO_CACHE = "FILE_INFO_CACHE";
    private static final int MIN_CHARSET_CONFIDENCE = 40;
    private WriterApplication mApplication;
    /**
     * The selected account name is the link state: null means unlinked for isLinked, isActive and
     * hasSynced.
     */
    private GoogleAccountCredential mCredential;
    private GoogleApiAvailability mAvailability;
    /**
     * Static, so one client is shared by all instances; it stays null until canConnect builds it
     * from the credential of the instance that calls it first.
     */
    public static com.google.api.services.drive.Drive mService = null;
    /**
     * Request codes that tell onActivityResult which launched screen is returning.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 7000;
    public static final int REQUEST_AUTHORIZATION = 7001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 7002;
    private Gson gson = new Gson();
    /**
     * The anonymous TypeToken subclass captures the generic type List<FileInfo>, so gson can
     * rebuild typed lists from both preference keys.
     */
    private Type type = new TypeToken<List<FileInfo>>() {}.getType();
    /**
     * Preference key for the JSON list of entries this class has moved to the Drive trash; delete,
     * deletePermanently, restore and rename keep it in step.
     */
    public static String DRIVE_DELETED_FILE = "drive_deleted_file";

    /**
     * Requests the full Drive scope, which queries across the whole drive such as fileSearch rely
     * on.
     */
    private static final String[] SCOPES = { DriveScopes.DRIVE };

    /**
     * Restores the account name saved by a previous link, so the link survives restarts; a missing
     * preference leaves the credential unlinked.
     */
    public DriveFs(WriterApplication app) {
        mApplication = app;
        mAvailability = GoogleApiAvailability.getInstance();
        // The exponential back-off lets the credential retry token fetches instead of failing on
        // the first transient error.
        mCredential = GoogleAccountCredential.usingOAuth2(app.getApplicationContext(), Arrays.asList(SCOPES))
            .setBackOff(new ExponentialBackOff())
            .setSelectedAccountName(app.mSharedPref.getString("setting.driveAccountName", null));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unregisters this listener before handling anything, so each launched screen delivers at
        // most one result here; the code that started the screen registers again if needed.
        WriterActivity activity = mApplication.getActiveActivity();
        if (activity != null) {
            activity.registerActivityResultListener(null);
        }

        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES : {
                // A successful Play Services repair continues the link flow; startLink opens the
                // account chooser only if no account is set yet.
                if (resultCode == Activity.RESULT_OK) {
                    // Google Play Services have become available, start the account chooser.
                    startLink(activity, REQUEST_ACCOUNT_PICKER);
                }
                return true;
            }
            case REQUEST_ACCOUNT_PICKER : {
                // A cancelled chooser or one without extras leaves the credential unchanged, so
                // the filesystem stays unlinked if it was unlinked before.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    // The user selected the account on the account chooser.
                    String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (name != null) {
                        // Setting the name on the credential links immediately; the preference
                        // write makes the link persist for the constructor on the next start.
                        mCredential.setSelectedAccountName(name);
                        SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
                        editor.putString("setting.driveAccountName", name);
                        editor.apply();
                    }
                }
                return true;
            }
            case REQUEST_AUTHORIZATION : {
                // A refused consent screen unlinks entirely, clearing the account so later calls
                // stop at canConnect instead of failing again.
                if (resultCode != Activity.RESULT_OK) {
                    this.unlink();
                }
                return true;
            }
        }

        // Returning false for request codes not handled here lets the caller treat the result as
        // not consumed.
        return false;
    }

    /**
     * Shows the Play Services resolution dialog for a resolvable status code; the dialog's outcome
     * returns as REQUEST_GOOGLE_PLAY_SERVICES. Does nothing without an active activity.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {

        WriterActivity activity = mApplication.getActiveActivity();
        if (activity == null) {
            return;
        }

        // Registration must come before the dialog is shown, or its result would not reach
        // onActivityResult.
        activity.registerActivityResultListener(this);

        Dialog dialog = mAvailability.getErrorDialog(
                activity,
                connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Returns true only for SUCCESS. A user-resolvable status also shows the repair dialog as a
     * side effect but still returns false, so linking resumes from onActivityResult after the
     * repair.
     */
    private boolean isGooglePlayServicesAvailable() {

        int connectionStatusCode = mAvailability.isGooglePlayServicesAvailable(mApplication);
        if (mAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }

        if(connectionStatusCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the credential's account picker; the chosen name arrives in onActivityResult under
     * REQUEST_ACCOUNT_PICKER. Without an active activity nothing happens and the filesystem stays
     * unlinked.
     */
    private void chooseAccount() {

        WriterActivity activity = mApplication.getActiveActivity();
        if (activity == null) {
            return;
        }
        activity.registerActivityResultListener(this);
        activity.startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Only two exception types lead to a user-facing step: a Play Services problem shows the
     * repair dialog, and a recoverable auth error launches the consent screen. Every other
     * exception is swallowed here, and callers report plain failure with null or false.
     */
    private void handleApiError(Exception e) {

        if (e == null) {
            return;
        } else if (e instanceof GooglePlayServicesAvailabilityIOException) {
            showGooglePlayServicesAvailabilityErrorDialog(
                    ((GooglePlayServicesAvailabilityIOException) e)
                            .getConnectionStatusCode());
        } else if (e instanceof UserRecoverableAuthIOException) {
            WriterActivity activity = mApplication.getActiveActivity();
            if (activity != null) {
                activity.registerActivityResultListener(this);
                activity.startActivityForResult(
                        ((UserRecoverableAuthIOException) e).getIntent(),
                        REQUEST_AUTHORIZATION);
            }
        }
    }

    /**
     * Wraps the credential's initializer so it runs first and attaches authorization, then sets
     * 30-second connect and read timeouts on every request.
     */
    private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer  requestInitializer) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                requestInitializer.initialize(httpRequest);
                httpRequest.setConnectTimeout(30 * 1000);
                httpRequest.setReadTimeout(30 * 1000);
            }
        };
    }

    /**
     * Checks run in order: linked account, then network, then the client is built once. A later
     * unlink does not discard the built client; it is simply not used while isLinked is false.
     */
    private boolean canConnect() {

        if (!isLinked()) {
            return false;
        }

        if (!Helpers.isDeviceOnline()) {
            return false;
        }

        if (mService == null) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = new GsonFactory();
            mService = new com.google.api.services.drive.Drive.Builder(
                    transport, jsonFactory, mCredential)
                    .setApplicationName("iA Writer")
                    .setHttpRequestInitializer(setHttpTimeout(mCredential))
                    .build();

        }
        return true;
    }

    // Escapes a value for use inside a quoted Drive query string
    private static String escapeQuery(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Finds the ID of a single child by exact name inside parentId. A folder search and a file
     * search are kept apart by mimeType, so a folder and a file with the same name don't collide.
     * Returns null for empty input, for no match and on any API error.
     */
    private String queryDriveId(String parentId, String name, boolean isDirectory) {

        if (parentId == null || parentId.length() == 0) {
            return null;
        }

        if (name == null || name.length() == 0) {
            return null;
        }

        FileList result;
        String query;
        try {
            if (isDirectory) {
                query = "trashed=false and name='" + escapeQuery(name) + "' and '" + parentId + "'" + " in parents and mimeType='application/vnd.google-apps.folder'";
            } else {
                query = "trashed=false and name='" + escapeQuery(name) + "' and '" + parentId + "'" + " in parents and mimeType!='application/vnd.google-apps.folder'";
            }
            // Page size 1 with only the id field keeps the request small; when several items share
            // the name, the first one returned is used.
            result = mService.files().list()
                .setPageSize(1)
                .setFields("files(id)")
                .setQ(query)
                .execute();
        } catch (Exception e) {
            handleApiError(e);
            return null;
        }

        List<File> items = result.getFiles();
        if (items != null && items.size() == 1) {
            return items.get(0).getId();
        }
        return null;
    }

    /**
     * Plain linear equality check; with the usual one or two parents per Drive item the list is
     * short.
     */
    private boolean isInList(List<String> parents, String rootId) {
        for (String parent : parents) {
            if (parent.equals(rootId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds an item's app path by walking up through first parents until it reaches a folder
     * whose parents include the real root ID. Example: a file in root/Notes/Work gives "Work",
     * then "Notes/Work", then stops at root and returns "/Notes/Work"; a file directly in root
     * returns "/".
     */
    private String getDriveFolder(File item) {

        // The "root" alias is fetched to get the real root ID, because parents lists hold real IDs
        // and never the alias. If that fetch fails, the ID stays "" and the walk goes up until no
        // parents remain.
        File rootFolderItem = this.getDriveFile(this.getDriveRootFolderId());
        String fullPath = "";

        String rootFolderId = "";
        if (rootFolderItem != null) {
            rootFolderId = rootFolderItem.getId();
        }

        List<String> parents = item.getParents();
        while (parents != null && parents.size() > 0 && !isInList(parents, rootFolderId)) {
            File parent = this.getDriveFile(parents.get(0));
            if (parent != null) {
                if (fullPath.length() > 0) {
                    fullPath = parent.getName() + "/" + fullPath;
                } else {
                    fullPath = parent.getName();
                }
                parents = parent.getParents();
            } else {
                // A parent that cannot be fetched ends the walk, leaving the path built so far.
                parents = null;
            }
        }

        return "/" + fullPath;
    }

    /**
     * Resolves an entry to a Drive ID. A cloud ID stored on the entry wins. Otherwise the entry is
     * resolved recursively from the root one segment at a time. Example: "/A/B/c.md" resolves
     * "/A/B", which resolves "/A" through the root; this makes three name queries, one per level.
     */
    private String getDriveId(FileInfo fileInfo) {

        if (fileInfo.getCloudId().length() > 0) {
            return fileInfo.getCloudId();
        }
        if (fileInfo.getParentDirectory().equals("/")) {
            // An empty name under "/" means the root itself, which only makes sense as a
            // directory; a root-level file without a name has no ID.
            if (fileInfo.getName().length() == 0) {
                return fileInfo.isDirectory() ? getDriveRootFolderId() : null;
            } else {
                return queryDriveId(getDriveRootFolderId(), fileInfo.getName(), fileInfo.isDirectory());
            }
        } else {
            // The parent directory path is wrapped in a new entry and resolved the same way; a
            // null parent ID makes queryDriveId return null, so a missing level anywhere fails the
            // whole path.
            return queryDriveId(getDriveId(new FileInfo(fileInfo.getFileSystem(), fileInfo.getParentDirectory())), fileInfo.getName(), fileInfo.isDirectory());
        }
    }

    /**
     * Fetches the metadata fields that load, getDriveFolder, save and the other callers read;
     * returns null after handleApiError on failure.
     */
    private File getDriveFile(String fileId) {
        try {
            return mService.files().get(fileId)
                .setFields("id, name, size, modifiedTime, mimeType, headRevisionId, parents")
                .execute();
        } catch (Exception e) {
            handleApiError(e);
            return null;
        }
    }

    @Override
    public String getName() {
        return mApplication.getString(R.string.drive_fs_name);
    }

    @Override
    public String getShortName() {
        return mApplication.getString(R.string.drive_fs_name_short);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_drive;
    }

    @Override
    public int getGrayIcon() {
        return R.drawable.ic_drive_gray;
    }

    /**
     * Acts only when Play Services are ready and no account is chosen yet. When Play Services need
     * repair, the dialog shown by isGooglePlayServicesAvailable leads back here through
     * onActivityResult.
     */
    @Override
    public void startLink(Activity activity, int requestCode) {

        if (this.isGooglePlayServicesAvailable()) {
            if (mCredential.getSelectedAccountName() == null) {
                this.chooseAccount();
            }
        }
    }

    @Override
    public void linkSuccess() {
    }

    @Override
    public void linkFail() {
    }

    /**
     * Clears the account from both the credential and preferences; the trash list and the offline
     * queue in preferences are left as they are.
     */
    @Override
    public void unlink() {
        this.removePathListener();
        this.removeFileListener();
        mCredential.setSelectedAccountName(null);
        SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
        editor.remove("setting.driveAccountName");
        editor.apply();
    }

    @Override
    public boolean isLinked() {
        String accountName = mCredential.getSelectedAccountName();
        return accountName != null;
    }

    @Override
    public boolean isActive() {
        return this.isLinked();
    }

    @Override
    public boolean hasSynced() {
        return this.isLinked();
    }

    @Override
    public boolean isCloudFs() {
        return true;
    }

    @Override
    public void removePathListener() {
    }

    @Override
    public void removeFileListener() {
    }

    /**
     * Convenience form that lists untrashed items.
     */
    private ArrayList<FileInfo> fileList(FileInfo path, boolean dirsOnly){
        return this.fileList(path, dirsOnly, false);
    }

    /**
     * Lists the children of a folder, or of the trash when hasGetTrashFile is true, as FileInfo
     * entries. Returns null when offline, unlinked, unresolvable or on any page error, so a
     * partial listing is never returned.
     */
    public ArrayList<FileInfo> fileList(FileInfo path, boolean dirsOnly, boolean hasGetTrashFile) {

        if (!canConnect()) {
            return null;
        }

        String driveId = getDriveId(path);
        if (driveId == null) {
            return null;
        }

        ArrayList<File> files = new ArrayList<File>();
        FileList result = null;
        // The do-while fetches one page and continues while Drive returns a nextPageToken; the
        // first request has no token, later ones pass the previous page's token.
        do {
            try {
                if (result != null) {
                    result = mService.files().list()
                            .setPageSize(1000)
                            .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId)")
                            .setQ("trashed=" + (hasGetTrashFile ? "true" : "false") + " and '" + driveId + "'" + " in parents")
                            .setPageToken(result.getNextPageToken())
                            .execute();
                } else {
                    result = mService.files().list()
                            .setPageSize(1000)
                            .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId)")
                            .setQ("trashed=" + (hasGetTrashFile ? "true" : "false") + " and '" + driveId + "'" + " in parents")
                            .execute();

                }

                if (result.getFiles() != null) {
                    files.addAll(result.getFiles());
                }
            } catch (Exception e) {
                handleApiError(e);
                return null;
            }
        } while (result.getNextPageToken() != null);

        if (hasGetTrashFile) {
            files.stream()
                    .filter(file -> file.getTrashed() != null ? file.getTrashed() : false)
                    .collect(Collectors.toList());
        }

        ArrayList<FileInfo> fileInfo = new ArrayList<FileInfo>();
        for (File file : files) {

            // Names containing "/" are skipped because "/" is the path separator here; such a name
            // would break path building and later lookups.
            if (file.getName().contains("/")) {
                continue;
            }
            if (file.getMimeType().equals("application/vnd.google-apps.folder")) {
                FileInfo item;
                // Joins paths without doubling the slash. Example: "/" + "Notes" gives "/Notes",
                // and "/A" gives "/A/Notes".
                if (path.getDirectory().endsWith("/")) {
                    item = new FileInfo(ID, path.getDirectory() + file.getName(), this.canRenameDirectory(), this.canDeleteDirectory(), this.canMoveDirectory());
                } else {
                    item = new FileInfo(ID, path.getDirectory() + "/" + file.getName(), this.canRenameDirectory(), this.canDeleteDirectory(), this.canMoveDirectory());
                }
                item.setCloudId(file.getId());
                fileInfo.add(item);
            } else {
                if (!dirsOnly) {
                    // Only text, CSV and source-code extensions are listed; other files are
                    // skipped.
                    if (!FileInfo.hasTextExtension(file.getName()) && !FileInfo.hasCSVExtension(file.getName()) && !FileInfo.hasSourceCodeExtension(file.getName())) {
                        continue;
                    }
                    // Drive may omit size, which is then reported as 0; modifiedTime is read
                    // without a null check, so it is expected to be present.
                    FileInfo item = new FileInfo(ID, path.getDirectory(), file.getName(), (file.getSize() == null ? 0 : file.getSize()), new Date(file.getModifiedTime().getValue()));
                    item.setRevision(file.getHeadRevisionId());
                    item.setCloudId(file.getId());
                    fileInfo.add(item);
                }
            }
        }

        // Directory pickers get a ".." entry everywhere except at the root. Example: "/" has
        // length 1 and gets none, while "/A" has length 2 and gets one.
        if (dirsOnly && path.getDirectory().length() > 1) {
            fileInfo.add(new FileInfo(ID, "..", false, false, false));
        }

        return fileInfo;
    }

    @Override
    public ArrayList<FileInfo> fileList(final FileInfo path) {

        return fileList(path, false);
    }

    /**
     * Searches the whole drive with Drive's fullText query and returns matching text files.
     * Returns null for an empty query, when offline or on any page error.
     */
    @Override
    public ArrayList<FileInfo> fileSearch(final String query) {

        if (!canConnect() || query == null || query.length() == 0) {
            return null;
        }

        ArrayList<File> files = new ArrayList<File>();

        FileList result = null;
        do {
            try {
                if (result != null) {
                    result = mService.files().list()
                        .setPageSize(1000)
                        .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId)")
                        .setQ("trashed=false and fullText contains '" + escapeQuery(query) + "'")
                        .setPageToken(result.getNextPageToken())
                        .execute();
                } else {
                    result = mService.files().list()
                        .setPageSize(1000)
                        .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId)")
                        .setQ("trashed=false and fullText contains '" + escapeQuery(query) + "'")
                        .execute();

                }

                if (result.getFiles() != null) {
                    files.addAll(result.getFiles());
                }
            } catch (Exception e) {
                handleApiError(e);
                return null;
            }
        } while (result.getNextPageToken() != null);

        ArrayList<FileInfo> fileInfo = new ArrayList<FileInfo>();
        for (File file : files) {
            if (file.getName().contains("/")) {
                continue;
            }
            if (!file.getMimeType().equals("application/vnd.google-apps.folder")) {
                if (!FileInfo.hasTextExtension(file.getName()) && !FileInfo.hasCSVExtension(file.getName()) && !FileInfo.hasSourceCodeExtension(file.getName())) {
                    continue;
                }
                // A search hit's folder is unknown, so its directory is left empty; load later
                // fills it in through getDriveFolder when the entry is opened.
                FileInfo item = new FileInfo(ID, "", file.getName(), (file.getSize() == null ? 0 : file.getSize()), new Date(file.getModifiedTime().getValue()));
                item.setRevision(file.getHeadRevisionId());
                item.setCloudId(file.getId());
                fileInfo.add(item);
            }
        }

        return fileInfo;
    }

    @Override
    public ArrayList<FileInfo> directoryList(FileInfo path) {
        // Same listing with files dropped and ".." added below the root.
        return fileList(path, true);
    }

    /**
     * True for a file entry in directory or in one of its subfolders, not in a sibling whose name
     * merely starts with the same text.
     */
    private static boolean isFileUnder(FileInfo entry, String directory) {
        // Example with directory "/Notes": a file in "/Notes" or "/Notes/Work" matches, a file in
        // "/Notes2" does not, and directory entries never match.
        return !entry.isDirectory() && (entry.getDirectory().equals(directory) || entry.getDirectory().startsWith(directory + "/"));
    }

    @Override
    public boolean delete(FileInfo fileInfo) {

        if (!canConnect()) {
            return false;
        }
        String fileId = getDriveId(fileInfo);
        if (fileId == null) {
            return false;
        }

        File driveFileMetadata = new File();
        driveFileMetadata.setTrashed(true);

        try {
            String jsonArray = mApplication.mSharedPref.getString(DRIVE_DELETED_FILE, "");
            List<FileInfo> driveFileTrash = gson.fromJson(jsonArray, type);
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            List<FileInfo> newList = new ArrayList<>();
            if (driveFileTrash != null) {
                newList = driveFileTrash;
            }
            // When an entry with the same directory and name is already in the trash list, the new
            // one is renamed with an HH.mm.ss suffix so the two stay distinct in the list and on
            // Drive.
            boolean isFileOrSubFileExists = newList.stream().anyMatch(old -> fileInfo.getDirectory().equals(old.getDirectory())
                    && fileInfo.getName().equals(old.getName()));
            if (isFileOrSubFileExists) {
                String nameFile = fileInfo.getName();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH.mm.ss");
                LocalDateTime now = LocalDateTime.now();
                if (fileInfo.isDirectory()) {
                    driveFileMetadata.setName(fileInfo.getName() + " " + formatter.format(now));
                    String directoryPath = fileInfo.getDirectory();
                    // For a directory entry, getDirectory is its own path. Example: "/Notes/Work"
                    // gives the parent "/Notes/", and at 14:05:09 the entry becomes "/Notes/Work
                    // 14.05.09".
                    String parentDirectoryPath = directoryPath.substring(0, directoryPath.lastIndexOf("/") + 1);
                    if (fileInfo.isDirectory()) {
                        ArrayList<FileInfo> filesUnderDirectory = newList.stream()
                                .filter(oldFileInfo -> isFileUnder(oldFileInfo, fileInfo.getDirectory()))
                                .collect(Collectors.toCollection(ArrayList::new));
                        // Trashed files under the old folder path are moved to the suffixed path.
                        // Example: "/Notes/Work/sub" becomes "/Notes/Work 14.05.09/sub". The
                        // single now value keeps every suffix identical.
                        filesUnderDirectory.forEach(oldFileInfo -> oldFileInfo.setDirectory(parentDirectoryPath + fileInfo.getName() + " " + formatter.format(now) + oldFileInfo.getDirectory().substring(fileInfo.getDirectory().length())));
                        newList.removeIf(delFileInfo -> isFileUnder(delFileInfo, fileInfo.getDirectory()));
                        newList.addAll(filesUnderDirectory);
                    }
                    fileInfo.setDirectory(parentDirectoryPath + fileInfo.getName() + " " + formatter.format(now));
                } else {
                    // Example: "draft.md" at 14:05:09 becomes "draft 14.05.09.md". A name without
                    // a dot keeps its name, so the duplicate stays as it is.
                    int dotIndex = nameFile.lastIndexOf(".");
                    if (dotIndex != -1) {
                        String nameWithoutExtension = nameFile.substring(0, dotIndex);
                        String extension = nameFile.substring(dotIndex);
                        driveFileMetadata.setName(nameWithoutExtension + " " + formatter.format(now) + extension);
                        fileInfo.setName(nameWithoutExtension + " " + formatter.format(now) + extension);
                    }
                }
            }

            File deletedFile = mService.files().update(fileId, driveFileMetadata)
                    .setFields("id, trashed, name, size, modifiedTime, mimeType, headRevisionId")
                    .execute();
            fileInfo.setRevision(deletedFile.getHeadRevisionId());
            fileInfo.setCloudId(deletedFile.getId());
            // The entry stored carries the revision and cloud ID from Drive, so restore and
            // deletePermanently can find it later by cloud ID.
            newList.add(fileInfo);

            editor.putString(DRIVE_DELETED_FILE, gson.toJson(newList));
            editor.apply();

        } catch (Exception e) {
            handleApiError(e);
            return false;
        }

        return true;
    }

    @Override
    public boolean deletePermanently(FileInfo fileInfo) {

        if (!canConnect()) {
            return false;
        }
        String fileId = getDriveId(fileInfo);
        if (fileId == null) {
            return false;
        }

        File driveFileMetadata = new File();
        driveFileMetadata.setTrashed(true);

        try {
            mService.files().delete(fileId)
                .execute();

            String jsonArray = mApplication.mSharedPref.getString(DRIVE_DELETED_FILE, "");
            List<FileInfo> driveFileTrash = gson.fromJson(jsonArray, type);
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            List<FileInfo> newList = new ArrayList<>();
            if (driveFileTrash != null) {
                newList = driveFileTrash;
            }
            newList.removeIf(oldFileInfo -> fileInfo.getDirectory().equals(oldFileInfo.getDirectory())
                    && fileInfo.getName().equals(oldFileInfo.getName()));
            if (fileInfo.isDirectory()) {
                newList.removeIf(delFileInfo -> isFileUnder(delFileInfo, fileInfo.getDirectory()));
            }

            editor.putString(DRIVE_DELETED_FILE, gson.toJson(newList));
            editor.apply();

        } catch (Exception e) {
            handleApiError(e);
            return false;
        }

        return true;
    }

    @Override
    public boolean exists(FileInfo fileInfo) {

        if (!canConnect()) {
            return false;
        }
        String fileId = getDriveId(fileInfo);
        if (fileId == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean rename(FileInfo fileInfo, FileInfo newFileInfo) {

        if (fileInfo.isDirectory() != newFileInfo.isDirectory()) {
            return false;
        }
        if (!canConnect()) {
            return false;
        }
        if (getDriveId(newFileInfo) != null) {
            return false;
        }
        String fileId = getDriveId(fileInfo);
        if (fileId == null) {
            return false;
        }

        File driveFileMetadata = new File();
        driveFileMetadata.setName(newFileInfo.getName());

        try {
            mService.files().update(fileId, driveFileMetadata)
                    .setFields("id, name")
                    .execute();
            if (newFileInfo.isDirectory()) {
                String jsonArray = mApplication.mSharedPref.getString(DRIVE_DELETED_FILE, "");
                List<FileInfo> fileInfoTrash = gson.fromJson(jsonArray, type);
                if (fileInfoTrash != null) {
                    ArrayList<FileInfo> filesUnderDirectory = fileInfoTrash.stream()
                            .filter(oldFileInfo -> isFileUnder(oldFileInfo, fileInfo.getDirectory()))
                            .collect(Collectors.toCollection(ArrayList::new));
                    // For a directory, trashed files recorded under the old path are moved to the
                    // new path. Example: "/Notes/Work/sub" renamed to "/Notes/Done" becomes
                    // "/Notes/Done/sub". This happens only after the Drive rename succeeds and
                    // when a trash list exists.
                    filesUnderDirectory.forEach(oldFileInfo -> oldFileInfo.setDirectory(newFileInfo.getDirectory() + oldFileInfo.getDirectory().substring(fileInfo.getDirectory().length())));
                    fileInfoTrash.removeIf(oldFileInfo -> isFileUnder(oldFileInfo, fileInfo.getDirectory()));
                    fileInfoTrash.addAll(filesUnderDirectory);

                    SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
                    editor.putString(DRIVE_DELETED_FILE, gson.toJson(fileInfoTrash));
                    editor.apply();
                }
            }

        } catch (Exception e) {
            handleApiError(e);
            return false;
        }

        return true;
    }

    @Override
    public boolean restore(FileInfo fileInfo) {

        if (!canConnect()) {
            return false;
        }
        String fileId = getDriveId(fileInfo);
        if (fileId == null) {
            return false;
        }

        File driveFileMetadata = new File();
        driveFileMetadata.setTrashed(false);

        try {
            mService.files().update(fileId, driveFileMetadata)
                    .setFields("id, trashed")
                    .execute();

            String jsonArray = mApplication.mSharedPref.getString(DRIVE_DELETED_FILE, "");
            List<FileInfo> driveFileTrash = gson.fromJson(jsonArray, type);
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            List<FileInfo> newList = new ArrayList<>();
            if (driveFileTrash != null) {
                newList = driveFileTrash;
            }
            newList.removeIf(oldFileInfo -> fileInfo.getDirectory().equals(oldFileInfo.getDirectory())
                    && fileInfo.getName().equals(oldFileInfo.getName()));
            if (fileInfo.isDirectory()) {
                newList.removeIf(delFileInfo -> isFileUnder(delFileInfo, fileInfo.getDirectory()));
            }

            editor.putString(DRIVE_DELETED_FILE, gson.toJson(newList));
            editor.apply();

        } catch (Exception e) {
            handleApiError(e);
            return false;
        }

        return true;
    }

    @Override
    public boolean restoreBackupFile(FileInfo fileFrom, FileInfo fileTo) {
        // Writes the backup's content through save, so an offline restore is queued in the same
        // way as any other save.
        return this.save(fileTo, fileFrom.getContent());
    }

    @Override
    public long size(FileInfo fileInfo) {
        return 0;
    }

    @Override
    public boolean move(FileInfo pathFrom, FileInfo pathTo) {

        if (pathFrom.isDirectory() != pathTo.isDirectory()) {
            return false;
        }

        if (!canConnect()) {
            return false;
        }
        String newId = getDriveId(pathTo);
        if (newId != null) {
            return false;
        }
        String oldId = getDriveId(pathFrom);
        if (oldId == null) {
            return false;
        }
        String newParentId = getDriveId(new FileInfo(pathTo.getFileSystem(), pathTo.getParentDirectory()));
        if (newParentId == null) {
            return false;
        }

        // Retrieve the existing parents to remove
        File file;
        try {
            file = mService.files().get(oldId)
                .setFields("id, parents")
                .execute();
        } catch (Exception e) {
            handleApiError(e);
            return false;
        }

        if (file == null) {
            return false;
        }

        // Every current parent is listed comma-separated, for example "id1,", so the item leaves
        // all its old folders and ends up only in the new one.
        StringBuilder previousParents = new StringBuilder();
        for (String parent : file.getParents()) {
            previousParents.append(parent);
            previousParents.append(',');
        }

        // Move the file to the new folder
        try {
            file = mService.files().update(oldId, null)
                .setAddParents(newParentId)
                .setRemoveParents(previousParents.toString())
                .execute();
        } catch (Exception e) {
            handleApiError(e);
            return false;
        }

        return true;
    }

    @Override
    public String load(FileInfo fileInfo) {

        if (!canConnect()) {
            return null;
        }
        String fileId = getDriveId(fileInfo);
        if (fileId == null) {
            return null;
        }
        try {
            File driveFile = getDriveFile(fileId);
            if (driveFile == null) {
                return null;
            }
            fileInfo.setCloudId(driveFile.getId());
            if (fileInfo.getDirectory().length() == 0) {
                fileInfo.setDirectory(getDriveFolder(driveFile));
            }
            fileInfo.setRevision(driveFile.getHeadRevisionId());
            return loadMetadataComplete(fileInfo);
        } catch (Exception e) {
            handleApiError(e);
            return null;
        }

    }

    // Loads the content only when the head revision on Drive differs from the known one

    String loadNewRevision(FileInfo fileInfo) {
        if (!canConnect()) {
            return null;
        }
        String fileId = getDriveId(fileInfo);
        if (fileId == null) {
            return null;
        }
        try {
            File driveFile = getDriveFile(fileId);
            if (driveFile == null) {
                return null;
            }
            if (fileInfo.getRevision().equals(driveFile.getHeadRevisionId())) {
                return null;
            }
            fileInfo.setCloudId(driveFile.getId());
            if (fileInfo.getDirectory().length() == 0) {
                fileInfo.setDirectory(getDriveFolder(driveFile));
            }
            fileInfo.setRevision(driveFile.getHeadRevisionId());
            return loadMetadataComplete(fileInfo);
        } catch (Exception e) {
            handleApiError(e);
            return null;
        }

    }

    /**
     * Downloads the raw bytes for the entry's cloud ID, which must be set first as load and
     * loadNewRevision do, and decodes them as UTF-8. Malformed bytes are replaced rather than
     * rejected.
     */
    private String loadMetadataComplete(FileInfo fileInfo) {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            mService.files().get(fileInfo.getCloudId())
                .executeMediaAndDownloadTo(outputStream);
        } catch (Exception e) {
            handleApiError(e);
            return null;
        }

        byte[] data = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (Exception e) {
            handleApiError(e);
            return null;
        }

        String text = null;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
        }

        if (text == null) {
            return null;
        }

        return text;
    }

    /**
     * Writes the text as UTF-8 to a local file for upload; write errors are not reported to the
     * caller.
     */
    private static void write(java.io.File file, String text) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {}
    }

    /**
     * The first locale in the app's current configuration.
     */
    public Locale getCurrentLocale(){
        return mApplication.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Static flag recording whether the latest save reached Drive: save sets it false when it
     * queues offline, and save and syncCloud set it true after an upload. Every access goes
     * through lockObject so other threads see the latest value.
     */
    private static boolean HAD_SAVE_ASYNC = false;
    private static final Object lockObject = new Object();

    public static void setResult(boolean result){
        synchronized (lockObject){
            HAD_SAVE_ASYNC = result;
        }
    }

    public static boolean getResult(){
        synchronized (lockObject){
           return HAD_SAVE_ASYNC;
        }
    }

    /**
     * Returns the next copy number for this file's folder. It counts names that start with the
     * base name, compared case-insensitively, and end in ")" and the file's extension, then adds 1.
     * Example: with "notes (1).md" present, notes.md gives 2.
     */
    private int handleFileNameExist(File file, FileInfo fileInfo){
        FileList result;
        ArrayList<File> files = new ArrayList<File>();
        String driveId = "";
        // The folder to scan is the file's first Drive parent, taken only when the Drive name
        // starts with the entry's base name.
        if (file.getName().toLowerCase().startsWith(fileInfo.getNameWithoutExtension().toLowerCase())) {
            driveId = file.getParents().get(0);
        } else {
            driveId = "";
        }
        try {
            String pageToken = null;
            // The first page is requested with a null token, and later pages with the token from
            // the previous one.
            do {
                result = mService.files().list()
                        .setPageSize(1000)
                        .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, headRevisionId)")
                        .setQ("trashed=false and '" + driveId + "'" + " in parents")
                        .setPageToken(pageToken)
                        .execute();

                if (result.getFiles() != null) {
                    files.addAll(result.getFiles());
                }
                pageToken = result.getNextPageToken();
            } while (pageToken != null);
        } catch (Exception e) {
            // On an API error the count uses whatever pages were fetched before the failure.
            handleApiError(e);
        }

        List<File> numberedCopies = new ArrayList<>();
        for (File fileInFolder : files) {
            if (fileInFolder.getName().toLowerCase().startsWith(fileInfo.getNameWithoutExtension().toLowerCase())) {
                // Only names ending in ")" plus the extension count, so the plain original such as
                // "notes.md" is excluded. Example: "notes (1).md" and "notes (2).md" give 3, and
                // so does any name with the same prefix and a numbered suffix.
                if (fileInFolder.getName().endsWith(")" + fileInfo.getExtension())){
                    numberedCopies.add(fileInFolder);
                }
            }
        }

        return numberedCopies.size() + 1;
    }
    
    public boolean copyFileToDrive(FileInfo fileInfo, String content) { // uploads the content as a numbered copy next to the file

        // Resolves the existing file to find its folder and name; mService must already be built
        // by an earlier canConnect, since it is not called here.
        String driveId = getDriveId(fileInfo);
        if (driveId == null) {
            return false;
        }
        File file = getDriveFile(driveId);
        if (file == null) {
            return false;
        }
        int duFileQuantity = handleFileNameExist(file, fileInfo);
        // Example: a copy number of 2 for "notes.md" gives "notes (2).md".
        String fileNameMulti = fileInfo.getNameWithoutExtension() + " (" + duFileQuantity + ")" + fileInfo.getExtension();

        File driveFile = new File();
        driveFile.setName(fileNameMulti);
        driveFile.setMimeType("text/plain");
        driveFile.setParents(Collections.singletonList(getDriveId(new FileInfo(fileInfo.getFileSystem(),
            fileInfo.getParentDirectory()))));
        // A random 5-letter suffix keeps concurrent uploads from sharing one cache file; the
        // finally block deletes it whether or not the upload succeeds.
        String name = RandomStringUtils.randomAlphabetic(5);
        java.io.File cacheFile = new java.io.File(WriterApplication.getContext().getCacheDir(), "drive_upload_temp" + name);
        write(cacheFile, content);
        FileContent mediaContent = new FileContent("text/plain", cacheFile);

        try {
            mService.files().create(driveFile, mediaContent)
                    .setFields("id, headRevisionId, name")
                    .execute();
        } catch (IOException e) {
            return false;
        } finally {
            cacheFile.delete();
        }
        return true;
    }

    @Override
    public synchronized boolean save(FileInfo fileInfo, String content) {
                
        if (!canConnect()) {
            setResult(false);
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            String jsonArray = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");
            List<FileInfo> fileInfoDriveCache = gson.fromJson(jsonArray, type);
            FileInfo fileInfoCache = null;
            if (fileInfoDriveCache != null) {
                // Queued entries are matched by UUID; a repeated offline save replaces the queued
                // content instead of adding a second entry, and an entry without a UUID is always
                // appended.
                fileInfoCache = fileInfoDriveCache.stream()
                .filter(old -> !old.isDirectory() && fileInfo.getUUID() != null
                        && fileInfo.getUUID().equals(old.getUUID()))
                .findFirst()
                .orElse(null);
            } else {
                fileInfoDriveCache = new ArrayList<>();
            }
            if (fileInfoCache != null) {
                fileInfoCache.setContent(content);
            } else {
                fileInfo.setContent(content);
                fileInfoDriveCache.add(fileInfo);
            }
            editor.putString(FILE_INFO_CACHE, gson.toJson(fileInfoDriveCache));
            editor.apply();
            return false;
        }
        
        String fileId = getDriveId(fileInfo);
        File file = null;
        if (fileId != null) {
            file = getDriveFile(fileId);
        }
        String name = RandomStringUtils.randomAlphabetic(5);
        java.io.File cacheFile = new java.io.File(WriterApplication.getContext().getCacheDir(), "drive_upload_temp" + name);
        write(cacheFile, content);
        FileContent mediaContent = new FileContent("text/plain", cacheFile);
        
        try {
            // No matching Drive file yet, so create it
            if (file == null) {
                File driveFile = new File();
                driveFile.setName(fileInfo.getName());
                driveFile.setMimeType("text/plain");
                // The parent folder is resolved by path; the new file is created with that single
                // parent and the entry's name.
                driveFile.setParents(Collections.singletonList(getDriveId(new FileInfo(fileInfo.getFileSystem(),
                        fileInfo.getParentDirectory()))));
                file = mService.files().create(driveFile, mediaContent)
                        .setFields("id, headRevisionId, name")
                        .execute();
            } else {
                // An update happens only when the Drive name equals the entry's name; otherwise
                // the fetched metadata is kept and the method goes on as after an upload.
                if (fileInfo.getName().equals(file.getName())) {
                    file = mService.files().update(fileId, null, mediaContent)
                            .setFields("id, headRevisionId, name")
                            .execute();
                }
            }

            setResult(true);
    
            if (file != null) {
                fileInfo.setName(file.getName());
                fileInfo.setRevision(file.getHeadRevisionId());
                // Records the new head revision for this entry in the in-memory known-revision
                // list.
                addKnownRevision(fileInfo.getId(), file.getHeadRevisionId());
            }

            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            String jsonArray = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");
            List<FileInfo> fileInfoDriveCache = gson.fromJson(jsonArray, type);
            if (fileInfoDriveCache != null) {
                // After a successful upload, the queued copy equal to this entry by
                // FileInfo.equals is removed from the offline queue.
                fileInfoDriveCache.remove(fileInfo);
                editor.putString(FILE_INFO_CACHE, gson.toJson(fileInfoDriveCache));
                editor.apply();
            }

        } catch (Exception e) {
            handleApiError(e);
            return false;
        } finally {
            cacheFile.delete();
        }
    
    
        return true;        
    }

    @Override
    public synchronized void syncCloud(final FileInfo fileInfo) {
        if (!canConnect()) {
            return;
        }
        
        SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
        String jsonArray = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");
        List<FileInfo> fileInfoDriveCache = gson.fromJson(jsonArray, type);
        if (fileInfoDriveCache != null) {
            Iterator<FileInfo> iterator = fileInfoDriveCache.iterator();
            while (iterator.hasNext()) {
                FileInfo driveFolderCache = iterator.next();
                if (driveFolderCache.isDirectory()
                    && driveFolderCache.getFileSystem().equals("drive")
                    && !exists(driveFolderCache)) {
                    // createDirectory needs the parent folder to exist, so a queued child folder
                    // listed before its parent stays queued until a later sync.
                    if (this.createDirectory(driveFolderCache)) {
                        iterator.remove();
                    }
                }
            }
            editor.putString(FILE_INFO_CACHE, gson.toJson(fileInfoDriveCache));
            editor.apply();
        }
        
        String fileId = getDriveId(fileInfo);
        File file = null;
        if (fileId != null) {
            file = getDriveFile(fileId);
        }
        String name = RandomStringUtils.randomAlphabetic(5);
        java.io.File cacheFile = new java.io.File(WriterApplication.getContext().getCacheDir(), "drive_upload_temp" + name);
        write(cacheFile, fileInfo.getContent());
        FileContent mediaContent = new FileContent("text/plain", cacheFile);
        
        try {
            // No matching Drive file yet, so create it
            if (file == null) {
                File driveFile = new File();
                driveFile.setName(fileInfo.getName());
                driveFile.setMimeType("text/plain");
                driveFile.setParents(Collections.singletonList(getDriveId(new FileInfo(fileInfo.getFileSystem(),
                    fileInfo.getParentDirectory()))));
                file = mService.files().create(driveFile, mediaContent)
                    .setFields("id, headRevisionId, name")
                    .execute();
            } else {
                if (fileInfo.getName().equals(file.getName())) {
                    file = mService.files().update(fileId, null, mediaContent)
                        .setFields("id, headRevisionId, name")
                        .execute();
                }
            }

            setResult(true);

            if (fileInfoDriveCache != null) {
                fileInfoDriveCache.remove(fileInfo);
                editor.putString(FILE_INFO_CACHE, gson.toJson(fileInfoDriveCache));
                editor.apply();
            }
        } catch (Exception e) {
            // Errors are passed to handleApiError only; the entry stays in the queue for the next
            // sync.
            handleApiError(e);
        } finally {
            cacheFile.delete();
        }
    
        if (file != null) {
            fileInfo.setName(file.getName());
            fileInfo.setRevision(file.getHeadRevisionId());
            addKnownRevision(fileInfo.getId(), file.getHeadRevisionId());
        }
    
        return;
    }

    @Override
    public boolean createDirectory(FileInfo path) {

        if (!canConnect()) {
            return false;
        }
        String dirId = getDriveId(path);
        if (dirId != null) {
            return false;
        }
        String parentId = getDriveId(new FileInfo(path.getFileSystem(), path.getParentDirectory()));
        if (parentId == null) {
            return false;
        }
        File driveFileMetadata = new File();
        driveFileMetadata.setName(path.getName());
        driveFileMetadata.setParents(Collections.singletonList(parentId));
        driveFileMetadata.setMimeType("application/vnd.google-apps.folder");

        try {
            mService.files().create(driveFileMetadata)
            .execute();
        } catch (Exception e) {
            handleApiError(e);
            return false;
        }

        return true;
    }

    @Override
    public FileInfo getMetadata(FileInfo fileInfo) {
        if (!canConnect()) {
            return fileInfo;
        }
        String fileId = getDriveId(fileInfo);
        if (fileId == null) {
            return fileInfo;
        }
        try {
            File driveFile = getDriveFile(fileId);
            if (driveFile == null) {
                return fileInfo;
            }
            fileInfo.setCloudId(driveFile.getId());
            fileInfo.setRevision(driveFile.getHeadRevisionId());
            return fileInfo;
        } catch (Exception e) {
            handleApiError(e);
            return fileInfo;
        }
    }


    private String getDriveRootFolderId() {
        // Drive accepts "root" as an alias for the root folder's ID in queries and gets;
        // getDriveFolder fetches it to learn the real ID.
        return "root";
    }

    @Override
    public void requestSync() {

    }

    /**
     * Records a (file ID, revision) pair with the time it was added. Equality ignores the time and
     * needs both IDs and revisions non-null and equal, so a pair with a null part equals nothing,
     * not even itself.
     */
    private class RevisionTriplet {

        long mTime;
        String mId;
        String mRevision;
        RevisionTriplet(long time, String id, String revision) {
            mTime = time;
            mId = id;
            mRevision = revision;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof RevisionTriplet) {
                if (mId != null) {
                    RevisionTriplet otherRevisionTriplet = (RevisionTriplet) other;
                    if(otherRevisionTriplet.mId != null && otherRevisionTriplet.mId.equals(mId)) {
                        if (mRevision != null) {
                            if(otherRevisionTriplet.mRevision != null && otherRevisionTriplet.mRevision.equals(mRevision)) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

    }
    /**
     * In-memory only, so it starts empty after every restart.
     */
    private ArrayList<RevisionTriplet> mKnownRevisions = new ArrayList<RevisionTriplet>();

    private void addKnownRevision(String fileId, String revision) {
        RevisionTriplet revisionTriplet = new RevisionTriplet(System.currentTimeMillis(), fileId, revision);
        // Removing an equal pair first moves it to the end with a fresh time instead of storing a
        // duplicate.
        mKnownRevisions.remove(revisionTriplet);
        mKnownRevisions.add(revisionTriplet);

        // Once the list passes 200 pairs, older ones are pruned; if all pairs are recent the list
        // can stay above 200.
        if (mKnownRevisions.size() > 200) {
            cleanKnownRevisions();
        }
    }

    private boolean isKnownRevision(String fileId, String revision) {
        // The time 0 does not matter because equals ignores the time.
        return mKnownRevisions.contains(new RevisionTriplet(0, fileId, revision));

    }

    private void cleanKnownRevisions() {
        long currentTime = System.currentTimeMillis();
        Iterator<RevisionTriplet> iterator = mKnownRevisions.iterator();
        while (iterator.hasNext()) {
            // 60 * 60 * 1000 = 3,600,000 ms, so pairs older than one hour are dropped.
            if (currentTime - iterator.next().mTime > 60 * 60 * 1000) {
                iterator.remove();
            }
        }
    }

    /**
     * Drive changes are not watched; listeners are accepted and ignored.
     */
    @Override
    public void addPathListener(Listener listener, FileInfo path) {

    }

    @Override
    public void addFileListener(Listener listener, FileInfo path) {

    }

    /**
     * Directories can be created, deleted and renamed but not moved; fileList copies these flags
     * onto each folder entry it builds.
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
    public boolean canRenameDirectory() {
        return true;
    }

    @Override
    public boolean canMoveDirectory() {
        return false;
    }

    @Override
    public String getId() {
        return ID;
    }

}
