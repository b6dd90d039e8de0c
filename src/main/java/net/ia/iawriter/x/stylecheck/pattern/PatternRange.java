package net.ia.iawriter.x.stylecheck.pattern;

import java.util.Objects;

/**
 * A span of text from start (inclusive) to end (exclusive), as in String.substring.
 */
public class PatternRange {
    private final int start;
    private final int end;

    public PatternRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Value equality on start and end, which lets PatternEntity and SearchResult compare ranges.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PatternRange)) return false;
        PatternRange range = (PatternRange) o;
        return start == range.start
                && end == range.end;
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end);
    }

    @Override
    public String toString() {
        return "PatternRange{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }
}
