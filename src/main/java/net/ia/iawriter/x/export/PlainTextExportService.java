/*
 * Shares the static CONTENT_TEXT as plain text with another app through ACTION_SEND.
 * onHandleIntent runs on the IntentService worker thread, posts an exporting toast, then posts the
 * share step to mHandler. Text longer than 120000 characters is written to the external cache and
 * offered as a FileProvider stream; shorter text goes inline as EXTRA_TEXT. Empty text ends in an
 * export_error toast, with no share.
 */
package net.ia.iawriter.x.export;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.utilities.DisplayToast;

import org.apache.commons.lang3.RandomStringUtils;

public class PlainTextExportService extends IntentService {
    /**
     * Only intents with this action are handled; other actions are ignored.
     */
    public static final String ACTION_POST = "net.ia.iawriter.POST";
    /**
     * Used as the complete file name. ".txt" is added only to the random fallback, so "Draft"
     * stays "Draft" while a missing name becomes five random letters plus ".txt".
     */
    public static final String EXTRA_NAME = "net.ia.iawriter.NAME";

    /**
     * Callers must assign this before starting the service. The posted runnable reads it again
     * when it runs, instead of keeping a copy.
     */
    public static String CONTENT_TEXT = "";

    /**
     * Built while Android constructs the service on the main thread, so posted work runs on the
     * main thread.
     */
    Handler mHandler = new Handler();

    public PlainTextExportService() {
        super("PlainTextExportService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final WriterApplication application = (WriterApplication) getApplicationContext();

        if (intent.getAction().equals(ACTION_POST)) {
            mHandler.post(new DisplayToast(PlainTextExportService.this, R.string.exporting, Toast.LENGTH_SHORT));

            if (PlainTextExportService.CONTENT_TEXT.length() > 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // For example, 130000 characters are written to a file and shared as a
                            // stream, while 120000 or fewer go inline.
                            if(PlainTextExportService.CONTENT_TEXT.length() > 120000){
                                final String outputFileName = intent.getStringExtra(EXTRA_NAME);
                                String fileName = outputFileName == null ? RandomStringUtils.randomAlphabetic(5)+".txt" : outputFileName;
                                String filePath = application.getExternalCacheDir() + "/" + fileName;
                                File file = new File(filePath);
                                FileWriter fileWriter = null;
                                try {
                                    fileWriter = new FileWriter(file);
                                    fileWriter.write(PlainTextExportService.CONTENT_TEXT);
                                    fileWriter.flush();
                                    fileWriter.close();
                                } catch (IOException e) {
                                    // Releases the writer if writing or flushing failed after it
                                    // was opened. It then returns, so nothing is shared.
                                    if (fileWriter != null) {
                                        try {
                                            fileWriter.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                    application.toast(R.string.export_error, Toast.LENGTH_LONG);
                                    return;
                                }
                                // The authority must match the app's FileProvider declaration. A
                                // file outside its configured paths throws, and the outer catch
                                // handles it.
                                Uri contentUri = FileProvider.getUriForFile(application, "net.ia.iawriter.x.fileprovider", file);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                // Needed because the activity is started from a Service context.
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Grants the receiving app read access to this one content URI.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                shareIntent.setType("*/*");
                                startActivity(shareIntent);
                            } else {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, PlainTextExportService.CONTENT_TEXT);
                                shareIntent.setType("text/plain");
                                startActivity(shareIntent);
                            }
                        } catch (Exception e) {
                            // Reached when sharing fails, for example when no installed app
                            // handles ACTION_SEND.
                            application.toast(R.string.no_action_send, Toast.LENGTH_LONG);
                        }
                    }
                });
            } else {
                mHandler.post(new DisplayToast(PlainTextExportService.this, R.string.export_error, Toast.LENGTH_LONG));
            }
        }
    }
}
