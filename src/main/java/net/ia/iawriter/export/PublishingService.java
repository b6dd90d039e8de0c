/*
 * Publishes Markdown text to a named blogging target from a POST intent, on the IntentService
 * worker thread. The target string selects one of two publisher objects held by WriterApplication.
 * The title comes from the application's markup converter, and the text is sent as is. Toasts for
 * start, success and failure are posted through the handler so they appear on the UI thread.
 */
package net.ia.iawriter.export;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.x.R;

import unnamed.MarkupConverter;
import unnamed.PublishingTarget;
import unnamed.ToastMessage;

public class PublishingService extends IntentService {

    Handler handler = new Handler();

    public PublishingService() {
        super("PublishingService");
    }

    /**
     * Publishes the text to the requested target in the background.
     */
    @Override protected void onHandleIntent(Intent intent) {

        String action = intent.getAction();

        if (action.equals("net.ia.iawriter.POST")) {

            final String target = intent.getStringExtra("net.ia.iawriter.TARGET");
            final String text = intent.getStringExtra("net.ia.iawriter.TEXT");

            // Either extra missing ends the request quietly, before any toast is shown.
            if (target == null || text == null)
                return;

            WriterApplication app = (WriterApplication) getApplicationContext();
            MarkupConverter c = app.markupConverter;
            PublishingTarget publisher = null;

            // Matching is exact and case-sensitive, and any other value returns without a toast,
            // so publisher is never null past this switch.
            switch (target) {
                case "Medium":
                    publisher = app.mediumPublisher;
                    break;
                case "WordPress":
                    publisher = app.wordPressPublisher;
                    break;
                default:
                    return;

            }

            handler.post(new ToastMessage(PublishingService.this, R.string.start_publishing,
                    Toast.LENGTH_SHORT));

            // publish blocks the worker thread until it finishes; on false the publisher's own
            // error text is shown rather than a fixed string.
            if (publisher.publish(c.extractTitle(text), text)) {
                handler.post(new ToastMessage(PublishingService.this, R.string.publication_success,
                        Toast.LENGTH_SHORT));
            } else {
                handler.post(
                        new ToastMessage(PublishingService.this, publisher.getErrorMessage(),
                                Toast.LENGTH_SHORT));
            }
        }
    }
}
