/*
 * Holds one match from a search: the span in the text, stored as a PatternRange, and the pattern
 * that matched. The int constructor wraps the two positions into a range, and equality and hashing
 * compare range and pattern together.
 */
package net.ia.iawriter.x.stylecheck.stringsearching;

import java.util.Objects;

import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;
import net.ia.iawriter.x.stylecheck.pattern.PatternRange;

/**
 * Represents the results of a search by a {@link SearchAlgorithm}.
 */
public class SearchResult {
    private final PatternRange range;
    private final PatternEntity patternEntity;

    /**
     * AbstractRabinKarpAlgorithm passes the match index and index plus keyword length, so endPos
     * is exclusive; e.g. keyword "very" found at 10 gives 10 and 14.
     */
    public SearchResult(int startPos, int endPos, PatternEntity patternEntity) {
        this(new PatternRange(startPos, endPos), patternEntity);
    }

    public SearchResult(PatternRange range, PatternEntity patternEntity) {
        this.range = range;
        this.patternEntity = patternEntity;
    }

    public int getStartPos() {
        return range.getStart();
    }

    public int getEndPos() {
        return range.getEnd();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SearchResult)) {
            return false;
        }

        final SearchResult that = (SearchResult) o;

        // Throws NullPointerException if this result's range or pattern is null.
        return range.equals(that.range) && patternEntity.equals(that.patternEntity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, patternEntity);
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "range=" + range +
                ", patternEntity=" + patternEntity +
                '}';
    }

    public PatternEntity getPatternEntity() {
        return patternEntity;
    }

    public PatternRange getRange() {
        return range;
    }
}
