/*
 * Runs file saves and loads on an IntentService worker thread, driven by intents carrying
 * ACTION_SAVE or ACTION_LOAD. A save reads the text from a content URI and picks a free file name
 * when the file is still a new placeholder. It then writes through the application's FileManager,
 * queues a backup on a single-thread executor, and records the content hash, selection and last
 * location in shared preferences. A load fetches the text through the same FileManager, records
 * the last location and answers with a local broadcast.
 */
package net.ia.iawriter.x.filesystem;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.utilities.BackupHelper;

public class
FileAccessService extends IntentService
{

    public static final String EXTRA_FILE      = "net.ia.iawriter.FILE";
    public static final String EXTRA_TEXT      = "net.ia.iawriter.TEXT";
    public static final String EXTRA_SELECTION = "net.ia.iawriter.SELECTION";
    public static final String ACTION_SAVE     = "net.ia.iawriter.SAVE";
    public static final String ACTION_LOAD     = "net.ia.iawriter.LOAD";
    public static final String ACTION_BROADCAST= "net.ia.iawriter.BROADCAST";

    /**
     * A saved file whose name equals this value is treated as a new document that still needs a
     * generated name.
     */
    public static final String KEY_NEW_FILE    = "net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY";
    /**
     * One background thread runs backups in submission order, apart from the intent worker thread;
     * shutdown in onDestroy refuses new tasks but lets queued ones finish.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FileAccessService()
    {
        super("FileAccessService");
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Tries the plain name first and then appends a counter: if Notes.md and Notes 1.md exist, the
     * result is Notes 2.md. The extension is .txt when the default-extension setting is on,
     * otherwise .md. The loop ends only when the file system reports the candidate as absent.
     */
    public FileInfo getSafeFile(FileManager fileManager, String UUID, String systemId, String directory, String fileName) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(WriterApplication.getContext());
        String extension = settings.getBoolean("setting.switchDefaultExtension", false) ? ".txt" : ".md";
        FileSystem fs = fileManager.getFs(systemId);

        String safeName = fileName + extension;

        int append = 1;
        FileInfo safeFile;
        while (true) {
            safeFile = new FileInfo(systemId, directory, safeName);
            if (fs.exists(safeFile)) {
                safeName = fileName + ' ' + append + extension;
                ++append;
            }
            else {
                break;
            }
        }
        // The UUID carries over from the placeholder, so the newly named file is still matched to
        // the same document.
        safeFile.setUUID(UUID);
        return safeFile;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        WriterApplication app = (WriterApplication) getApplicationContext();

        if (intent.getAction().equals(ACTION_SAVE)) {

            FileInfo savingFile = intent.getParcelableExtra(EXTRA_FILE);
            final Uri uri = intent.getParcelableExtra(EXTRA_TEXT);

            String savingText = null;
            // A newline is appended after every line read, so the text always ends with one and
            // carriage returns are dropped.
            try (InputStream   inputStream  = getContentResolver().openInputStream(uri);
                 BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
                savingText = stringBuilder.toString();

            } catch (Exception e) {
            }

            // A missing or unreadable URI ends the save silently, with no write, backup or
            // preference change.
            if (savingText == null) return;

            int curSelectionStart = intent.getIntExtra(EXTRA_SELECTION, -1);

            if (savingFile.getName().equals(KEY_NEW_FILE)) {
                // An empty generated name falls back to the localized default file name.
                String genName = app.mMarkdownParser.generateFileName(savingText);
                if (genName.length()==0)
                    genName = getString(R.string.default_file_name);
                savingFile = getSafeFile(app.mFileManager, savingFile.getUUID(), savingFile.getFileSystem(), savingFile.getDirectory(), genName);
            }

            boolean saved = app.mFileManager.save(savingFile, savingText);

            FileInfo finalSavingFile = savingFile;
            String finalSavingText = savingText;
            // The backup is queued whether or not the save succeeded.
            executor.execute(()-> {
                finalSavingFile.setContent(finalSavingText);
                BackupHelper.saveBackupFile(finalSavingFile);
            });

            if (saved) {
                // Swaps the possibly renamed file in wherever the manager holds a file with the
                // same UUID.
                app.mFileManager.updateFile(savingFile);
                SharedPreferences.Editor editor = app.mSharedPref.edit();
                String prefix = savingFile.getId();
                // The hash is taken of the trimmed text, so saves that differ only in leading or
                // trailing whitespace store the same value.
                editor.putString(prefix + ".hash",         String.valueOf(savingText.trim().hashCode()));
                editor.putInt   (prefix + ".sel_start",    curSelectionStart);

                // Files from the "saf" file system are never recorded as the last location, so
                // they are not reopened at the next start.
                if (!savingFile.getFileSystem().equals("saf")) {
                    editor.putString("setting.lastFileSystem", savingFile.getFileSystem());
                    editor.putString("setting.lastFileDirectory", savingFile.getDirectory());
                    editor.putString("setting.lastFileName", savingFile.getName());
                }
                editor.apply();
            }
        }
        else if (intent.getAction().equals(ACTION_LOAD)) {
            FileInfo loadingFile = intent.getParcelableExtra(EXTRA_FILE);

            String text = app.mFileManager.load(loadingFile);

            if (text != null && !loadingFile.getFileSystem().equals("saf")) {
                SharedPreferences.Editor editor = app.mSharedPref.edit();
                editor.putString("setting.lastFileSystem", loadingFile.getFileSystem());
                editor.putString("setting.lastFileDirectory", loadingFile.getDirectory());
                editor.putString("setting.lastFileName", loadingFile.getName());
                editor.apply();
            }

            // When loading fails, the broadcast carries no text or file extras, which lets
            // receivers tell failure from success.
            final Intent result = new Intent(ACTION_BROADCAST);
            if (text != null) {
                result.putExtra(EXTRA_TEXT, text);
                result.putExtra(EXTRA_FILE, loadingFile);
            }
            LocalBroadcastManager.getInstance(FileAccessService.this).sendBroadcast(result);
        }
    }

}
