/*
 * Tests export end to end under Robolectric: a document is opened through AppLauncher, an export
 * item is picked from the editor's menu, the preview's menu or quick search, any started services
 * are run, and the ACTION_SEND intent the app then starts is checked. The helpers read what was
 * shared: read maps a FileProvider URI to its cache file, docx unzips that file into a name-sorted
 * map, and paragraphs flattens word/document.xml into one short string per paragraph. Two tests
 * skip the menus: they set a service's static CONTENT_TEXT and run that IntentService directly.
 * The PDF test installs PrintCall and reads the job name and adapter it recorded.
 */
package net.ia.iawriter.x.export;

import static net.ia.iawriter.x.AppLauncher.clickPopupItem;
import static net.ia.iawriter.x.AppLauncher.openDocument;
import static net.ia.iawriter.x.AppLauncher.runServices;
import static net.ia.iawriter.x.preview.PreviewJobsTest.preview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;


import net.ia.iawriter.x.AppLauncher;
import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.EditorActivity;
import net.ia.iawriter.x.editor.searchDialog.action.RecentAction;
import net.ia.iawriter.x.preview.PreviewActivity;
import net.ia.iawriter.x.preview.TemplateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Export, reached from the app's start: a document in the editor, then the editor's export menu,
 * the preview's export menu or the quick-search actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {

    /** Plays the print service: the PDF job ends in PrintManager.print, recorded here. */
    @Implements(PrintManager.class)
    public static class PrintCall {
        /**
         * Name given to the last print call; the PDF test clears it before the preview's print so
         * the second assertion can only pass if that second path called print.
         */
        static String job;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = printJobName;
            adapter = documentAdapter;
            return null;
        }
    }

    private static Intent shared() {
        // Takes the next activity start recorded on the application and expects it to be the
        // share, so any other action fails the test at once.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The file behind a content URI of the FileProvider, by the roots of res/xml/file_provider_paths.xml. */
    private static byte[] read(Uri uri) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> path = uri.getPathSegments();
        File root = path.get(0).equals("export") ? new File(app.getCacheDir(), "export") : app.getExternalCacheDir();
        return Files.readAllBytes(new File(root, path.get(1)).toPath());
    }

    /** The entries of a shared .docx by name, as text. */
    private static Map<String, String> docx(Uri uri) throws Exception {
        // The TreeMap sorts entries by name, so the docx test's expected key order is alphabetical
        // rather than zip order: "[Content_Types].xml" comes first because '[' sorts before '_'
        // and 'w'.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(read(uri)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // readAllBytes on a ZipInputStream stops at the end of the current entry, so each
                // entry's bytes become its own UTF-8 string.
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void htmlFromThePreviewsExportMenuIsSharedInTheChosenTemplate() throws Exception {
        EditorActivity editor = openDocument("Note.md", "# Title\n\nSome ==text==.\n").get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        PreviewActivity preview = preview(editor);
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_template));
        clickPopupItem(R.id.github_item);
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        clickPopupItem(R.id.export_html_item);
        // The share intent exists only after the export service started by the popup click has
        // run.
        runServices();

        Intent send = shared();
        assertEquals("text/html", send.getType());
        String html = send.getStringExtra(Intent.EXTRA_TEXT);
        // The export keeps the template's style but no viewport meta and no mode class.
        assertTrue(html, html.startsWith("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<style>\n"));
        assertTrue(html, html.contains("color: #0366d6;"));
        assertFalse(html, html.contains("viewport"));
        assertTrue(html, html.contains("<meta name=\"generator\" content=\"Writer for Android\">\n\n</head>\n<body>\n"
                + "<h1 id=\"title\">Title</h1>\n<p>Some <mark>text</mark>.</p>\n"));
    }

    @Test
    public void longPlainTextFromTheEditorsExportMenuIsSharedAsAFile() throws Exception {
        // 9000 lines of 14 characters plus "End." gives 126004 characters, enough that the plain
        // export is sent as a file through EXTRA_STREAM rather than as text.
        String text = "Line of text.\n".repeat(9000) + "End.";
        EditorActivity editor = openDocument("Long.md", text).get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        clickPopupItem(R.id.export_plain_item);
        runServices();

        Intent send = shared();
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://net.ia.iawriter.x.fileprovider/external_cache/Long.md", uri.toString());
        // The receiving app can open the content URI only because this read grant is set.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The shared file is the document text with one newline added at the end.
        assertEquals(text + "\n", new String(read(uri), StandardCharsets.UTF_8));
    }

    @Test
    public void longHtmlThatCannotBeWrittenShowsAnErrorAndSharesNoFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The HTML comes from CONTENT_TEXT, and the name "missing/Long" holds a directory part, so
        // the export file cannot be created under that name.
        HtmlExportService.CONTENT_TEXT = "Line of text.\n".repeat(9000);
        Intent intent = new Intent(app, HtmlExportService.class).setAction(HtmlExportService.ACTION_POST)
                .putExtra(HtmlExportService.EXTRA_TEMPLATE_ID, TemplateType.MONO.ordinal()).putExtra(HtmlExportService.EXTRA_NAME, "missing/Long");
        // handleIntent runs the service's work on the test thread; idle is called afterwards so
        // the error toast has been shown before it is checked.
        Robolectric.buildIntentService(HtmlExportService.class, intent).create().handleIntent();
        AppLauncher.idle();

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(app.getString(R.string.export_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wordFromQuickSearchSharesADocxUnderTheDefaultName() throws Exception {
        EditorActivity editor = openDocument("Note.md", "Hello").get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_document));
        AppLauncher.idle();
        EditText text = editor.findViewById(R.id.editor);
        text.setText("# Plan\n\nFirst *step*.\n");
        // Ctrl+O, sent through onKeyPreIme as the editor receives hardware keys, opens the
        // quick-search list.
        KeyEvent ctrlO = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O, 0, KeyEvent.META_CTRL_ON);
        text.onKeyPreIme(KeyEvent.KEYCODE_O, ctrlO);
        ListView actions = editor.findViewById(R.id.list_rencent_action);
        ((EditText) editor.findViewById(R.id.edit_tetx_quick_search)).setText("word");
        // The search runs from a timer thread, then on the main thread.
        for (int i = 0; i < 500 && actions.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            AppLauncher.idle();
        }
        assertEquals("Export Word", ((RecentAction) actions.getAdapter().getItem(0)).getName());
        actions.performItemClick(null, 0, actions.getAdapter().getItemId(0));
        runServices();

        Intent send = shared();
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the prefix is checked, because the rest of the file name after "Document" is not
        // fixed by this test.
        assertTrue(uri.toString(), uri.toString().startsWith("content://net.ia.iawriter.x.fileprovider/export/Document"));
        Map<String, String> docx = docx(uri);
        assertEquals(List.of("[Content_Types].xml", "_rels/.rels", "word/_rels/document.xml.rels", "word/document.xml",
                "word/styles.xml"), new ArrayList<>(docx.keySet()));
        // The heading paragraph carries the Heading1 style; the body paragraph has neither style
        // nor indent, so its prefix is empty.
        assertEquals(List.of("Heading1:Plan", ":First step."), paragraphs(docx.get("word/document.xml")));
    }

    /** Each paragraph of document.xml as its style or indent, a colon and its text. */
    private static List<String> paragraphs(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // WordprocessingML namespace; elements are matched by namespace and local name, so the w:
        // prefix used in the file does not matter.
        String w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
        NodeList ps = doc.getElementsByTagNameNS(w, "p");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ps.getLength(); i++) {
            Element p = (Element) ps.item(i);
            NodeList style = p.getElementsByTagNameNS(w, "pStyle");
            NodeList ind = p.getElementsByTagNameNS(w, "ind");
            // A pStyle value wins over an indent, and a paragraph with neither gets an empty
            // prefix. Example: a bullet paragraph with w:ind w:left="720" and no style gives
            // "720:• one".
            String how = style.getLength() > 0 ? ((Element) style.item(0)).getAttributeNS(w, "val")
                    : ind.getLength() > 0 ? ((Element) ind.item(0)).getAttributeNS(w, "left") : "";
            // getTextContent joins every text node and drops breaks, so a code block whose lines
            // are split by w:br reads as "int a;int b;".
            out.add(how + ":" + p.getTextContent());
        }
        return out;
    }

    @Test
    public void wordDocumentHoldsHeadingsParagraphsListsAndCode() throws Exception {
        WordExportService.CONTENT_TEXT = "# Plan\n\n## Steps\n\nFirst *step* and **bold** with [a link](https://example.com).\n\n"
                + "- one\n- two\n    - nested\n\n1. first\n2. second\n\n```\nint a;\nint b;\n```\n\n> quoted\n";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WordExportService.class)
                .setAction(WordExportService.ACTION_POST).putExtra(WordExportService.EXTRA_NAME, "Rich");
        Robolectric.buildIntentService(WordExportService.class, intent).create().handleIntent();
        AppLauncher.idle();

        String xml = docx(shared().getParcelableExtra(Intent.EXTRA_STREAM)).get("word/document.xml");
        assertEquals(List.of("Heading1:Plan", "Heading2:Steps", ":First step and bold with a link.",
                "720:\u2022 one", "720:\u2022 two", "1440:\u2022 nested", "720:1. first", "720:2. second",
                ":int a;int b;", "720:quoted"), paragraphs(xml));
        // Run properties every code line is expected to carry: Courier New for ASCII, high-ANSI
        // and complex-script text.
        String courier = "<w:rPr><w:rFonts w:ascii=\"Courier New\" w:hAnsi=\"Courier New\" w:cs=\"Courier New\"/></w:rPr>";
        assertTrue(xml, xml.contains("<w:r><w:rPr><w:i/></w:rPr><w:t xml:space=\"preserve\">step</w:t></w:r>"));
        assertTrue(xml, xml.contains("<w:r><w:rPr><w:b/></w:rPr><w:t xml:space=\"preserve\">bold</w:t></w:r>"));
        // The link becomes a HYPERLINK field whose URL is quoted, and inside the attribute those
        // quotes are escaped as &quot;.
        assertTrue(xml, xml.contains("<w:fldSimple w:instr=\"HYPERLINK &quot;https://example.com&quot;\">"));
        // Each code line is its own Courier run, a separate run holding only w:br comes between
        // them, and the paragraph ends after the last line.
        assertTrue(xml, xml.contains("<w:r>" + courier + "<w:t xml:space=\"preserve\">int a;</w:t></w:r><w:r><w:br/></w:r><w:r>"
                + courier + "<w:t xml:space=\"preserve\">int b;</w:t></w:r></w:p>"));
    }

    @Test
    @Config(shadows = PrintCall.class)
    public void pdfFromTheEditorsExportMenuGoesToThePrintService() throws Exception {
        EditorActivity editor = openDocument("Note.md", "# Title\n\nBody text.\n").get();
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        clickPopupItem(R.id.export_pdf_item);

        WriterApplication app = (WriterApplication) editor.getApplication();
        WebView page = app.mExportWebView;
        // The export page is loaded with loadDataWithBaseURL, so its HTML is read from the
        // shadow's last recorded call.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1 id=\"title\">Title</h1>\n<p>Body text.</p>"));
        // The page reports it has finished, as a device's WebView does; then the print starts.
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        // "Document" is the job name here, although the file was opened as Note.md.
        assertEquals("Document", PrintCall.job);
        assertNotNull(PrintCall.adapter);

        // The preview prints the page it shows.
        PrintCall.job = null;
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_preview));
        PreviewActivity preview = preview(editor);
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        clickPopupItem(R.id.export_pdf_item);
        // The preview's PDF item reaches print directly, with no page-finished callback driven by
        // the test.
        assertEquals("Document", PrintCall.job);
    }
}
