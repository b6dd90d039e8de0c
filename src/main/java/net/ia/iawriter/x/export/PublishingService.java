/*
 * Publishes the static CONTENT_TEXT as a new post on the service named by EXTRA_TARGET.
 * onHandleIntent runs on the IntentService worker thread. It picks the matching PublishingApi held
 * by the application, derives a title with the application's MarkdownParser and calls createPost
 * synchronously. Progress and outcome toasts are posted to mHandler. On failure the toast shows
 * the publisher's getLastMessage.
 */
package net.ia.iawriter.x.export;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.markdown.MarkdownParser;
import net.ia.iawriter.x.utilities.DisplayToast;

/**
 * Background Service for publishing to
 * external Service.
 * e.g. Wordpress
 */
public class PublishingService extends IntentService{

    public static final String ACTION_POST = "net.ia.iawriter.POST";
    public static final String EXTRA_TARGET = "net.ia.iawriter.TARGET";
    public static final String TARGET_WORDPRESS = "WordPress";
    public static final String TARGET_MEDIUM = "Medium";

    /**
     * Callers must set this before starting the service; the intent carries only the target.
     */
    public static String CONTENT_TEXT = "";

    Handler mHandler = new Handler();

    public PublishingService() {
        super("PublishingService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent.getAction().equals(ACTION_POST)) {
            final String target = intent.getStringExtra(EXTRA_TARGET);
            final String content = PublishingService.CONTENT_TEXT;
            // A missing target or null content ends the request silently, with no toast.
            if (target == null || content == null) {
                return;
            }
            WriterApplication application = (WriterApplication) getApplicationContext();
            MarkdownParser parser = application.mMarkdownParser;

            PublishingApi publisher = null;
            // The match is exact and case-sensitive: "WordPress" or "Medium". Any other value
            // returns before the start toast.
            switch(target) {
                case TARGET_WORDPRESS:
                    publisher = application.mWordPressApi;
                    break;
                case TARGET_MEDIUM:
                    publisher = application.mMediumApi;
                    break;
                default:
                    // Unknown target
                    return;
            }

            mHandler.post(new DisplayToast(PublishingService.this, R.string.start_publishing, Toast.LENGTH_SHORT));
            // Blocks the worker thread until the publisher's requests finish. The Medium
            // publisher, for example, sends the content as a markdown draft.
            boolean success = publisher.createPost(parser.generateTitle(content), content);
            if (success) {
                mHandler.post(new DisplayToast(PublishingService.this, R.string.publication_success, Toast.LENGTH_SHORT));
            } else {
                // Shows whatever message the publisher recorded for the failure, such as a missing
                // token or a server error.
                mHandler.post(new DisplayToast(PublishingService.this, publisher.getLastMessage(), Toast.LENGTH_SHORT));
            }
        }
    }
}
