package net.ia.iawriter.x.export;

import static net.ia.iawriter.x.AppLauncher.openDocument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.preferences.SettingsActivity;
import net.ia.iawriter.x.preferences.WordPressAuth;
import net.ia.iawriter.x.security.WriterObfuscator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

import standin.MediumStandIn;
import standin.WordPressStandIn;

/**
 * Publishing to Medium and WordPress from the editor's export menu, against the stand-ins of the
 * two APIs.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishingJobsTest {

    /**
     * The same object both writes values in store and reads them back in stored.
     */
    private static final WriterObfuscator OBFUSCATOR = new WriterObfuscator();

    private static WriterApplication app() {
        return (WriterApplication) RuntimeEnvironment.getApplication();
    }

    private static void store(String key, String value) {
        // commit writes synchronously, so the service and activities see the value as soon as this
        // returns.
        app().mSharedPref.edit().putString(key, OBFUSCATOR.obfuscate(value)).commit();
    }

    private static String stored(String key) {
        // Reads with a null default, so it depends on the key having been stored first.
        return OBFUSCATOR.deobfuscate(app().mSharedPref.getString(key, null));
    }

    /**
     * Entry i of each list describes one site; a list's length is its number of space-separated
     * words.
     */
    private static void storeSites(String tokens, String blogIds, String urls) {
        store("setting.wordPressToken", tokens);
        store("setting.wordPressBlogId", blogIds);
        store("setting.wordPressBlogUrl", urls);
    }

    /** The editor's export menu item with this title. */
    private static void export(EditorActivity editor, int title) {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        // The popup item is found by its title text, not by its id.
        AppLauncher.clickPopupItem(editor.getString(title));
    }

    /**
     * Runs the services started so far (the publishing service posts its toasts from its worker
     * thread) and gives the latest toast.
     */
    private static String runServices() {
        AppLauncher.runServices();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String publish(String target, String text) throws Exception {
        // The service reads the text to publish from this static field, so it must be set before
        // the start.
        PublishingService.CONTENT_TEXT = text;
        app().startService(new Intent(app(), PublishingService.class)
                .setAction(PublishingService.ACTION_POST).putExtra(PublishingService.EXTRA_TARGET, target));
        // The result is the latest toast, so a publish that shows no toast of its own would return
        // an older one.
        return runServices();
    }

    @Test
    public void mediumPublishKeepsADraftWithTheFirstLineAsTitle() throws Exception {
        // The first argument is the token the user is registered under; storing that same token is
        // what lets the publish reach this user.
        MediumStandIn.User user = MediumStandIn.addUser("medium-job", "writer", "A Writer");
        store("setting.mediumToken", "medium-job");
        String text = "# Hello Medium\n\nSome *words*.";
        EditorActivity editor = openDocument("Note.md", text).get();

        export(editor, R.string.publish_medium);

        assertEquals(editor.getString(R.string.publication_success), runServices());
        assertEquals(1, user.posts.size());
        // The title is the first line without its leading "# "; the content keeps the markdown and
        // gains a trailing newline.
        assertEquals("Hello Medium", user.posts.get(0).get("title").getAsString());
        assertEquals(text + "\n", user.posts.get(0).get("content").getAsString());
        assertEquals("markdown", user.posts.get(0).get("contentFormat").getAsString());
        assertEquals("draft", user.posts.get(0).get("publishStatus").getAsString());
    }

    @Test
    public void mediumFailuresShowTheirMessages() throws Exception {
        WriterApplication app = app();
        MediumStandIn.User user = MediumStandIn.addUser("medium-errors", "errors", "Errors");
        // No medium token has been stored yet in this test, so the missing-token message comes
        // first.
        assertEquals(app.getString(R.string.medium_missing_token), publish(PublishingService.TARGET_MEDIUM, "Text"));

        store("setting.mediumToken", "not-a-medium-token");
        assertEquals(app.getString(R.string.medium_invalid_token), publish(PublishingService.TARGET_MEDIUM, "Text"));

        store("setting.mediumToken", "medium-errors");
        // After failNext(500) the publish shows the server-error message, and no post is kept by
        // the user.
        MediumStandIn.failNext(500);
        assertEquals(app.getString(R.string.medium_server_error), publish(PublishingService.TARGET_MEDIUM, "Text"));
        assertTrue(user.posts.isEmpty());
    }

    @Test
    public void wordPressPublishPostsADraftToTheChosenSite() throws Exception {
        WordPressStandIn.Site one = WordPressStandIn.addSite("wp-one", "1001", "https://one.example.com");
        WordPressStandIn.Site two = WordPressStandIn.addSite("wp-two", "1002", "https://two.example.com");
        // Pairs by position: wp-one with 1001 and one.example.com, wp-two with 1002 and
        // two.example.com.
        storeSites("wp-one wp-two", "1001 1002", "https://one.example.com https://two.example.com");
        EditorActivity editor = openDocument("Note.md", "Trip notes\nA long day.").get();

        export(editor, R.string.publish_wordpress);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getCount());
        assertEquals("https://two.example.com", chooser.getListView().getItemAtPosition(1));
        // Selects position 1, the second site, before the positive button publishes to it.
        chooser.getListView().performItemClick(null, 1, 1);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();

        assertEquals(editor.getString(R.string.publication_success), runServices());
        assertTrue(one.posts.isEmpty());
        Map<String, String> post = two.posts.get(0);
        assertEquals("Trip notes", post.get("title"));
        // The first line "Trip notes" is also the title here, with no heading mark to remove.
        assertEquals("Trip notes\nA long day.\n", post.get("content"));
        assertEquals("draft", post.get("status"));

        // A token the site does not take, and no stored site at all.
        WordPressApi.TOKEN = "wp-stale";
        assertEquals(editor.getString(R.string.post_permission_error), publish(PublishingService.TARGET_WORDPRESS, "Text"));
        app().mSharedPref.edit().remove("setting.wordPressToken").commit();
        assertEquals(editor.getString(R.string.wordpress_missing_token), publish(PublishingService.TARGET_WORDPRESS, "Text"));
        // Neither failed publish added a post: the second site still holds only the first one.
        assertEquals(1, two.posts.size());
    }

    @Test
    public void siteListsAreReadTogetherDeletedTogetherAndAddedThroughSignIn() throws Exception {
        // Two tokens, two ids and one URL do not pair up, which is why assertSame finds no new
        // dialog.
        storeSites("t1 t2", "11 22", "https://a.example.com");
        EditorActivity editor = openDocument("Note.md", "Text").get();
        // Lists that do not pair up show no chooser.
        Dialog before = ShadowDialog.getLatestDialog();
        export(editor, R.string.publish_wordpress);
        assertSame(before, ShadowDialog.getLatestDialog());

        storeSites("t1 t2 t3", "11 22 33", "https://a.example.com https://b.example.com https://c.example.com");
        export(editor, R.string.publish_wordpress);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // With position 1 selected, the negative button removes the second entry from all three
        // lists: "t1 t2 t3" becomes "t1 t3".
        chooser.getListView().performItemClick(null, 1, 1);
        chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppLauncher.idle();
        assertEquals("t1 t3", stored("setting.wordPressToken"));
        assertEquals("11 33", stored("setting.wordPressBlogId"));
        assertEquals("https://a.example.com https://c.example.com", stored("setting.wordPressBlogUrl"));

        export(editor, R.string.publish_wordpress);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppLauncher.idle();
        Intent started = shadowOf(editor).getNextStartedActivity();
        assertEquals(WordPressAuth.class.getName(), started.getComponent().getClassName());
        WordPressAuth auth = Robolectric.buildActivity(WordPressAuth.class, started).setup().get();
        WebView page = page(auth);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://public-api.wordpress.com/oauth2/authorize?"));
        // A redirect to a page other than the app's own callback returns false, so the WebView
        // goes on loading it.
        assertFalse(redirect(page, "https://wordpress.com/log-in"));
        // The fragment's access_token, blog_id and URL-decoded blog_url are each appended to the
        // end of their list, keeping the three lists paired.
        assertTrue(redirect(page, "https://localhost/wordpress-auth#access_token=t4&blog_id=44&blog_url=https%3A%2F%2Fd.example.com"));
        assertEquals("t1 t3 t4", stored("setting.wordPressToken"));
        assertEquals("11 33 44", stored("setting.wordPressBlogId"));
        assertEquals("https://a.example.com https://c.example.com https://d.example.com", stored("setting.wordPressBlogUrl"));
        assertTrue(auth.isFinishing());
        // After a successful sign-in the screen finishes and opens the editor.
        assertEquals(EditorActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());

        // A refused sign-in stores nothing; with no screen named, it returns to the settings.
        auth = Robolectric.buildActivity(WordPressAuth.class, started).setup().get();
        assertTrue(redirect(page(auth), "https://localhost/wordpress-auth#error=access_denied"));
        // The blog id list still holds the three ids it had, so the error redirect added nothing.
        assertEquals("11 33 44", stored("setting.wordPressBlogId"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    private static WebView page(WordPressAuth auth) {
        // The sign-in page is the first child of the content view, which means the WebView is the
        // activity's whole content.
        return (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the sign-in page does at its end: the WebView asks its client whether to load the redirect. */
    private static boolean redirect(WebView page, String url) {
        // Only the URL changes between calls: the request is always a main-frame GET redirect
        // without a gesture. A true result means the client handled the URL itself instead of
        // letting the page load it.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return true;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        });
    }
}
