package net.ia.iawriter.x.stylecheck.pattern;

import java.util.EnumSet;
import java.util.Objects;

public class PatternCompareOptions {
    private final EnumSet<CompareOption> compareOptions;

    /**
     * The given set is stored as is, so later changes the caller makes to it show up here.
     */
    public PatternCompareOptions(EnumSet<CompareOption> compareOptions) {
        this.compareOptions = compareOptions;
    }

    public static EnumSet<CompareOption> DEFAULT() {
        return EnumSet.noneOf(CompareOption.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PatternCompareOptions)) return false;
        PatternCompareOptions that = (PatternCompareOptions) o;
        return compareOptions.equals(that.compareOptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(compareOptions);
    }

    @Override
    public String toString() {
        return "CompareOptions{" +
                "compareOptions=" + compareOptions +
                '}';
    }

    public EnumSet<CompareOption> getCompareOptions() {
        return compareOptions;
    }

    public enum CompareOption {
        CASE_SENSITIVE, DIACRITIC_INSENSITIVE
    }
}
