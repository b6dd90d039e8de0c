/*
 * Drives the Markdown preview from the editor under Robolectric and checks the HTML it renders.
 * Each test opens a document through AppLauncher and starts the preview by the options item, a
 * left swipe or Ctrl+R. The preview helper then builds the PreviewActivity from the intent the
 * editor started, and html reads the page last handed to its WebView. The template choice lives in
 * WriterApplication, so a later preview from the same editor keeps it.
 */
package net.ia.iawriter.x.preview;

import static net.ia.iawriter.x.AppLauncher.clickPopupItem;
import static net.ia.iawriter.x.AppLauncher.openDocument;
import static net.ia.iawriter.x.AppLauncher.runServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.EditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

/**
 * The preview, reached from the app's start: the Documents row, a document, then the editor's
 * Preview item, a left swipe or Ctrl+R.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobsTest {

    /** Builds the preview the editor started and lets it render. */
    public static PreviewActivity preview(EditorActivity editor) {
        // Takes the oldest started intent not yet read, so each call uses up one start. With none
        // left it is null and the next line throws.
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), next.getComponent().getClassName());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, next).setup().get();
        AppLauncher.idle();
        return preview;
    }

    static String html(PreviewActivity preview) {
        WebView web = preview.findViewById(R.id.preview);
        // The shadow keeps only the last loadDataWithBaseURL call, so after a template change this
        // returns the reloaded page.
        assertEquals("file:///android_asset/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void previewRendersTheTextThroughTheChosenTemplateAndOpensLinks() throws Exception {
        // One line holds a heading, a ==mark== with *emphasis* inside and an inline link, so a
        // single render checks all of them.
        EditorActivity editor = openDocument("Note.md", "# Title\n\nSome ==marked *text*== and [a link](https://example.com).\n").get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        PreviewActivity preview = preview(editor);
        String html = html(preview);
        // The default template gives the day-mode class and a monospace font. The heading id is
        // the heading text lowercased, so Title gives title.
        assertTrue(html, html.startsWith("<!DOCTYPE html>\n<html class=\"day-mode\">\n"));
        assertTrue(html, html.contains("font-family: monospace;"));
        assertTrue(html, html.contains("<meta name=\"generator\" content=\"Writer for Android\">"));
        assertTrue(html, html.contains("<body>\n<h1 id=\"title\">Title</h1>\n<p>Some <mark>marked <em>text</em></mark> and "
                + "<a href=\"https://example.com\">a link</a>.</p>\n"));

        // The template menu marks the stored choice; Serif reloads the page and is stored.
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_template));
        // Serif is not yet the stored choice, so its item is unchecked. Clicking it reloads the
        // page, which the next html call reads.
        assertFalse(clickPopupItem(R.id.serif_item).isChecked());
        html = html(preview);
        assertTrue(html, html.contains("font-family: serif;"));
        assertTrue(html, html.contains("<mark>marked <em>text</em></mark>"));
        WriterApplication app = (WriterApplication) preview.getApplication();
        assertEquals(TemplateType.SERIF.ordinal(), app.getPreviewTemplate());

        // A web link opens outside; any other address stays in the page.
        WebView web = preview.findViewById(R.id.preview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView does not load the address itself; the client starts an
        // ACTION_VIEW intent for it instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com"));
        Intent link = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com", link.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///android_asset/#fn1"));

        // A left swipe in the editor opens the next preview with the kept template, marked checked.
        preview.finish();
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t. The finger moves from x 600 to x 100 at y 300
        // within 40 ms, a leftward move of 500 pixels.
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 300, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 300, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        AppLauncher.idle();
        runServices();
        // The first preview's intent was already used up, so this reads the one the swipe started.
        PreviewActivity second = preview(editor);
        assertTrue(html(second).contains("font-family: serif;"));
        second.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_template));
        assertTrue(clickPopupItem(R.id.serif_item).isChecked());
    }

    @Test
    public void contentBlocksBringInTextTablesAndCode() throws Exception {
        // Lines starting with a slash name files in the documents folder. The quoted text after
        // data.csv becomes the table caption.
        EditorActivity editor = openDocument("Note.md", "Intro\n/Part.md\n/data.csv \"Stock\"\n/hello.py\n").get();
        File documents = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(documents, "Part.md").toPath(), "## Part\n\nIncluded *text*.".getBytes());
        // Semicolons separate the cells. The first row becomes the header, the row of only empty
        // cells is left out, and the quoted 1;2 stays one cell.
        Files.write(new File(documents, "data.csv").toPath(), "name;qty\napple;3\n;\npear;\"1;2\"\n".getBytes());
        // The .py extension sets language-python, and the angle brackets must come out as
        // entities.
        Files.write(new File(documents, "hello.py").toPath(), "print('<hi>')".getBytes());

        // Ctrl+R in the editor opens the preview.
        long t = SystemClock.uptimeMillis();
        editor.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R, 0, KeyEvent.META_CTRL_ON));
        String html = html(preview(editor));
        assertTrue(html, html.contains("<body>\n<p>Intro</p>\n<h2 id=\"part\">Part</h2>\n<p>Included <em>text</em>.</p>\n"
                + "<table>\n<thead>\n<tr><th>name</th><th>qty</th></tr>\n</thead>\n<tbody>\n"
                + "<tr><td>apple</td><td>3</td></tr>\n<tr><td>pear</td><td>1;2</td></tr>\n</tbody>\n"
                + "<caption>Stock</caption>\n</table>\n"
                + "<pre><code class=\"language-python\">print('&lt;hi&gt;')\n"));
    }
}
