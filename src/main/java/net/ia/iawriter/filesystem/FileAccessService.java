/*
 * Runs save and load requests on a worker thread, choosing the work by the intent action. A save
 * of a file still carrying the marker file name first gets a real, unused name taken from the
 * text's title. After a successful save, the text hash and selection start are stored under keys
 * built from the file path, and the file is remembered as the last one unless it came from "saf".
 * A load reads the text and records the same last-file settings on success. It always answers with
 * a local broadcast, which carries the text and file only when loading succeeded.
 */
package net.ia.iawriter.filesystem;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

import unnamed.DocumentListener;
import unnamed.DocumentSession;
import unnamed.LocalBroadcastManager;

public class FileAccessService extends IntentService {

    /**
     * Constructor.
     */
    public FileAccessService() {
        super("FileAccessService");
    }

    /**
     * Computes the filename and creates the new FileInfo for it.
     * @param api The source (filesystem) the new file is created in.
     * @param baseFilename The desired filename (without extension)
     * @return The new file.
     */
    public FileInfo createNewFile(DocumentSession filesystems, String apiClass, String api, String path, String baseFilename) {
        // Get the default extension from the preferences.
        final String extension = (PreferenceManager.getDefaultSharedPreferences(WriterApplication.getAppContext()).getBoolean("setting.switchDefaultExtension", false) ? ".txt" : ".md");
        // Iterate through all potential filenames until it's unique.
        DocumentListener fs = filesystems.getFileSystem(api);
        // Numbering starts at 1 once the plain name is taken: for base "Notes" with ".md", the
        // candidates are "Notes.md", "Notes 1.md", "Notes 2.md" and so on, until exists reports
        // false.
        int i = 1;
        String filename = baseFilename + extension;
        FileInfo newFile;
        while (true) {
            newFile = new FileInfo(api, path, filename);
            if (!fs.exists(newFile))
                break;

            filename = baseFilename + " " + i + extension;
            i++;
        }
        newFile.setApiClass(apiClass);
        return newFile;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WriterApplication app = (WriterApplication) getApplicationContext();

        if (intent.getAction().equals("net.ia.iawriter.SAVE")) {
            FileInfo file = intent.getParcelableExtra("net.ia.iawriter.FILE");
            String text = intent.getStringExtra("net.ia.iawriter.TEXT");
            // -1 is stored when the intent carries no selection extra.
            int selStart = intent.getIntExtra("net.ia.iawriter.SELECTION", -1);

            // Prepare for output stream.
            if (file.getFileName().equals("net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY")) {
                // Get the filename.
                String name = app.textProcessor.extractTitle(text);
                // An empty title falls back to the localized default name before the uniqueness
                // loop runs.
                if (name.length() == 0) {
                    name = getString(R.string.default_file_name);
                }
                // Create the file.
                file = createNewFile(app.fileSystems, file.getApiClass(), file.getFileSystem(), file.getDirectory(), name);
            }
            // Settings are written only after a successful save, so a failed save leaves the
            // stored hash and last-file entries untouched.
            if (app.fileSystems.save(file, text)) {
                app.fileSystems.onFileSaved(file);
                SharedPreferences.Editor prefs = app.preferences.edit();
                String path = file.getPath();
                // The hash is String.hashCode of the saved text, kept as a string under the path
                // plus ".hash", next to the selection start under ".sel_start".
                prefs.putString(path + ".hash", String.valueOf(text.hashCode()));
                prefs.putInt(path + ".sel_start", selStart);
                // Documents from "saf" are saved but never recorded as the last file.
                if (!file.getFileSystem().equals("saf")) {
                    prefs.putString("setting.lastFileSystem", file.getFileSystem());
                    prefs.putString("setting.lastFileDirectory", file.getDirectory());
                    prefs.putString("setting.lastFileName", file.getFileName());
                }
                prefs.apply();
            }
        } else if (intent.getAction().equals("net.ia.iawriter.LOAD")) {
            FileInfo file = intent.getParcelableExtra("net.ia.iawriter.FILE");
            String text = app.fileSystems.load(file);

            // Prepare for broadcast to activity: the content is now available.
            if (text != null && !file.getFileSystem().equals("saf")) {
                SharedPreferences.Editor prefs = app.preferences.edit();
                prefs.putString("setting.lastFileSystem", file.getFileSystem());
                prefs.putString("setting.lastFileDirectory", file.getDirectory());
                prefs.putString("setting.lastFileName", file.getFileName());
                prefs.apply();
            }
            Intent localIntent = new Intent("net.ia.iawriter.BROADCAST");
            if (text != null) {
                localIntent.putExtra("net.ia.iawriter.TEXT", text);
                localIntent.putExtra("net.ia.iawriter.FILE", file);
            }
            // The broadcast is sent even when loading failed, just without extras, so a receiver
            // can spot the failure by the missing text.
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }
}
