/*
 * Converts Markdown text into a Word document and shares it as a file, in several hand-offs across
 * threads. The worker thread renders HTML from the mono export template, then posts to the UI
 * thread a WebView that loads that HTML. When the page finishes, injected JavaScript unwraps the
 * footnotes wrapper and passes the whole document to JsObject.processHTML. processHTML cleans it
 * into XHTML, runs the html2wordml XSLT, writes the result through ExportFileWriter and posts a
 * share intent. Every path through processHTML ends by notifying lock, while the worker waits on
 * it for at most 15 seconds before destroying the WebView. The fields application and fileName are
 * set per intent and read later by JsObject.
 */
package net.ia.iawriter.export;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

import unnamed.ExportFileWriter;
import unnamed.HtmlCleaner;
import unnamed.HtmlTemplateRenderer;
import unnamed.ToastMessage;

public class WordExportService extends IntentService {

    /**
     * Monitor the worker thread waits on in onHandleIntent; processHTML and its share runnable
     * call notifyAll on it to end that wait early.
     */
    private final Object lock = new Object();
    private WriterApplication application;
    /**
     * Created and destroyed only inside runnables posted to the UI thread.
     */
    private WebView webView;
    /**
     * Set from the intent before the WebView exists, so processHTML reads this request's name when
     * it writes the file.
     */
    private String fileName;

    Handler handler = new Handler();

    public WordExportService() {
        super("WordExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();

        if (action.equals("net.ia.iawriter.POST")) {

            // We acquire context
            this.application = (WriterApplication) getApplicationContext();

            // We get the text to be exported
            final String text = intent.getStringExtra("net.ia.iawriter.TEXT");

            // We get the name of the document to be exported
            this.fileName = intent.getStringExtra("net.ia.iawriter.NAME");

            // Shown before rendering starts, so the user sees feedback while the rest of the
            // export runs.
            handler.post(new ToastMessage(WordExportService.this, R.string.exporting,
                    Toast.LENGTH_LONG));

            // We calculate the html with mono template
            HtmlTemplateRenderer r = new HtmlTemplateRenderer();

            // Uses the export template, not document.html; an empty result is reported at once and
            // the method returns without waiting.
            final String html = r.render(application, "template_mono/export.tpl.html", text);

            if (html.length() != 0) {

                // On the UIthread
                handler.post(new Runnable() {
                    // A WebView has to be created and used on the UI thread, which is why this
                    // whole setup is posted rather than done on the worker.
                    @Override
                    public void run() {

                        // The html is loaded into a WebView to read it back as a whole document
                        WordExportService.this.webView = new WebView(WordExportService.this);

                        //We load the html as data with the asset directory as base url
                        //and read the result back through JavaScript
                        WordExportService.this.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                        // Both the footnote script and the callback below run as javascript: URLs,
                        // so they need JavaScript turned on.
                        WordExportService.this.webView.getSettings().setJavaScriptEnabled(true);
                        // The name HTMLOUTPUT must match window.HTMLOUTPUT in the script passed at
                        // 415.
                        WordExportService.this.webView.addJavascriptInterface(new JsObject(), "HTMLOUTPUT");
                        WordExportService.this.webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                // Replaces the first element with class footnotes by its own
                                // children, so the notes stay in the page but the wrapper element
                                // is gone before conversion.
                                view.loadUrl("javascript:(function() {" +
                                        "        var wrapper = document.getElementsByClassName('footnotes')[0];" +
                                        "        if (typeof wrapper !== 'undefined') {" +
                                        "          wrapper.outerHTML = wrapper.innerHTML;" +
                                        "        }" +
                                        "      })()");
                                // innerHTML of the html element leaves out the html tag itself, so
                                // the script adds it back before handing the string to
                                // processHTML.
                                view.loadUrl("javascript:window.HTMLOUTPUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                            }
                        });
                    }
                });
            } else {
                handler.post(new ToastMessage(WordExportService.this, R.string.export_error,
                        Toast.LENGTH_LONG));
                // Nothing will ever notify the lock on this path, so returning here avoids a
                // useless 15 second wait.
                return;
            }

            // we wait until the export is done or the timeout has passed
            synchronized (lock) {
                try {
                    // Waits up to 15000 ms; notifyAll from processHTML or the share runnable ends
                    // it sooner, and otherwise cleanup runs after the timeout whether or not the
                    // export finished.
                    lock.wait(15000);
                } catch (InterruptedException e) {
                    // On interruption the user sees an error, but the WebView is still destroyed
                    // below.
                    handler.post(new ToastMessage(WordExportService.this, R.string.export_error,
                            Toast.LENGTH_LONG));
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted after the wait so the WebView is torn down on the UI thread only once
                    // the export has signalled completion or timed out.
                    webView.destroy();
                    webView = null;
                }
            });
        }
    }

    /**
     * Receives the page html from the WebView, cleans it into well formed xhtml and
     * transforms it with an xslt into a Word document.
     */
    public class JsObject {
        /**
         * Without this annotation the method cannot be called from the page's JavaScript; such
         * calls arrive on a WebView background thread, not the UI thread.
         */
        @JavascriptInterface
        public void processHTML(String html) {

            StringWriter writer;
            InputStream xsltStream = null;
            try {

                // Produces XML output in UTF-8, matching the UTF-8 bytes fed in at 466, because
                // the XSLT step below needs well-formed markup.
                HtmlCleaner cleaner = new HtmlCleaner();
                cleaner.setXmlOutput(true);
                cleaner.setOutputEntities(true);
                cleaner.setInputEncoding("UTF-8");
                cleaner.setOutputEncoding("UTF-8");
                cleaner.setForceOutput(true);
                cleaner.setWrapLength(0);

                ByteArrayOutputStream o = new ByteArrayOutputStream();
                cleaner.parse(new ByteArrayInputStream(html.getBytes("UTF-8")), o);

                // we transform as docx
                String xhtml = "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "\t<meta charset=\"UTF-8\" />\n" +
                        "\t<meta name=\"generator\" content=\"iA Writer\" />\n" +
                        "\t<title></title>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        o.toString()
                        + "</body>\n" +
                        "</html>\n";

                // The stylesheet is read from a raw resource and closed in the finally block on
                // every path, including the early return in catch.
                xsltStream = application.getResources().openRawResource(R.raw.html2wordml);
                StreamSource xlst = new StreamSource(xsltStream);
                StreamSource xhtmlSS = new StreamSource(
                        new ByteArrayInputStream(xhtml.getBytes("UTF-8")));

                // A new factory and transformer are built on each call, so no transformer state is
                // shared between exports.
                TransformerFactory factory = TransformerFactory.newInstance();
                Transformer transformer = factory.newTransformer(xlst);
                writer = new StringWriter();
                StreamResult result = new StreamResult(writer);

                // Any exception from cleaning, resource loading or transforming lands in the catch
                // below.
                transformer.transform(xhtmlSS, result);

            } catch (Exception e) {
                // Reports the failure and wakes the waiting worker at once instead of letting it
                // sit until the 15 second timeout.
                handler.post(new ToastMessage(WordExportService.this, R.string.export_error,
                        Toast.LENGTH_LONG));
                synchronized (lock) {
                    lock.notifyAll();
                    return;
                }
            } finally {
                if (xsltStream != null) {
                    try {
                        xsltStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // writer is assigned here because the catch block always returns.
            StringBuffer buffer = writer.getBuffer();
            final String output = buffer.toString();
            // An empty transform result counts as a failed export and also wakes the waiting
            // worker.
            if (output.length() == 0) {
                handler.post(new ToastMessage(WordExportService.this, R.string.export_error,
                        Toast.LENGTH_LONG));
                synchronized (lock) {
                    lock.notifyAll();
                    return;
                }
            }

            // we make the cleaned up text available to other processes
            final File file = new ExportFileWriter().write(application, output, fileName);

            // A null file means writing failed; that case shows an error and notifies the lock on
            // this thread, since no share runnable will run.
            if (file != null) {
                // On the UIthread
                handler.post(new Runnable() {
                    public void run() {

                        //we create a shareIntent
                        try {
                            // getUriForFile needs the authority of a declared FileProvider and a
                            // file inside its configured paths, otherwise it throws and the catch
                            // below reports it.
                            Uri publicURI = FileProvider
                                    .getUriForFile(application, "net.ia.iawriter.x.fileprovider",
                                            file);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);

                            // The MIME type of a .docx document, so only apps that accept Word
                            // files are offered.
                            shareIntent.setType(
                                    "application/vnd.openxmlformats-officedocument"
                                            + ".wordprocessingml.document");

                            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    WordExportService.this.getString(R.string.export_title));
                            shareIntent.putExtra(Intent.EXTRA_TITLE,
                                    WordExportService.this.getString(R.string.export_title));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, publicURI);

                            // Lets the receiving app read the content URI without having its own
                            // access to the file.
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(shareIntent);

                            // in either case we want to notify the waiting thread
                            // that we are done
                            synchronized (lock) {
                                lock.notifyAll();

                            }
                        } catch (Exception e) {
                            // Reached when the URI cannot be built or no activity accepts the
                            // intent; the lock is still notified so the worker stops waiting.
                            handler
                                    .post(
                                            new ToastMessage(WordExportService.this,
                                                    R.string.no_action_send,
                                                    Toast.LENGTH_LONG));
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }
                });
            } else {
                handler.post(new ToastMessage(WordExportService.this, R.string.export_error,
                        Toast.LENGTH_LONG));
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        }
    }
}
