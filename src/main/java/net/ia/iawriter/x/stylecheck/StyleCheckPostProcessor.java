/*
 * Filters raw search hits by their patterns' anchors and turns the surviving hits into merged
 * highlight ranges. For each hit, process checks every anchor of its PatternEntity. A
 * CONTINUOUS_MATCH anchor compares the hit with the previous hit of the same entity; every other
 * anchor type goes through validateAnchor, which inspects the characters around the anchor's
 * position in the text. A kept hit adds its pattern's redundancy ranges, shifted to text
 * positions, to rules for RULE patterns or to exceptions otherwise. Each list has its overlaps
 * merged before it is returned in a StyleCheckResult.
 */
package net.ia.iawriter.x.stylecheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.ia.iawriter.x.stylecheck.pattern.Anchor;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;
import net.ia.iawriter.x.stylecheck.pattern.PatternRange;
import net.ia.iawriter.x.stylecheck.stringsearching.SearchResult;
import net.ia.iawriter.x.stylecheck.utils.PatternRangeUtils;

/**
 * Processes the SearchResult set and checks which one fulfills anchor constraints.
 */
public class StyleCheckPostProcessor {
    private static final Pattern NEW_LINE_REGEX = Pattern.compile("\\R");
    /**
     * Without the UNICODE_CHARACTER_CLASS flag, \p{Alnum} matches only ASCII letters and digits,
     * so accented letters count as non-word characters here.
     */
    private final Pattern WORD_BOUNDARY_REGEX = Pattern.compile("\\p{Alnum}");

    public StyleCheckResult process(final String text, final List<SearchResult> searchResults) {
        // splitted search results
        final List<PatternRange> rules = new ArrayList<>(searchResults.size());
        final List<PatternRange> exceptions = new ArrayList<>(searchResults.size());

        // continuous matches
        final Map<PatternEntity, PatternRange> continuousMatches = new HashMap<>(searchResults.size());

        // process search results
        for (final SearchResult searchResult : searchResults) {
            // Every anchor is checked even after one fails, so a hit that is dropped still updates
            // continuousMatches.
            boolean keepHit = true;
            // process anchors
            for (final Anchor anchor : searchResult.getPatternEntity().getAnchors()) {
                if (anchor.getType() == Anchor.AnchorType.CONTINUOUS_MATCH) {
                    // Example: hits of one entity at [0,3), [3,6) and [8,11) keep the first two
                    // and drop the third, since 6 differs from 8; a later hit at [11,14) is kept
                    // because the map now holds [8,11). The first hit of an entity always passes.
                    if (continuousMatches.containsKey(searchResult.getPatternEntity())
                            && Objects.requireNonNull(continuousMatches.get(searchResult.getPatternEntity())).getEnd() != searchResult.getStartPos()) {
                        // we found a non continuous match
                        keepHit = false;
                    }
                    // add the actual search result to the map
                    continuousMatches.put(searchResult.getPatternEntity(), new PatternRange(searchResult.getStartPos(), searchResult.getEndPos()));
                } else if (!validateAnchor(anchor, text, searchResult)) {
                    keepHit = false;
                }
            }

            // check if we can keep the hit
            if (keepHit) {
                // split into rules and exceptions
                for (final PatternRange redundancy : searchResult.getPatternEntity().getRedundancies()) {
                    // Redundancy ranges are relative to the match start: a range [0,4) in a hit
                    // starting at 10 becomes [10,14).
                    final PatternRange range = new PatternRange(redundancy.getStart() + searchResult.getStartPos(), redundancy.getEnd() + searchResult.getStartPos());
                    if (searchResult.getPatternEntity().getType() == PatternEntity.PatternType.RULE) {
                        rules.add(range);
                    } else {
                        exceptions.add(range);
                    }
                }
            }
        }

        // merge ranges and return result
        return new StyleCheckResult(PatternRangeUtils.mergeOverlaps(rules), PatternRangeUtils.mergeOverlaps(exceptions));
    }

    /**
     * Any anchor type not listed here, CONTINUOUS_MATCH included, makes the hit fail.
     */
    private boolean validateAnchor(final Anchor anchor, final String text, final SearchResult searchResult) {
        switch (anchor.getType()) {
            case STRING_OR_LINE_START:
                return isAtStringOrLineStart(text, anchor, searchResult);
            case STRING_OR_LINE_END:
                return isAtStringOrLineEnd(text, anchor, searchResult);
            case STRING_START:
                return isAtStringStart(anchor, searchResult);
            case STRING_END_OR_BEFORE_ENDING_NEWLINE:
                return isAtStringEndOrBeforeEndingNewLine(text, anchor, searchResult);
            case STRING_END:
                return isAtStringEnd(text, anchor, searchResult);
            case WORD_BOUNDARY:
                return isAtWordBoundary(text, anchor, searchResult);
            case NON_WORD_BOUNDARY:
                return !isAtWordBoundary(text, anchor, searchResult);
            default:
                break;
        }
        return false;
    }

    /**
     * Anchor positions are offsets from the match start, so an anchor at 0 checks the gap just
     * before the match.
     */
    private int getIndex(final Anchor anchor, final SearchResult searchResult) {
        return searchResult.getStartPos() + anchor.getPosition();
    }

    private char getBefore(final String text, final Anchor anchor, final SearchResult searchResult) {
        return getBefore(text, getIndex(anchor, searchResult));
    }

    /**
     * Returns char 0 when no character precedes the index, and neither regex treats char 0 as a
     * newline or word character.
     */
    private char getBefore(final String text, final int index) {
        return index > 0 ? text.charAt(index - 1) : 0;
    }

    private char getAfter(final String text, final Anchor anchor, final SearchResult searchResult) {
        return getAfter(text, getIndex(anchor, searchResult));
    }

    /**
     * Returns char 0 when the index is at or past the end of the text.
     */
    private char getAfter(final String text, final int index) {
        return index < text.length() ? text.charAt(index) : 0;
    }

    private boolean isAtStringEndOrBeforeEndingNewLine(final String text, final Anchor anchor, final SearchResult searchResult) {
        final int index = getIndex(anchor, searchResult);
        final char after = getAfter(text, index);

        // Example: in "abc\n" (length 4), an anchor at index 3 passes because 3 + 1 == 4 and the
        // char at 3 is a newline.
        return isAtStringEnd(text, anchor, searchResult) || (index + 1 == text.length() && isNewlineCharacter(after));
    }

    private boolean isAtStringOrLineStart(final String text, final Anchor anchor, final SearchResult searchResult) {
        final char before = getBefore(text, anchor, searchResult);
        return isAtStringStart(anchor, searchResult) || isNewlineCharacter(before);
    }

    private boolean isAtStringOrLineEnd(final String text, final Anchor anchor, final SearchResult searchResult) {
        final char after = getAfter(text, anchor, searchResult);
        return isAtStringEnd(text, anchor, searchResult) || isNewlineCharacter(after);
    }

    private boolean isNewlineCharacter(final char c) {
        return NEW_LINE_REGEX.matcher(String.valueOf(c)).matches();
    }

    private boolean isAtWordBoundary(final String text, final Anchor anchor, final SearchResult searchResult) {
        final int index = getIndex(anchor, searchResult);
        final char before = getBefore(text, index);
        final char after = getAfter(text, index);

        // A boundary is where exactly one side is an ASCII letter or digit. In "a b", index 1 is a
        // boundary; in "ab", index 1 is not, but index 0 is, since only its right side is
        // alphanumeric.
        return (before != 0 && WORD_BOUNDARY_REGEX.matcher(String.valueOf(before)).matches()) != (after != 0 && WORD_BOUNDARY_REGEX.matcher(String.valueOf(after)).matches());
    }

    private boolean isAtStringEnd(final String text, final Anchor anchor, final SearchResult searchResult) {
        return getIndex(anchor, searchResult) == text.length();
    }

    private boolean isAtStringStart(final Anchor anchor, final SearchResult searchResult) {
        return getIndex(anchor, searchResult) == 0;
    }

}
