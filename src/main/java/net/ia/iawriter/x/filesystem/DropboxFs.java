/*
 * Implements the app's FileSystem interface on top of the Dropbox API v2 client. It links the
 * account with the OAuth PKCE flow, keeps the credential in shared preferences, and lists,
 * searches, loads, uploads, moves and deletes files with text, CSV or source-code extensions.
 * Nearly every operation first calls isLinked(), which lazily builds the DbxClientV2 and starts a
 * background token refresh. Shared preferences also hold several JSON lists that the methods
 * share. One is a discard list of deleted entries, used by restore and deletePermanently, with
 * per-folder snapshots of their files. Another is an offline cache of unsent content that save
 * fills and syncCloud drains. The last is a three-entry recent-file list updated after each
 * upload.
 */
package net.ia.iawriter.x.filesystem;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.ListRevisionsResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.MetadataV2;
import com.dropbox.core.v2.files.SearchMatchV2;
import com.dropbox.core.v2.files.SearchOptions;
import com.dropbox.core.v2.files.WriteMode;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.security.WriterObfuscator;
import net.ia.iawriter.x.utilities.Helpers;

import timber.log.Timber;

public class DropboxFs implements FileSystem {

    /**
     * Tags every FileInfo built here; syncCloud compares it with getFileSystem() to pick the
     * cached directories that belong to this backend.
     */
    public static final String ID = "dropbox";

    // Dropbox app key used for the OAuth flow
    private static final String ACCESS_TOKEN = "YOUR_DROPBOX_APP_KEY";

    private static final int MIN_CHARSET_CONFIDENCE = 40;

    private WriterApplication mApplication;
    // Access to the Dropbox Core API to make API requests.
    private DbxClientV2 mClient = null;
    /**
     * A non-null value here is the condition isLinked checks before creating mClient; readToken,
     * isLinked and the refresh thread all assign it.
     */
    private String mToken = null;

    /**
     * Access token, expiry, refresh token and app key passed to DbxClientV2, so the SDK can
     * refresh the token itself; readToken rebuilds it from preferences, or isLinked takes it from
     * Auth after linking.
     */
    private DbxCredential credential;
    private String rToken = null;
    /**
     * Expiry kept as decimal text so writeToken can store it; readToken parses it back with
     * Long.parseLong.
     */
    private String dropExp = null;
    private String dropApp = null;

    /**
     * Preference key of the discard list, a JSON array of FileInfo removed through delete and not
     * yet restored or permanently deleted.
     */
    public static String DROPBOX_DELETED_FILE = "dropbox_deleted_file";
    private Type type = new TypeToken<List<FileInfo>>(){}.getType();
    /**
     * Prefix to which a deleted folder's name (not its full path) is appended, forming the key of
     * the JSON snapshot of the files it contained.
     */
    private String dropboxDeletedFileKey = "dropbox_deleted_file_key_";
    private Gson gson = new Gson();
    private Type typeFileInfo = new TypeToken<List<FileInfo>>(){}.getType();
    /**
     * In-memory record of revisions produced by this instance's uploads, each with the time it was
     * added; cleanKnownRevisions trims it.
     */
    private ArrayList<RevisionTriplet> mKnownRevisions = new ArrayList<RevisionTriplet>();

    /**
     * Preference key of the offline cache: FileInfo entries whose content or directory could not
     * be sent while unlinked or offline.
     */
    private static final String FILE_INFO_CACHE = "FILE_INFO_CACHE";

    /**
     * One upload record; equals ignores mTime, so list remove and contains match on id and
     * revision alone, and a null id or revision on either side makes two records unequal.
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
        public boolean equals(Object o) {
            if( o instanceof RevisionTriplet ) {
                RevisionTriplet other = (RevisionTriplet) o;

                // Example: (5, "a", "r1") equals (0, "a", "r1"), but (5, null, "r1") equals
                // nothing, not even itself.
                return (mId != null && other.mId != null && other.mId.equals(mId)) &&
                        (mRevision != null && other.mRevision != null && other.mRevision.equals(mRevision));
            }

            return false;
        }
    }

    public DropboxFs(WriterApplication application) {
        // isLinked runs right away so that a stored token yields a ready client, and a refresh
        // thread, as soon as the object exists.
        mApplication = application;

        isLinked();
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getName() {
        return mApplication.getString(R.string.dropbox_fs_name);
    }

    @Override
    public String getShortName() {
        return mApplication.getString(R.string.dropbox_fs_name_short);
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_dropbox;
    }

    @Override
    public int getGrayIcon() {
        return R.drawable.ic_dropbox_gray;
    }

    private boolean readToken() {
        String storedToken = mApplication.mSharedPref.getString("setting.dropboxToken", null);
        String storedRefreshToken = mApplication.mSharedPref.getString("setting.dropboxToken.r", null);
        String storedExp = mApplication.mSharedPref.getString("setting.dropboxToken.exp", null);
        String storedApp = mApplication.mSharedPref.getString("setting.dropboxToken.app", null);
        if(storedToken != null && storedRefreshToken != null && storedExp != null && storedApp != null) {
            WriterObfuscator obfuscator = new WriterObfuscator();
            mToken = obfuscator.deobfuscate(storedToken);
            rToken = obfuscator.deobfuscate(storedRefreshToken);
            dropExp = obfuscator.deobfuscate(storedExp);
            dropApp = obfuscator.deobfuscate(storedApp);
            Long dropExpLong = null;
            try {
                // An expiry that cannot be parsed leaves dropExpLong null, so the credential is
                // created without an expiry.
                dropExpLong = Long.parseLong(dropExp);
            }catch (Exception ex ){
                // expiry unknown, leave it null
            }
            this.credential = new DbxCredential(mToken, dropExpLong, rToken, dropApp);
        }
        else {
            mToken = null;
        }
        if(mToken != null && mToken.length() > 0) {
            return true;
        }
        return false;
    }

    private void writeToken() {
        if(mToken != null && mToken.length() > 0) {
            SharedPreferences.Editor prefs = mApplication.mSharedPref.edit();
            WriterObfuscator obfuscator = new WriterObfuscator();
            prefs.putString("setting.dropboxToken", obfuscator.obfuscate(mToken));
            prefs.putString("setting.dropboxToken.r", obfuscator.obfuscate(rToken));
            prefs.putString("setting.dropboxToken.app", obfuscator.obfuscate(dropApp));
            prefs.putString("setting.dropboxToken.exp", obfuscator.obfuscate(dropExp));
            prefs.apply();
        }
    }

    /**
     * Removes only the access-token key, but because readToken needs all four keys, that alone
     * makes the stored credential unreadable.
     */
    private void deleteToken() {
        SharedPreferences.Editor prefs = mApplication.mSharedPref.edit();
        prefs.remove("setting.dropboxToken");
        prefs.apply();
    }

    private boolean isLinkedFlagTrue() {
        // Defaults to true when the flag was never written, so a stored token counts as linked
        // until unlink clears the flag.
        return mApplication.mSharedPref.getBoolean("setting.dropboxLinkedFlag", true);
    }

    private void setLinkedFlag(boolean linked) {
        SharedPreferences.Editor prefs = mApplication.mSharedPref.edit();
        prefs.putBoolean("setting.dropboxLinkedFlag", linked);
        prefs.apply();
    }

    @Override
    public void startLink(Activity activity, int requestCode) {
        // Client, stored token and flag are reset before the browser flow starts, so the next
        // isLinked finds no stored token and takes the new result from Auth.
        mClient = null;
        deleteToken();
        setLinkedFlag(true);

        // The requested scopes cover reading and writing file metadata and content plus reading
        // account info; the resulting credential is fetched later with Auth.getDbxCredential in
        // isLinked.
        Auth.startOAuth2PKCE(activity, ACCESS_TOKEN, DbxRequestConfig
                .newBuilder("net.ia.iawriter/dropboxV2")
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build(),  null, Arrays.asList("files.metadata.write", "files.metadata.read","account_info.read","files.content.read","files.content.write"));

    }

    @Override
    public void linkSuccess() {
        // Re-running isLinked picks up the credential Auth now holds and persists it through
        // writeToken.
        isLinked();
    }

    @Override
    public void linkFail() {
    }

    @Override
    public void unlink() {
        mClient = null;
        deleteToken();
        // Clearing the flag makes isLinked return false at once, even if Auth still holds a
        // credential.
        setLinkedFlag(false);
    }

    @Override
    public boolean isLinked() {
        if(!isLinkedFlagTrue()){
            return false;
        }
        if(mClient == null) {
            if(readToken() == false) {
                // We may have gotten a new token during linking...
                mToken = Auth.getOAuth2Token();
                credential = Auth.getDbxCredential();
                if(credential == null) {
                    mToken = null;
                }
                else {
                    rToken = credential.getRefreshToken();
                    dropExp = String.valueOf(credential.getExpiresAt());
                    dropApp = credential.getAppKey();

                    writeToken();
                }
            }
            if(mToken != null) {
                DbxRequestConfig requestConfig = new DbxRequestConfig("net.ia.iawriter/dropboxV2");
                mClient = new DbxClientV2(requestConfig, credential);
                final DbxClientV2 client = mClient;

                // The refresh is a network call, so it runs on its own thread, since Android does
                // not allow network access on the main thread. The new token and expiry are
                // written back through writeToken; a DbxException is only printed and leaves the
                // stored values as they were.
                Thread syncThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Timber.e("token refreshed");
                            DbxRefreshResult result = client.refreshAccessToken();
                            mToken = result.getAccessToken();
                            dropExp = String.valueOf(result.getExpiresAt());
                            writeToken();
                        } catch (DbxException e) {
                            e.printStackTrace();
                        }
                    }
                });
                syncThread.start();
            }
        }
        return mClient != null;
    }

    @Override
    public boolean isActive() {
        return isLinked();
    }

    @Override
    public boolean canCreateDirectory() {
        return true;
    }

    @Override
    public boolean canRenameDirectory() {
        return true;
    }

    @Override
    public boolean canDeleteDirectory() {
        return true;
    }

    /**
     * Directories can be created, renamed and deleted here but not moved; these values are also
     * copied into every folder FileInfo that fileList creates.
     */
    @Override
    public boolean canMoveDirectory() {
        return false;
    }

    @Override
    public boolean isCloudFs()
    {
        return true;
    }

    @Override
    public void requestSync() {

    }

    @Override
    public boolean hasSynced() {
        // No separate sync state is kept, so a linked account counts as synced.
        return isLinked();
    }

    public void syncDrive(FileInfo filesToBeSync){


    }

    /**********************************************************************************************
     * Changes
     **********************************************************************************************/

    @Override
    public void addPathListener(Listener listener, FileInfo path) {
    }

    @Override
    public void removePathListener() {
    }

    @Override
    public void addFileListener(Listener listener, FileInfo file) {
    }

    @Override
    public void removeFileListener() {
    }

    /**********************************************************************************************
     * Files
     **********************************************************************************************/

    private ArrayList<FileInfo> fileList(FileInfo parent, boolean directoriesOnly) {
        // Non-recursive form, used by the interface's fileList and by directoryList.
        return fileList(parent, directoriesOnly, false);
    }

    /**
     * Cuts the name and its leading slash off the display path: "/Notes/a.txt" with name "a.txt"
     * gives "/Notes", and "/a.txt" gives "".
     */
    private String entryDirectory(Metadata entry) {
        String path = entry.getPathDisplay();
        return path.substring(0, path.length() - entry.getName().length() - 1);
    }

    /**
     * Returns null when unlinked or on any API error, which callers can tell apart from an empty
     * folder. Non-recursive mode returns the folders and matching files of one level. Recursive
     * mode returns only files, at any depth, each placed in its own directory through
     * entryDirectory.
     */
    public ArrayList<FileInfo> fileList(FileInfo parent, boolean directoriesOnly, boolean isRecursive) {
        ArrayList<FileInfo> result = new ArrayList<FileInfo>();

        if(!isLinked()) {
            return null;
        }

        // the Dropbox API expects the folder path without a trailing "/"
        String parentPath = parent.getDirectory();
        // Example: "/Notes/" becomes "/Notes", and "/" becomes "", the path the Dropbox API uses
        // for the root.
        if (parentPath.endsWith("/")) {
            parentPath = parentPath.substring(0, parentPath.length() - 1);
        }

        try {
            ListFolderResult dirContent;
            if(!isRecursive) {
                dirContent = mClient.files().listFolder(parentPath);
            }else{
                dirContent = mClient.files().listFolderBuilder(parentPath).withRecursive(isRecursive).start();
            }
            boolean hasMore = dirContent.getHasMore();
            List<Metadata> entries = dirContent.getEntries();
            for (Metadata entry : entries) {
                // The recursive branch ignores FolderMetadata, so a recursive call with
                // directoriesOnly yields no entries apart from "..".
                if(isRecursive){
                    if (entry instanceof FileMetadata && !directoriesOnly) {
                        // Files without a text, CSV or source-code extension are left out of the
                        // listing.
                        if (FileInfo.hasTextExtension(entry.getName()) || FileInfo.hasCSVExtension(entry.getName())|| FileInfo.hasSourceCodeExtension(entry.getName())) {
                            FileInfo child = new FileInfo(ID, entryDirectory(entry), entry.getName(), ((FileMetadata) entry).getSize(), ((FileMetadata) entry).getServerModified());
                            // Keeping the revision lets save overwrite this file instead of
                            // autorenaming it, and lets loadNewRevision compare against the
                            // server.
                            child.setRevision(((FileMetadata) entry).getRev());
                            result.add(child);
                        }
                    }
                }else {
                    if (entry instanceof FolderMetadata) {
                        // Example: in the root, parentPath is "", so folder "Drafts" gets the path
                        // "/Drafts".
                        result.add(new FileInfo(ID, parentPath + "/" + entry.getName(), canRenameDirectory(), canDeleteDirectory(), canMoveDirectory()));
                    } else if (entry instanceof FileMetadata && !directoriesOnly) {
                        if (FileInfo.hasTextExtension(entry.getName()) || FileInfo.hasCSVExtension(entry.getName())|| FileInfo.hasSourceCodeExtension(entry.getName())) {
                            FileInfo child = new FileInfo(ID, parentPath, entry.getName(), ((FileMetadata) entry).getSize(), ((FileMetadata) entry).getServerModified());
                            child.setRevision(((FileMetadata) entry).getRev());
                            result.add(child);
                        }
                    }
                }
            }
            // Further pages are fetched with the cursor until getHasMore is false; each page is
            // filtered the same way as the first.
            while (hasMore) {
                dirContent = mClient.files().listFolderContinue(dirContent.getCursor());
                hasMore = dirContent.getHasMore();
                entries = dirContent.getEntries();
                for (Metadata entry : entries) {
                    if(isRecursive){
                        if (entry instanceof FileMetadata && !directoriesOnly) {
                            if (FileInfo.hasTextExtension(entry.getName()) || FileInfo.hasCSVExtension(entry.getName())|| FileInfo.hasSourceCodeExtension(entry.getName())) {
                                FileInfo child = new FileInfo(ID, entryDirectory(entry), entry.getName(), ((FileMetadata) entry).getSize(), ((FileMetadata) entry).getServerModified());
                                child.setRevision(((FileMetadata) entry).getRev());
                                result.add(child);
                            }
                        }
                    }else {
                        if (entry instanceof FolderMetadata) {
                            result.add(new FileInfo(ID, parentPath + "/" + entry.getName(), canRenameDirectory(), canDeleteDirectory(), canMoveDirectory()));
                        } else if (entry instanceof FileMetadata && !directoriesOnly) {
                            if (FileInfo.hasTextExtension(entry.getName()) || FileInfo.hasCSVExtension(entry.getName())|| FileInfo.hasSourceCodeExtension(entry.getName())) {
                                FileInfo child = new FileInfo(ID, parentPath, entry.getName(), ((FileMetadata) entry).getSize(), ((FileMetadata) entry).getServerModified());
                                child.setRevision(((FileMetadata) entry).getRev());
                                result.add(child);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e,"exception");
            return null;
        }

        // entry for going up one level
        if (directoriesOnly && parentPath.length() > 0) {
            result.add(new FileInfo(ID, "..", false, false, false));
        }
        return result;
    }

    /**********************************************************************************************
     *
     * {@link FileSystem} interface
     *
     **********************************************************************************************/

    @Override
    public ArrayList<FileInfo> fileList(FileInfo parent) {
        return fileList(parent, false);
    }

    @Override
    public ArrayList<FileInfo> fileSearch(String text) {
        // An unlinked account and a null or empty query both give null rather than an empty list.
        if(!isLinked() || text == null || text.length() == 0) {
            return null;
        }
        try {
            ArrayList<FileInfo> result = new ArrayList<FileInfo>();
            // Matches file names only, and only the matches returned by this single start() call
            // are used.
            List<SearchMatchV2> matches = mClient.files().searchV2Builder(text)
                    .withOptions(SearchOptions.newBuilder().withFilenameOnly(true).build())
                    .start().getMatches();
            for (SearchMatchV2 match : matches) {
                MetadataV2 metadata = match.getMetadata();
                Metadata entry = metadata.getMetadataValue();
                if (entry instanceof FileMetadata && (FileInfo.hasTextExtension(entry.getName()) || FileInfo.hasCSVExtension(entry.getName())|| FileInfo.hasSourceCodeExtension(entry.getName()))) {
                    // the match only carries the lower-cased full path, strip the file name to get the directory
                    String parentPath = entry.getPathLower();
                    if (parentPath.endsWith(entry.getName().toLowerCase(Locale.getDefault()))) {
                        // Example: path "/notes/a.txt" with name "A.txt" gives "/notes/", so
                        // search results carry a lower-cased directory ending in "/", unlike the
                        // directories fileList builds.
                        parentPath = parentPath.substring(0, parentPath.length() - entry.getName().length());
                    }
                    FileInfo child = new FileInfo(ID, parentPath, entry.getName(), ((FileMetadata) entry).getSize(), ((FileMetadata) entry).getServerModified());
                    child.setRevision(((FileMetadata) entry).getRev());
                    result.add(child);
                }
            }
            return result;
        } catch (Exception e) {
            Timber.e(e,"exception");
            return null;
        }
    }

    @Override
    public ArrayList<FileInfo> directoryList(FileInfo parent) {
        return fileList(parent, true);
    }

    @Override
    public long size(FileInfo file) {
        // Returns the size cached in the FileInfo from the last listing or metadata call; nothing
        // is fetched.
        return file.getSize();
    }

    /**
     * For a folder, a recursive listing snapshots its files first, so that restore can bring each
     * one back. If that listing fails, fileList returns null, addAll throws, and the catch returns
     * false before anything is deleted. The entry joins the discard list only after the Dropbox
     * delete succeeds.
     */
    @Override
    public boolean delete(FileInfo file) {
        if(!isLinked())
            return false;
        String filesString  = mApplication.mSharedPref.getString(DROPBOX_DELETED_FILE, "");
        // Gson returns null for the empty default string, which is why a fresh list is created on
        // null.
        List<FileInfo> discardFiles = gson.fromJson(filesString,type);
        SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
        if(discardFiles == null){
            discardFiles = new ArrayList<FileInfo>();
        }
        List<FileInfo> dirFiles = new ArrayList<FileInfo>();
        try {
            if(file.isDirectory()){
                dirFiles.addAll(fileList(file,false,true));
            }
            mClient.files().delete(file.getPath());
            discardFiles.add(file);
        } catch (Exception e) {
            Timber.e(e,"exception");
            return false;
        }
        if(!dirFiles.isEmpty()) {
            editor.putString(dropboxDeletedFileKey + file.getName(), gson.toJson(dirFiles));
        }
        editor.putString(DROPBOX_DELETED_FILE,gson.toJson(discardFiles));
        editor.apply();
        return true;
    }

    @Override
    public boolean deletePermanently(FileInfo file) {
        if(!isLinked())
            return false;
        try {
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            editor.remove(dropboxDeletedFileKey + file.getName());
            String filesString  = mApplication.mSharedPref.getString(DROPBOX_DELETED_FILE, "");
            List<FileInfo> discardFiles = gson.fromJson(filesString,type);
            if(discardFiles == null){
                discardFiles = new ArrayList<FileInfo>();
            }
            ArrayList<FileInfo> updatedList = discardFiles.stream().filter(f -> !f.getDirectory().equals(file.getDirectory()) || !f.getName().equals(file.getName())).collect(Collectors.toCollection(ArrayList::new));
            editor.putString(DROPBOX_DELETED_FILE,gson.toJson(updatedList));
            editor.apply();
            return true;
        } catch (Exception e) {
            Timber.e(e,"exception");
        }
        return false;
    }

    @Override
    public boolean exists(FileInfo file) {
        if(!isLinked()) {
            return false;
        }
        // On the main thread the answer is always true, so a missing file is reported as existing
        // there.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            return true; // avoid network access on the main thread
        }
        try {
            mClient.files().getMetadata(file.getPath());
            return true;
        } catch (Exception e) {
            // Any failure, including a network error, is reported as the file not existing.
            return false;
        }
    }

    @Override
    public synchronized boolean rename(FileInfo file, FileInfo renamed) {
        if(!isLinked()) {
            return false;
        }
        try {
            mClient.files().move(file.getPath(),renamed.getPath());
            return true;
        } catch (Exception e) {
            Timber.e(e,"exception");
        }
        return false;
    }
    /**
     * Acts only when Dropbox reports the path as deleted, and then restores the first revision the
     * listing returns; a path that still exists is left unchanged.
     */
    private void restoreFile(FileInfo file) throws DbxException {
        ListRevisionsResult revisionsResult = mClient.files().listRevisions(file.getPath());
        if(revisionsResult.getIsDeleted()) {
            Iterator<FileMetadata> iterator = revisionsResult.getEntries().iterator();
            if (iterator.hasNext()) {
                FileMetadata fileMetadata = iterator.next();
                mClient.files().restore(file.getPath(), fileMetadata.getRev());
            }
        }
    }
    @Override
    public boolean restore(FileInfo file) {
        try {
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            if(file.isDirectory()){
               String dirFiles = mApplication.mSharedPref.getString(dropboxDeletedFileKey + file.getName(), "");
               List<FileInfo> files = gson.fromJson(dirFiles,type);
                if(files != null && !files.isEmpty()){
                    files.forEach(fi -> {
                        try {
                            restoreFile(fi);
                        } catch (DbxException e) {
                            throw new RuntimeException(e);
                        }
                    });
                    editor.remove(dropboxDeletedFileKey + file.getName());
                }else{
                    mClient.files().createFolder(file.getPath());
                }
            }else{
                try {
                    restoreFile(file);
                } catch (DbxException e) {
                    throw new RuntimeException(e);
                }
            }
            String filesString  = mApplication.mSharedPref.getString(DROPBOX_DELETED_FILE, "");
            List<FileInfo> discardFiles = gson.fromJson(filesString,type);
            if(discardFiles == null){
                discardFiles = new ArrayList<FileInfo>();
            }
            ArrayList<FileInfo> updatedList = discardFiles.stream().filter(f -> !f.getDirectory().equals(file.getDirectory()) || !f.getName().equals(file.getName())).collect(Collectors.toCollection(ArrayList::new));
            editor.putString(DROPBOX_DELETED_FILE,gson.toJson(updatedList));
            editor.apply();
            return true;

        }catch (Exception ex){
            return false;
        }
    }

    @Override
    public boolean restoreBackupFile(FileInfo backupFile , FileInfo destFile){
        // Goes through save, so while unlinked or offline the backup's content lands in the
        // offline cache and false is returned.
        return this.save(destFile,backupFile.getContent());
    }

    @Override
    public boolean move(FileInfo file, FileInfo path) {
        return rename(file, path);
    }

    @Override
    public String load(FileInfo file) {
        if(!isLinked()) {
            return null;
        }
        try {
            FileMetadata metadata = (FileMetadata)mClient.files().getMetadata(file.getPath());
            file.setSize(metadata.getSize());
            file.setLastModified(metadata.getServerModified());
            file.setRevision(metadata.getRev());
        } catch (Exception e) {
            Timber.e(e,"exception");
            return null;
        }
        return loadMetadataComplete(file);
    }

    /**
     * Returns null both when the server revision equals the one the FileInfo holds and on any
     * error. Example: stored "a1" and server "a1" gives null; server "b2" stores "b2" and
     * downloads the content.
     */
    String loadNewRevision(FileInfo file) {
        if(!isLinked()) {
            return null;
        }
        try {
            FileMetadata metadata = (FileMetadata)mClient.files().getMetadata(file.getPath());
            file.setSize(metadata.getSize());
            file.setLastModified(metadata.getServerModified());
            if (metadata.getRev().equals(file.getRevision())) {
                return null;
            }
            file.setRevision(metadata.getRev());
        } catch (Exception e) {
            Timber.e(e,"exception");
            return null;
        }
        return loadMetadataComplete(file);
    }

    /**
     * Downloads the whole file into memory and decodes it as UTF-8; invalid byte sequences become
     * replacement characters rather than causing an error.
     */
    private String loadMetadataComplete(FileInfo file) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            mClient.files().download(file.getPath())
                    .download(outputStream);
        } catch (Exception e) {
            Timber.e(e,"exception");
            return null;
        }
        byte[] data = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (Exception e) {
            Timber.e(e,"exception");
            return null;
        }

        String content = null;
        try {
            content = new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Timber.e(e,"exception");
            return null;
        }

        return content;
    }

    @Override
    public boolean save(FileInfo file, String content) {
        FileMetadata metadata = null;
        String filesString  = mApplication.mSharedPref.getString(DROPBOX_DELETED_FILE, "");
        List<FileInfo> discardFiles = gson.fromJson(filesString,type);
        SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
        if(discardFiles == null){
            discardFiles = new ArrayList<FileInfo>();
        }
        // Saving an entry that is in the discard list, as matched by FileInfo.equals, takes it out
        // so it no longer counts as deleted.
        if(discardFiles.contains(file)) {
            discardFiles.remove(file);

        }
        editor.putString(DROPBOX_DELETED_FILE,gson.toJson(discardFiles));
        editor.apply();

        if(!isLinked() || !Helpers.isDeviceOnline()) {
            // keep the content in the local cache until it can be uploaded
            FileInfo existingFile = null;
            String filesAsString = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");
            List<FileInfo> dropboxFileCache = gson.fromJson(filesAsString, type);
            if(dropboxFileCache != null){
                // Cache entries are matched by UUID; an existing one gets the new content in
                // place, while a file with no UUID or no match is appended.
                existingFile = dropboxFileCache.stream().filter(fi -> !fi.isDirectory() && file.getUUID() != null && file.getUUID().equals(fi.getUUID())).findFirst().orElse(null);
            }else{
                dropboxFileCache = new ArrayList<>();
            }
            if(existingFile != null){
                existingFile.setContent(content);
            }else{
                file.setContent(content);
                dropboxFileCache.add(file);
            }
            editor.putString(FILE_INFO_CACHE,gson.toJson(dropboxFileCache));
            editor.apply();
            return false;
        }
        try {
            FileMetadata existingFileMetadata = (FileMetadata) mClient.files().getMetadata(file.getPath());
        }catch (Exception ex){
            Timber.e(ex,"exception");
        }

        ByteArrayInputStream inputStream;

        try {
            // Convert content to inputStream
            inputStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Timber.e(e,"exception");
            return false;
        }
        try {
            // An empty revision means the file has not been uploaded yet: add mode with autorename
            // means a name clash creates a renamed copy. A known revision is overwritten without
            // any revision check.
            if (file.getRevision().length() == 0) {
                metadata = mClient.files().uploadBuilder(file.getPath())
                        .withAutorename(true) // rename if adding
                        .withStrictConflict(true)
                        .uploadAndFinish(inputStream);
            }
            else {
                metadata = mClient.files().uploadBuilder(file.getPath())
                        .withMode(WriteMode.OVERWRITE)
                        .withAutorename(false)
                        .uploadAndFinish(inputStream);
            }
        } catch (Exception e) {
            Timber.e(e,"exception");
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                Timber.e(e,"exception");
            }
        }

        if (metadata != null) {
            file.setSize(metadata.getSize());
            file.setLastModified(metadata.getServerModified());
            file.setRevision(metadata.getRev());

            // Records the revision this upload produced for this file's id.
            addKnownRevision(file.getId(), metadata.getRev());
            String jsonRecentFile = mApplication.mSharedPref.getString("json_recent_file", null);
            List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
            if(jsonRecentFile != null) {
                fileInfoList = gson.fromJson(jsonRecentFile, typeFileInfo);

            }
            // Recent entries are matched by name and file system, not by path; the list is sorted
            // newest first by last-modified time and cut to three. Example: four entries keep the
            // three most recent.
            FileInfo oldFile = fileInfoList.stream().filter(fileInfo -> fileInfo.getName().equals(file.getName()) && fileInfo.getFileSystem().equals(file.getFileSystem())).findFirst().orElse(null);
            if(oldFile == null) fileInfoList.add(file);
            else oldFile.setLastModified(metadata.getServerModified());
            List<FileInfo> updatedList = fileInfoList.parallelStream().sorted((p1, p2) -> p2.getLastModified().compareTo(p1.getLastModified())).limit(3).collect(Collectors.toCollection(ArrayList::new));
            editor.putString("json_recent_file", gson.toJson(updatedList).toString());
            editor.apply();
            String filesAsString = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");
            List<FileInfo> dropboxFileCache = gson.fromJson(filesAsString, type);
            if(dropboxFileCache != null){
                // Once the upload succeeds, the file no longer needs its offline copy.
                dropboxFileCache.remove(file);
                editor.putString(FILE_INFO_CACHE,gson.toJson(dropboxFileCache));
                editor.apply();
            }
            return true;
        }

        // Reached only if the upload call returned null metadata.
        return true;
    }

    @Override
    public void syncCloud(FileInfo file) {

        String filesString  = mApplication.mSharedPref.getString(DROPBOX_DELETED_FILE, "");
        List<FileInfo> discardFiles = gson.fromJson(filesString,type);
        SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
        if(discardFiles == null){
            discardFiles = new ArrayList<FileInfo>();
        }
        if(discardFiles.contains(file)) {
            discardFiles.remove(file);

        }
        editor.putString(DROPBOX_DELETED_FILE,gson.toJson(discardFiles));
        editor.apply();

        FileMetadata metadata = null;
        if(!isLinked() || !Helpers.isDeviceOnline()) {
            return;
        }
        // create the directories that were cached while offline
        String filesAsString = mApplication.mSharedPref.getString(FILE_INFO_CACHE, "");
        List<FileInfo> dropboxFileCache = gson.fromJson(filesAsString, type);
        if(dropboxFileCache != null) {
            for (Iterator<FileInfo> it = dropboxFileCache.iterator(); it.hasNext(); ) {
                FileInfo fileInfo = it.next();
                // Only directories of this backend that do not exist remotely are created; those
                // that cannot be created stay in the cache for a later call.
                if (fileInfo.isDirectory() && fileInfo.getFileSystem().equals(ID) && !exists(fileInfo)) {
                    boolean isDirCreated = createDirectory(fileInfo);
                    if (isDirCreated) {
                        it.remove();
                    }
                }
            }
            editor.putString(FILE_INFO_CACHE, gson.toJson(dropboxFileCache));
            editor.apply();
        }
        try {
            // If this lookup succeeds and the upload then fails, the block at the end still copies
            // this existing remote metadata into the FileInfo.
            metadata = (FileMetadata) mClient.files().getMetadata(file.getPath());
        }catch (Exception ex){
            Timber.e(ex,"exception");
            metadata = null;
        }

        ByteArrayInputStream inputStream;

        try {
            // Convert content to inputStream
            inputStream = new ByteArrayInputStream(file.getContent().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Timber.e(e,"exception");
            inputStream = null;
        }
        try {
            if (file.getRevision().length() == 0) {
                metadata = mClient.files().uploadBuilder(file.getPath())
                        .withAutorename(true) // rename if adding
                        .withStrictConflict(true)
                        .uploadAndFinish(inputStream);
            }
            else {
                metadata = mClient.files().uploadBuilder(file.getPath())
                        .withMode(WriteMode.OVERWRITE)
                        .withAutorename(false)
                        .uploadAndFinish(inputStream);
            }
            // The cache entry is removed only after uploadAndFinish returns without throwing.
            if(dropboxFileCache != null) {
                dropboxFileCache.remove(file);
                editor.putString(FILE_INFO_CACHE, gson.toJson(dropboxFileCache));
                editor.apply();
            }
        } catch (Exception e) {
            Timber.e(e,"exception");
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                Timber.e(e,"exception");
            }
        }

        if (metadata != null) {
            file.setSize(metadata.getSize());
            file.setLastModified(metadata.getServerModified());
            file.setRevision(metadata.getRev());

            addKnownRevision(file.getId(), metadata.getRev());
            String jsonRecentFile = mApplication.mSharedPref.getString("json_recent_file", null);
            List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
            if(jsonRecentFile != null) {
                fileInfoList = gson.fromJson(jsonRecentFile, typeFileInfo);

            }
            FileInfo oldFile = fileInfoList.stream().filter(fileInfo -> fileInfo.getName().equals(file.getName()) && fileInfo.getFileSystem().equals(file.getFileSystem())).findFirst().orElse(null);
            if(oldFile == null) fileInfoList.add(file);
            else oldFile.setLastModified(metadata.getServerModified());
            List<FileInfo> updatedList = fileInfoList.parallelStream().sorted((p1, p2) -> p2.getLastModified().compareTo(p1.getLastModified())).limit(3).collect(Collectors.toCollection(ArrayList::new));
            editor.putString("json_recent_file", gson.toJson(updatedList).toString());
            editor.apply();

        }
    }

    @Override
    public boolean createDirectory(FileInfo directory) {
        if(!isLinked())
            return false;
        try {
            mClient.files().createFolder(directory.getPath());
            String filesString  =  mApplication.mSharedPref.getString(DROPBOX_DELETED_FILE, "");
            List<FileInfo> discardFiles = gson.fromJson(filesString,type);
            SharedPreferences.Editor editor = mApplication.mSharedPref.edit();
            if(discardFiles == null){
                discardFiles = new ArrayList<FileInfo>();
            }
            if(discardFiles.contains(directory)) {
                discardFiles.remove(directory);
            }
            editor.putString(DROPBOX_DELETED_FILE,gson.toJson(discardFiles));
            editor.apply();
            return true;
        } catch (Exception e) {
            Timber.e(e,"exception");
            return false;
        }
    }

    @Override
    public FileInfo getMetadata(FileInfo file) {
        if(file.isDirectory()) return null;
        FileInfo fileInfoClone = new FileInfo(file);
        try {
            FileMetadata metadata = (FileMetadata)mClient.files().getMetadata(file.getPath());
            fileInfoClone.setSize(metadata.getSize());
            fileInfoClone.setLastModified(metadata.getServerModified());
            fileInfoClone.setRevision(metadata.getRev());
        } catch (Exception e) {
            Timber.e(e,"exception");
            return null;
        }
        return fileInfoClone;
    }

    /**
     * Removing an equal record first moves the pair to the end with a new time. Past 200 entries
     * only records older than an hour are dropped, so the list can stay above 200 when all of them
     * are recent.
     */
    private void addKnownRevision(String id, String revision) {
        RevisionTriplet revisionTriplet = new RevisionTriplet(System.currentTimeMillis(), id, revision);

        // avoid too many revisions
        this.mKnownRevisions.remove(revisionTriplet);
        this.mKnownRevisions.add(revisionTriplet);
        int maxRevisions = 200;
        if( this.mKnownRevisions.size() > maxRevisions )
            cleanKnownRevisions();
    }

    private boolean isKnownRevision(String id, String revision) {
        // The time 0 does not matter, because equals compares only id and revision.
        RevisionTriplet revisionTriplet = new RevisionTriplet(0, id, revision);
        return this.mKnownRevisions.contains(revisionTriplet);
    }

    private void cleanKnownRevisions() {
        long timeStamp = System.currentTimeMillis();

        // drop revisions older than one hour
        Iterator<RevisionTriplet> iter = this.mKnownRevisions.iterator();
        while (iter.hasNext()) {
            RevisionTriplet pair = iter.next();
            // 60*60*1000 = 3,600,000 ms, one hour measured from the time cleanKnownRevisions
            // starts.
            if( timeStamp - pair.mTime > 60*60*1000 )
                iter.remove();
        }
    }

}
