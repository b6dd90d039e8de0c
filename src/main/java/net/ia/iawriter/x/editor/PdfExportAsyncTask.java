/*
 * Renders the editor text into HTML off the main thread with the preview template chosen in the
 * application, then hands that HTML to the Android print framework. doInBackground picks a
 * template folder and returns the filled document, or an empty string when the task is cancelled,
 * the application is gone or no template type matches. onPostExecute loads non-empty output into a
 * WebView kept on the application. Once the page has loaded, it opens a print job whose adapter
 * forwards to the WebView's own adapter. The WebView is destroyed when that adapter finishes or
 * when a check before printing fails, and those failed checks show the export error toast.
 */
package net.ia.iawriter.x.editor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.preview.TemplateType;
import net.ia.iawriter.x.templating.Template;

/**
 * Handles the export to PDF in a background thread
 *
 */
public class PdfExportAsyncTask extends AsyncTask<Void, Void, String> {
    /**
     * Both references are weak, so the task does not keep the application or activity alive; each
     * callback re-reads them with get() and stops when the object has been collected.
     */
    private WeakReference<WriterApplication> mApplicationReference;
    private WeakReference<AppCompatActivity> mActivityReference;
    /**
     * Text captured at construction and passed to applyTemplate; edits made after the task is
     * created are not seen by it.
     */
    private String mText;

    PdfExportAsyncTask(WriterApplication application, AppCompatActivity activity, String text) {
        mApplicationReference = new WeakReference<>(application);
        mActivityReference = new WeakReference<>(activity);
        mText = text;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(Void... params) {
        // Returning early skips the template work; once a task is cancelled, AsyncTask delivers
        // the result to onCancelled rather than onPostExecute.
        if (isCancelled()) return "";

        WriterApplication application = mApplicationReference.get();
        if (application == null) return "";

        Template template = new Template();

        // Each template type maps to a document.html under its own asset folder, e.g. GITHUB
        // selects template_github/document.html. An unmatched type falls to default and yields an
        // empty string, which onPostExecute reports with the export error toast.
        switch (TemplateType.of(application.getPreviewTemplate())) {
            case MONO:
                return template.applyTemplate(application, "template_mono/document.html", mText, true);
            case DUO:
                return template.applyTemplate(application, "template_duo/document.html", mText, true);
            case GITHUB:
                return template.applyTemplate(application, "template_github/document.html", mText, true);
            case QUATTRO:
                return template.applyTemplate(application, "template_quattro/document.html", mText, true);
            case SANS:
                return template.applyTemplate(application, "template_sans/document.html", mText, true);
            case SERIF:
                return template.applyTemplate(application, "template_serif/document.html", mText, true);
            default:
                return "";
        }
    }

    @Override
    protected void onPostExecute(String output) {
        WriterApplication application = mApplicationReference.get();
        if (application == null) return;

        if (output.length() > 0) {

            // The WebView is held on the application so it stays reachable after this task ends,
            // until the print adapter's onFinish destroys it or printing cannot be started.
            application.mExportWebView = new WebView(application);

            // The android_asset base URL lets relative paths in the template HTML resolve against
            // the app's bundled assets.
            application.mExportWebView.loadDataWithBaseURL("file:///android_asset/",
                    output, "text/html", "UTF-8", null);

            // All print setup runs in onPageFinished, after the HTML has loaded into the WebView.
            application.mExportWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    WriterApplication application = mApplicationReference.get();
                    if (application == null) return;

                    AppCompatActivity activity = mActivityReference.get();
                    // Without the activity there is nothing to print from, so the WebView is
                    // released and the error toast shown.
                    if (activity == null) {
                        application.mExportWebView.destroy();
                        application.mExportWebView = null;
                        application.toast(R.string.export_error, 0);
                        return;
                    }

                    // The print service is requested from the activity rather than the
                    // application; a null result is handled the same way as a missing activity.
                    PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                    if (printManager == null) {
                        application.mExportWebView.destroy();
                        application.mExportWebView = null;
                        application.toast(R.string.export_error, 0);
                        return;
                    }

                    //create print adapter wrapping the web view's adapter
                    PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {

                        // Created in onStart and used by every later callback, so onLayout and
                        // onWrite depend on onStart having run first, which is the order the print
                        // framework calls them in.
                        private PrintDocumentAdapter mWrappedInstance;

                        @Override
                        public void onStart() {
                            WriterApplication application = mApplicationReference.get();
                            if (application == null) return;

                            // The wrapped adapter is created from the WebView when printing
                            // starts, so it prints the page loaded above under the export_title
                            // string.
                            mWrappedInstance = application.mExportWebView.createPrintDocumentAdapter(application.getString(R.string.export_title));
                            mWrappedInstance.onStart();
                        }

                        @Override
                        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                             CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback callback,
                                             Bundle metadata) {
                            mWrappedInstance.onLayout(oldAttributes, newAttributes, cancellationSignal,
                                    callback, metadata);
                        }

                        @Override
                        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                            CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback callback) {
                            mWrappedInstance.onWrite(pages, destination, cancellationSignal, callback);
                        }

                        @Override
                        public void onFinish() {
                            WriterApplication application = mApplicationReference.get();
                            if (application == null) return;

                            // The wrapped adapter finishes first, then the WebView is destroyed
                            // and the application's field cleared so nothing holds it any longer.
                            mWrappedInstance.onFinish();
                            application.mExportWebView.destroy();
                            application.mExportWebView = null;
                        }
                    };

                    // This last check runs after the adapter is built; when the activity is
                    // finishing, printing is not started and the WebView is released.
                    if (activity.isFinishing()) {
                        application.mExportWebView.destroy();
                        application.mExportWebView = null;
                        application.toast(R.string.export_error, 0);
                        return;
                    }

                    // Default print attributes are passed, so paper size and destination, such as
                    // saving as PDF, are picked in the system print dialog.
                    printManager.print(application.getString(R.string.export_title), printAdapter,
                            new PrintAttributes.Builder().build());

                }
            });
        }
        else {
            // Empty output means doInBackground found no application or no matching template.
            application.toast(R.string.export_error, 0);
        }
    }
}
