/*
 * Runs Template.applyTemplate on the app's bundled template assets under Robolectric and compares
 * the HTML it produces. fill strips the inlined style block so that only the head and body are
 * compared. One Template instance keeps the parsed text between calls until reset(). The app's
 * night mode picks the class set on the html element.
 */
package net.ia.iawriter.x.templating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.ia.iawriter.x.application.WriterApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How Template fills the template assets: placeholders, metadata, the CSS switch and the cache. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    private final WriterApplication app = (WriterApplication) RuntimeEnvironment.getApplication();

    private String fill(Template template, String asset, String text, boolean forceDay, boolean css) {
        // (?s) lets . span newlines, and the greedy .* removes everything from the first <style>
        // to the last </style> and its newline.
        return template.applyTemplate(app, asset, text, forceDay, css).replaceAll("(?s)<style>.*</style>\n", "");
    }

    @Test
    public void metadataFillsTitleAndHeadAndWithoutCssTheTemplateKeepsNoLinksMetasOrClass() {
        Template template = new Template();
        String body = "<body>\n<h1 id=\"head\">Head</h1>\n<ul>\n<li><a href=\"#head\">Head</a></li>\n</ul>\n\n</body>\n</html>\n";
        // Title goes into <title>, CSS: into a stylesheet link and Author into a tab-indented
        // meta. {{TOC}} becomes a list that links to the heading's id.
        assertEquals("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>Meta title</title>\n"
                        + "<meta name=\"generator\" content=\"Writer for Android\">\n"
                        + "<link type=\"text/css\" rel=\"stylesheet\" href=\"my.css\"/>\n\t<meta name=\"author\" content=\"Me\"/>\n"
                        + "</head>\n" + body,
                fill(template, "template_sans/document.html", "Title: Meta title\nCSS: my.css\nAuthor: Me\n\n# Head\n\n{{TOC}}\n", false, false));

        // The parsed text is kept for the next template until reset.
        assertEquals("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>Meta title</title>\n"
                        + "<link type=\"text/css\" rel=\"stylesheet\" href=\"my.css\"/>\n\t<meta name=\"author\" content=\"Me\"/>\n"
                        + "</head>\n" + body,
                fill(template, "template_mono/export.tpl.html", "Other text", false, true));
    }

    @Test
    public void yamlFrontMatterFillsTheHeadAndTheClassFollowsNightMode() {
        Template template = new Template();
        // Caches "Cached" as the parsed text; without the reset that follows, the YAML text below
        // would be ignored.
        fill(template, "template_serif/document.html", "Cached", false, true);
        template.reset();
        app.toggleNightMode();
        // Lowercase YAML keys fill the head, and the & in the title is escaped as &amp;.
        String night = fill(template, "template_serif/document.html", "---\ntitle: Yaml & co\nkeywords: a b\ncss: y.css\n---\n\nText\n", false, true);
        assertEquals("<!DOCTYPE html>\n<html class=\"night-mode\">\n<head>\n<meta charset=\"utf-8\">\n<title>Yaml &amp; co</title>\n"
                + "<meta name=\"generator\" content=\"Writer for Android\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<meta name=\"keywords\" content=\"a b\"/>\n\t<link type=\"text/css\" rel=\"stylesheet\" href=\"y.css\"/>\n"
                + "</head>\n<body>\n<p>Text</p>\n\n</body>\n</html>\n", night);
        // The empty text changes nothing because the YAML parse is still cached. forceDay swaps
        // the class to day-mode even with night mode on.
        assertEquals(night.replace("night-mode", "day-mode"), fill(template, "template_serif/document.html", "", true, true));
    }

    @Test
    public void frontMatterClosedAtTheVeryEndStillFillsTheTitle() {
        // The closing --- ends the text with nothing after it.
        String html = fill(new Template(), "template_sans/document.html", "---\ntitle: Only meta\n---\n", false, true);
        assertTrue(html, html.contains("<title>Only meta</title>\n"));
    }
}
