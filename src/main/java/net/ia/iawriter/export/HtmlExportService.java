/*
 * Renders text passed in a POST intent into a full HTML page using one of several bundled
 * templates and hands the page to any app that accepts ACTION_SEND with text/html. Rendering runs
 * in onHandleIntent, which IntentService calls on its worker thread. The share intent and every
 * toast are posted through the handler, so they run on the thread the service was built on. An
 * unknown template or an empty render skips sharing and shows an export error instead.
 */
package net.ia.iawriter.export;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

import unnamed.ExportTemplate;
import unnamed.HtmlTemplateRenderer;
import unnamed.ToastMessage;

public class HtmlExportService extends IntentService {

    /**
     * Created when the service is constructed, which Android does on the main thread, so
     * everything posted here runs on the UI thread rather than the IntentService worker.
     */
    Handler handler = new Handler();

    public HtmlExportService() {
        super("HtmlExportService");
    }

    /**
     * Renders the text with the chosen template and shares the resulting html.
     */
    @Override protected void onHandleIntent(Intent intent) {

        WriterApplication app = (WriterApplication) getApplicationContext();
        String action = intent.getAction();

        // Intents with any other action are ignored without feedback.
        if (action.equals("net.ia.iawriter.POST")) {

            // A missing extra yields -1; whatever ExportTemplate.fromId returns for an id decides
            // which template asset is used.
            int template = intent.getIntExtra("net.ia.iawriter.TEMPLATE_ID", -1);
            final String text = intent.getStringExtra("net.ia.iawriter.TEXT");

            HtmlTemplateRenderer r = new HtmlTemplateRenderer();

            final String output;

            // Each template reads its own document.html from a matching asset folder, and the
            // default case leaves output empty, which the length check below turns into an export
            // error toast.
            switch (ExportTemplate.fromId(template)) {
                case MONO:
                    output = r.render(app, "template_mono/document.html", text);
                    break;
                case DUO:
                    output = r.render(app, "template_duo/document.html", text);
                    break;
                case SANS:
                    output = r.render(app, "template_sans/document.html", text);
                    break;
                case SERIF:
                    output = r.render(app, "template_serif/document.html", text);
                    break;
                case QUATTRO:
                    output = r.render(app, "template_quattro/document.html", text);
                    break;
                case GITHUB:
                    output = r.render(app, "template_github/document.html", text);
                    break;
                default:
                    output = "";
            }

            // the share intent is started on the main thread
            if (output.length() > 0) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        try {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_SEND);
                            // The activity is started from a service context, not an activity, so
                            // NEW_TASK is required or startActivity throws.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The rendered HTML travels inline as EXTRA_TEXT, not as a file, so
                            // the whole page must fit in the intent extras.
                            i.putExtra(Intent.EXTRA_TEXT, output);
                            i.setType("text/html");
                            startActivity(i);
                        } catch (Exception e) {
                            // startActivity throws, for example, when no installed activity
                            // handles ACTION_SEND for text/html, and the failure becomes a long
                            // toast.
                            handler.post(new ToastMessage(HtmlExportService.this,
                                    R.string.no_action_send, Toast.LENGTH_LONG));
                        }
                    }
                });
            } else {
                handler.post(
                        new ToastMessage(HtmlExportService.this, R.string.export_error, Toast
                                .LENGTH_LONG));
            }
        }
    }
}
