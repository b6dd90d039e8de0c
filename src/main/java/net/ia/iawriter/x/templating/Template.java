/*
 * Turns Markdown file content into a full HTML page by filling placeholders in a template asset.
 * The first applyTemplate call parses the content once into a title, a head and a rendered body,
 * which stay cached in the fields until reset() clears them. The template is then copied line by
 * line, with the first {{ name }} placeholder on each line replaced. When CSS is not wanted, link
 * and meta tags after the title placeholder are stripped, the class line becomes a bare html tag,
 * and the first later line mentioning body becomes a bare body tag. A read error yields an empty
 * string.
 */
package net.ia.iawriter.x.templating;

import com.vladsch.flexmark.ast.Document;
import com.vladsch.flexmark.ext.abbreviation.AbbreviationExtension;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.definition.DefinitionExtension;
import com.vladsch.flexmark.ext.footnotes.FootnoteExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.toc.TocExtension;
import com.vladsch.flexmark.ext.typographic.TypographicExtension;
import com.vladsch.flexmark.ext.yaml.front.matter.AbstractYamlFrontMatterVisitor;
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.superscript.SuperscriptExtension;
import com.vladsch.flexmark.util.options.MutableDataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.markdown.HighlightExtension;
import net.ia.iawriter.x.markdown.MarkdownUtilities;
import net.ia.iawriter.x.markdown.MultiMarkdownParser;

/**
 * This class reads a template and creates an HTML document by inserting various parts of the
 * file content.
 */
public class Template {
    /** Link and meta tags that are removed from the template head when no CSS reference is kept.
     */
    private static String REGEX_LINK_TAG_STRING = "<link.*";
    /**
     * Both patterns match from the tag's start to the end of the line, so anything after the tag
     * on that line is removed too; for example "  <meta charset=x> text" leaves only spaces, and
     * the line is dropped.
     */
    private static String REGEX_META_TAG_STRING = "<meta.*";

    /**
     * Null until parseText runs; a null document is what tells applyTemplate that the content
     * still needs parsing.
     */
    private String mTitle;
    private String mHead;
    private String mDocument;

    public Template() {
        mTitle = null;
        mHead = null;
        mDocument = null;
    }

    /** Applies template to given document content. </br>
     * It contains simple tags replaced by parsed file content.
     *
     * @param app Application instance.
     * @param template Template name.
     * @param fileContent A file content.
     * @param css Whether the CSS references are kept; if not, link and meta tags are removed from the head.
     * @return Generated HTML document.
     */
    public String applyTemplate(WriterApplication app, String template, String fileContent, boolean css) {
        return applyTemplate(app, template, fileContent, false, css);
    }

    public String applyTemplate(WriterApplication app, String template, String fileContent, boolean forceDay,
                                boolean css) {
        String line;

        // Matches a field name between double braces with exactly one space on each side, such as
        // {{ title }}; any other spacing is copied through unchanged.
        Pattern pattern = Pattern.compile("\\{\\{ (\\w+) \\}\\}");
        StringBuilder generatedDocument;

        // check_head strips link and meta tags from lines after the title placeholder, check_body
        // waits after the head placeholder for the line that opens the body, and replace_html
        // turns the class line into a plain html tag; all three are set only when css is false.
        boolean check_head = false;
        boolean check_body = false;
        boolean replace_html = false;

        // parse document only if not changed
        if (mDocument == null) {
            // Because parsing is skipped once a document is cached, a later call with different
            // content still returns the earlier content until reset() is called.
            parseText(app, fileContent);
        }

        // Read template & build document
        generatedDocument = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(app.getAssets().open(template), "UTF-8"));

            line = br.readLine();
            while (line != null) {
                Matcher m = pattern.matcher(line);
                // Only the first placeholder on a line is replaced; a second one on the same line
                // stays as literal text.
                if (m.find()) {
                    String replacement = "";
                    switch (line.substring(m.start(1), m.end(1))) {
                        case "content":
                            replacement = mDocument;
                            break;
                        case "head":
                            replacement = mHead;
                            if (!css) {
                                // Stop removing links, keep lines up to the body tag
                                check_body = true;
                                check_head = false;
                            }
                            break;
                        case "title":
                            replacement = mTitle;
                            if (!css) {
                                // Remove link and meta tags on the following lines
                                check_head = true;
                            }
                            break;
                        case "generator":
                            replacement = app.getString(R.string.generator);
                            break;
                        case "class":
                            replacement = !app.isNightMode() || forceDay ? "day-mode" : "night-mode";
                            if (!css) {
                                // Replace this line with a plain html tag
                                replace_html = true;
                            }
                            break;
                        // An unknown field keeps the empty replacement, so its placeholder is
                        // simply removed from the line.
                        default:
                            // Unknown field
                            break;
                    }

                    // An empty title drops the placeholder and trims the rest of the line; if
                    // nothing is left, the line is not written at all, so no empty title line
                    // appears.
                    if (line.substring(m.start(1), m.end(1)).equals("title") && replacement.length() == 0) {
                        String temp_line = (line.subSequence(0, m.start(0)).toString()
                                + line.subSequence(m.end(0), line.length()).toString()).trim();
                        if (temp_line.length() > 0) {
                            generatedDocument.append(temp_line).append("\n");
                        }
                    } else {
                        line = line.subSequence(0, m.start(0)) + replacement + line.subSequence(m.end(0), line.length());

                        if (replace_html) {
                            // The whole line is replaced, which drops the day-mode or night-mode
                            // value that was just inserted.
                            line = "<html>";
                            replace_html = false;
                        }

                        generatedDocument.append(line).append("\n");
                    }
                } else if (check_head) {
                    // remove link and meta tags, keep the rest of the line if anything is left
                    String mod_line = line.replaceAll(REGEX_LINK_TAG_STRING, "");
                    mod_line = mod_line.replaceAll(REGEX_META_TAG_STRING, "");
                    if (!mod_line.trim().isEmpty()) {
                        generatedDocument.append(mod_line).append("\n");
                    }
                } else {
                    if (check_body) {
                        // Any line containing the text body, such as a body tag with attributes,
                        // is written as a bare body tag; after that, lines are copied as they are.
                        if (line.contains("body")) {
                            generatedDocument.append("<body>").append("\n");
                            check_body = false;
                        } else {
                            generatedDocument.append(line).append("\n");
                        }
                    } else {
                        generatedDocument.append(line).append("\n");
                    }

                }

                line = br.readLine();
            }

        } catch (IOException e) {
            // A failed read discards the partial output, so callers get an empty string rather
            // than half a page; a failure while closing does the same.
            generatedDocument = new StringBuilder();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    generatedDocument = new StringBuilder();
                }
            }
        }

        return generatedDocument.toString();
    }

    /** Parses text document.
     *
     * @param fileContent Document.
     */
    private void parseText(WriterApplication app, String fileContent) {
        String document;
        if (fileContent.contains("{{TOC}}")) {
            // Rewrites the placeholder into the table-of-contents syntax of flexmark's TOC
            // extension, covering heading levels 1 to 6.
            document = fileContent.replace("{{TOC}}", "[TOC levels=1-6]");
        } else {
            document = fileContent;
        }
        MultiMarkdownParser mmp = new MultiMarkdownParser(app);
        // The light parse provides title, head and content items; only the content goes on to the
        // Markdown renderer.
        mmp.parseLight(document);
        mTitle = mmp.getItem("title");
        mHead = mmp.getItem("head");
        document = mmp.getItem("content");

        MutableDataSet options = new MutableDataSet();

        // Markdown extensions, including YAML front matter
        options.set(Parser.EXTENSIONS, Arrays.asList(
                AbbreviationExtension.create(),
                AutolinkExtension.create(),
                DefinitionExtension.create(),
                FootnoteExtension.create(),
                StrikethroughExtension.create(),
                SuperscriptExtension.create(),
                TablesExtension.create(),
                TaskListExtension.create(),
                HighlightExtension.create(),
                TocExtension.create(),
                TypographicExtension.create(),
                YamlFrontMatterExtension.create()
        ));

        // Set up the parser and renderer with the extensions
        Parser parser = Parser.builder(options).build();
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();

        // The parsed tree is kept so that the YAML front matter visitor below can read metadata
        // from the same parse.
        Document parser_document = parser.parse(document);
        mDocument = renderer.render(parser_document);

        // Front matter fills in the title and head only when the light parse produced neither.
        if (mTitle.length() == 0 && mHead.length() == 0) {

            AbstractYamlFrontMatterVisitor visitor = new AbstractYamlFrontMatterVisitor();
            visitor.visit(parser_document);
            Map<String, List<String>> data = visitor.getData();

            // The quotes language from the front matter, or english by default, is passed to every
            // escape call below, including calls for keys that come before it in the loop.
            String language = "english";
            List<String> langvalue = data.get("quoteslanguage");
            if (langvalue != null && langvalue.size() == 1 && langvalue.get(0).length() > 0) {
                language = langvalue.get(0);
            }

            for (Map.Entry<String, List<String>> entry : data.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                // Only keys with exactly one non-empty value are used; lists and empty values are
                // skipped.
                if (value != null && value.size() == 1 && value.get(0).length() > 0) {
                    switch (key) {
                        case "title":
                            mTitle = "<title>" + MarkdownUtilities.htmlFullEscape(value.get(0), language) + "</title>";
                            break;
                        case "xhtmlheader":
                            // xhtmlheader values are inserted as raw markup without escaping,
                            // while title, css and meta values are escaped.
                            mHead += "\t" + value.get(0) + "\n";
                            break;
                        case "css":
                            mHead += "\t<link type=\"text/css\" rel=\"stylesheet\" href=\"" + MarkdownUtilities.htmlFullEscape(value.get(0), language) + "\"/>\n";
                            break;
                        case "mmdfooter":
                        case "baseheaderlevel":
                        case "quoteslanguage":
                            // ignore
                            break;
                        default:
                            // Any other key becomes a meta tag; for example, subject: Notes gives
                            // <meta name="subject" content="Notes"/>.
                            mHead += "\t<meta name=\"" + MarkdownUtilities.htmlFullEscape(key, language) + "\" content=\"" + MarkdownUtilities.htmlFullEscape(value.get(0), language) + "\"/>\n";
                            break;
                    }

                }

            }
        }

        // Trimming removes the leading tab and the trailing newline added by the entries above.
        mHead = mHead.trim();

    }

    /** Resets template properties.
     */
    public void reset() {
        // Clearing the document makes the next applyTemplate call parse its content again.
        mTitle = null;
        mHead = null;
        mDocument = null;
    }

}
