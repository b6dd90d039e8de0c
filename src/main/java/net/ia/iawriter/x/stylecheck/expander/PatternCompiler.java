/*
 * Turns an ExpandedPattern into compiled rule strings of the form
 * "mode;modifiers;ranges;anchors;expression", one for each expanded string. compile takes the mode
 * sign and the regex modifiers from the first original string, strips a leading '-' from plain
 * patterns, and passes each expanded string to compilePattern. compilePattern scans the text once
 * for "~~" range markers and anchor tokens. It removes each one as it is found and records offsets
 * into the text that remains.
 */
package net.ia.iawriter.x.stylecheck.expander;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ia.iawriter.x.stylecheck.expander.expand.ExpandedPattern;
import net.ia.iawriter.x.stylecheck.pattern.Anchor;

public class PatternCompiler {

    /**
     * Matches the "~~" range marker and the anchor tokens ^, $, \A, \Z, \z, \G, \b and \B; each
     * backslash is doubled inside the regex, so these alternatives match a literal backslash
     * followed by a letter.
     */
    private Pattern anchorMatcher = Pattern.compile("(~~|\\^|\\$|\\\\A|\\\\Z|\\\\z|\\\\G|\\\\b|\\\\B)");

    public List<String> compile(ExpandedPattern expandedPattern) {
        List<String> compiledStrings = new ArrayList<>();
        expandedPattern.getExpanded().stream().forEach(p -> {
            List<String> original = expandedPattern.getOriginal();
            boolean isRegex = false;
            // The original list must hold at least one string, and that string must be non-empty,
            // because charAt(0) is read below.
            String originalFirstString = original.get(0);
            boolean modeOnly = false;
            // For a regex original, modeOnly skips the leading '-' check below, so the sign comes
            // only from the original and each expanded string is compiled unchanged.
            if (PatternExpanderManager.isRegex(originalFirstString)) {
                modeOnly = true;
                isRegex = true;
            }
            String modifiers = isRegex ? PatternExpanderManager.getRegexModifiers(originalFirstString) : null;
            boolean modeMayBeVariable = originalFirstString.charAt(0) != '-';       // true unless the original starts with '-'

            String pString = p;
            // A plain pattern such as "-word" is compiled as "word" with mode false, so the sign
            // never reaches the expression.
            if(!modeOnly && pString.charAt(0) == '-'){
                pString = pString.substring(1);
                modeMayBeVariable = false;
            }

            compiledStrings.addAll(compilePattern(pString, modifiers,modeMayBeVariable));
        });
        return compiledStrings;
    }

    // Builds "mode;modifiers;ranges;anchors;expression"
    private List<String> compilePattern(String inputExpression, String modifiers, boolean mode) {

        List<Range> ranges = new ArrayList<>();
        List<Anchor> anchors = new ArrayList<>();


        Matcher m = anchorMatcher.matcher(inputExpression);
        // Odd marker counts open a range at the marker's offset with length -1, and even counts
        // close every range still open. For example, "a~~bc~~d" opens a range at 1; the second
        // marker is then found at 3 in "abc~~d", giving range 1,2 and expression "abcd". A marker
        // that is never closed leaves length -1 in the output.
        int tildaWrappingNum = 1;

        while (m.find()) {
            String match = m.group();

            if (match.startsWith("~~")) {
                int pos = inputExpression.indexOf(match);
                boolean even = tildaWrappingNum % 2 == 0;

                if (even) {
                    ranges.stream().forEach(r -> {
                        if (r.getLength() == -1) {
                            r.setLength(pos - r.getStartPos());
                        }
                    });
                } else {
                    Range r = new Range(pos, -1);
                    ranges.add(r);
                }

                inputExpression = inputExpression.replaceFirst("~~", "");
                tildaWrappingNum++;

            } else {
                inputExpression = extractAnchor(match, inputExpression, anchors);
            }
        }

        StringBuilder compiledValue = new StringBuilder();

        if (!mode) {
            compiledValue.append("-");
        }  else {
            compiledValue.append("+");
        }

        compiledValue.append(";");
        if(modifiers != null) {
            compiledValue.append(modifiers);
        }
        compiledValue.append(";");

        // Without markers the whole expression forms one range, so "hello" compiles to
        // "+;;0,5;;hello".
        if (ranges.isEmpty()) {
            ranges.add(new Range(0, inputExpression.length()));
        }

        ranges.stream().forEach(r -> {
            compiledValue.append(r.getStartPos());
            compiledValue.append(",");
            compiledValue.append(r.getLength());
            compiledValue.append(" ");
        });

        if (compiledValue.charAt(compiledValue.length() - 1) == ' ') {
            compiledValue.deleteCharAt(compiledValue.length() - 1);
        }

        compiledValue.append(";");

        anchors.stream().forEach(a -> {
            compiledValue.append(a.getType().getAnchorCode());
            compiledValue.append(",");
            compiledValue.append(a.getPosition());
            compiledValue.append(" ");
        });

        if (compiledValue.charAt(compiledValue.length() - 1) == ' ') {
            compiledValue.deleteCharAt(compiledValue.length() - 1);
        }

        compiledValue.append(";");

        compiledValue.append(inputExpression);

        return Collections.singletonList(compiledValue.toString());
    }

    /**
     * Records the anchor at the first offset of its token in the current text, then removes that
     * first occurrence; a backslash is prefixed to the token so that replaceFirst removes it as
     * literal text.
     */
    private String extractAnchor(String match, String inputExpression, List<Anchor> anchors) {
        int position = inputExpression.indexOf(match);
        anchors.add(new Anchor(Anchor.AnchorType.valueByAnchorString(match), position));
        return inputExpression.replaceFirst(String.format("\\%s", match), "");
    }

    /**
     * Offset and length of a span marked with "~~"; a length of -1 marks a span that is still
     * open.
     */
    class Range {
        private int startPos;
        private int length;

        public Range(int startPost, int length) {
            this.startPos = startPost;
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        public int getStartPos() {
            return startPos;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public void setStartPos(int startPos) {
            this.startPos = startPos;
        }
    }
}
