/*
 * Plugs highlight support into flexmark. The two extend methods register a delimiter processor
 * with the parser and a node renderer with the HTML renderer; neither options method sets
 * anything. The processor decides which '=' runs may open or close and how many characters a pair
 * uses, then turns each matched pair into a Hightlight node holding the inlines between them.
 */
package net.ia.iawriter.x.markdown;

import com.vladsch.flexmark.Extension;
import com.vladsch.flexmark.ast.Node;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.internal.Delimiter;
import com.vladsch.flexmark.parser.InlineParser;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.parser.delimiter.DelimiterProcessor;
import com.vladsch.flexmark.parser.delimiter.DelimiterRun;
import com.vladsch.flexmark.util.options.MutableDataHolder;
import com.vladsch.flexmark.util.sequence.BasedSequence;

/**
 * Flexmark extension for ==highlighted== text: the parser turns a pair of == runs into a
 * Hightlight node, and the HTML renderer writes it with HighlightNodeRenderer as mark tags.
 */
public class HighlightExtension implements Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {

    /**
     * Private, so instances come only through create.
     */
    private HighlightExtension() {
    }

    public static Extension create() {
        return new HighlightExtension();
    }

    @Override
    public void parserOptions(MutableDataHolder options) {
    }

    @Override
    public void rendererOptions(MutableDataHolder options) {
    }

    @Override
    public void extend(Parser.Builder parserBuilder) {
        parserBuilder.customDelimiterProcessor(new HighlightDelimiterProcessor());
    }

    @Override
    public void extend(HtmlRenderer.Builder rendererBuilder, String rendererType) {
        // Other renderer types get no highlight renderer from this extension.
        if (rendererBuilder.isRendererType("HTML")) {
            rendererBuilder.nodeRendererFactory(new HighlightNodeRenderer.Factory());
        }
    }

    /**
     * Matches runs of at least two '=' that can open (left-flanking) and close (right-flanking),
     * and uses two characters from each side, as ~~ does for strikethrough.
     */
    static class HighlightDelimiterProcessor implements DelimiterProcessor {

        @Override
        public char getOpeningCharacter() {
            return '=';
        }

        @Override
        public char getClosingCharacter() {
            return '=';
        }

        @Override
        public int getMinLength() {
            // A single '=' is below this minimum, so text such as a=b is not treated as a
            // delimiter.
            return 2;
        }

        @Override
        public int getDelimiterUse(DelimiterRun opener, DelimiterRun closer) {
            // Example: ===x=== has runs of three on each side; two are used from each, leaving one
            // '=' outside each end as text, so it reads as '=' then a highlight of x then '='.
            if (opener.length() >= 2 && closer.length() >= 2) {
                return 2;
            } else {
                return 0;
            }
        }

        @Override
        public void process(Delimiter opener, Delimiter closer, int delimitersUsed) {
            // The markers are taken from the inner edges of each run, the opener's last and the
            // closer's first delimitersUsed characters; text stays NULL because the content moves
            // in as children.
            Hightlight highlight = new Hightlight(opener.getTailChars(delimitersUsed), BasedSequence.NULL, closer.getLeadChars(delimitersUsed));
            // Moves the inline nodes found between the two runs under the new node.
            opener.moveNodesBetweenDelimitersTo(highlight, closer);
        }

        @Override
        public Node unmatchedDelimiterNode(InlineParser inlineParser, DelimiterRun delimiter) {
            // Null leaves an unmatched run to the parser's default handling as text.
            return null;
        }

        @Override
        public boolean canBeOpener(String before, String after, boolean leftFlanking, boolean rightFlanking, boolean beforeIsPunctuation, boolean afterIsPunctuation, boolean beforeIsWhitespace, boolean afterIsWhitespace) {
            // Only flanking counts and the punctuation and whitespace flags are ignored, so a run
            // between two letters, flanking on both sides, can both open and close.
            return leftFlanking;
        }

        @Override
        public boolean canBeCloser(String before, String after, boolean leftFlanking, boolean rightFlanking, boolean beforeIsPunctuation, boolean afterIsPunctuation, boolean beforeIsWhitespace, boolean afterIsWhitespace) {
            return rightFlanking;
        }

        @Override
        public boolean skipNonOpenerCloser() {
            return false;
        }
    }
}
