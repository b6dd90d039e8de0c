/*
 * Background service that renders the static CONTENT_TEXT through an HTML template chosen by
 * EXTRA_TEMPLATE_ID, then hands the result to another app with ACTION_SEND. onHandleIntent runs on
 * the IntentService worker thread and does the templating there. It posts toasts and the share
 * step to mHandler. Callers must set CONTENT_TEXT before starting the service, because the intent
 * carries only the template id and an optional file name. Output longer than 120000 characters is
 * shared as an HTML file in the external cache through FileProvider; shorter output is sent inline
 * as text.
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
import net.ia.iawriter.x.preview.TemplateType;
import net.ia.iawriter.x.templating.Template;
import net.ia.iawriter.x.utilities.DisplayToast;

import org.apache.commons.lang3.RandomStringUtils;

public class HtmlExportService extends IntentService {
    /**
     * Only intents with this action are handled; any other action does nothing.
     */
    public static final String ACTION_POST = "net.ia.iawriter.POST";
    /**
     * Optional base name for the exported file; ".html" is always appended to it.
     */
    public static final String EXTRA_NAME = "net.ia.iawriter.NAME";
    public static final String EXTRA_TEMPLATE_ID = "net.ia.iawriter.TEMPLATE_ID";

    /**
     * Static input shared with callers, since the intent itself carries no document text.
     */
    public static String CONTENT_TEXT = "";

    /**
     * Created while the service is constructed, which Android does on the main thread. Posted
     * toasts and the share runnable therefore run there, not on the worker thread.
     */
    Handler mHandler = new Handler();

    public HtmlExportService() {
        super("HtmlExportService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final WriterApplication application = (WriterApplication) getApplicationContext();

        if (intent.getAction().equals(ACTION_POST)) {
            mHandler.post(new DisplayToast(HtmlExportService.this, R.string.exporting, Toast.LENGTH_SHORT));

            // A missing extra gives -1, which is passed on to TemplateType.of.
            final int templateTypeId = intent.getIntExtra(EXTRA_TEMPLATE_ID, -1);
            final Template template = new Template();
            final String output;
            final TemplateType templateType = TemplateType.of(templateTypeId);
            // Each known type maps to the document.html in its own template folder. Any other type
            // leaves the output empty, which ends in the export_error toast.
            switch (templateType){
                case SANS:
                    output = template.applyTemplate(application, "template_sans/document.html", CONTENT_TEXT, false);
                    break;
                case SERIF:
                    output = template.applyTemplate(application, "template_serif/document.html", CONTENT_TEXT, false);
                    break;
                case MONO:
                    output = template.applyTemplate(application, "template_mono/document.html", CONTENT_TEXT, false);
                    break;
                case GITHUB:
                    output = template.applyTemplate(application, "template_github/document.html", CONTENT_TEXT, false);
                    break;
                case DUO:
                    output = template.applyTemplate(application, "template_duo/document.html", CONTENT_TEXT, false);
                    break;
                case QUATTRO:
                    output = template.applyTemplate(application, "template_quattro/document.html", CONTENT_TEXT, false);
                    break;
                default:
                    output = "";
            }

            // An empty string from applyTemplate is treated the same as an unknown template: no
            // share, only an error toast.
            if (output.length() > 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // For example, 150000 characters of HTML go out as a file stream,
                            // while exactly 120000 are still sent inline as EXTRA_TEXT.
                            if(output.length() > 120000){
                                final String outputFileName = intent.getStringExtra(EXTRA_NAME);
                                // Without EXTRA_NAME a random five-letter name is used. A given
                                // name such as "Notes" becomes "Notes.html" in the external cache
                                // directory.
                                String fileName = outputFileName == null ? RandomStringUtils.randomAlphabetic(5) : outputFileName;
                                String filePath = application.getExternalCacheDir() + "/" + fileName+".html";
                                File file = new File(filePath);
                                FileWriter fileWriter = null;
                                try {
                                    // FileWriter replaces any existing file of the same name and
                                    // encodes with the platform default charset.
                                    fileWriter = new FileWriter(file);
                                    fileWriter.write(output);
                                    fileWriter.flush();
                                    fileWriter.close();
                                } catch (IOException e) {
                                    // Closes the writer if opening succeeded but writing or
                                    // flushing failed. It then returns before sharing, so a failed
                                    // file is never offered.
                                    if (fileWriter != null) {
                                        try {
                                            fileWriter.close();
                                        } catch (IOException ignored) {
                                        }
                                    }
                                    mHandler.post(new DisplayToast(HtmlExportService.this, R.string.export_error, Toast.LENGTH_LONG));
                                    return;
                                }
                                // The authority must match the app's declared FileProvider.
                                // getUriForFile throws if the file lies outside its configured
                                // paths, which lands in the outer catch.
                                Uri contentUri = FileProvider.getUriForFile(application, "net.ia.iawriter.x.fileprovider", file);
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                // Lets the receiving app read the content URI without holding
                                // storage permission itself.
                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                // Required because startActivity is called from a Service context
                                // rather than an Activity.
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareIntent.setType("*/*");
                                startActivity(shareIntent);
                            } else {
                                Intent shareIntent = new Intent();

                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareIntent.putExtra(Intent.EXTRA_TEXT, output);
                                // The short path sends the HTML markup itself as the text extra,
                                // typed text/html.
                                shareIntent.setType("text/html");
                                startActivity(shareIntent);
                            }
                        } catch (Exception e) {
                            // Catches any failure in sharing, for example
                            // ActivityNotFoundException when no app accepts ACTION_SEND.
                            mHandler.post(new DisplayToast(HtmlExportService.this, R.string.no_action_send, Toast.LENGTH_LONG));
                        }
                    }
                });
            } else {
                mHandler.post(new DisplayToast(HtmlExportService.this, R.string.export_error, Toast.LENGTH_LONG));
            }
        }
    }
}
