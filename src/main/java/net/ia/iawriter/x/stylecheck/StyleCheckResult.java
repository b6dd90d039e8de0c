/*
 * Holds the merged rule ranges and exception ranges of one style check, with equality based on the
 * contents of both lists. The lists are stored and returned exactly as passed in, without copying.
 * getEMPTY hands out one shared instance whose lists are immutable empty lists.
 */
package net.ia.iawriter.x.stylecheck;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.ia.iawriter.x.stylecheck.pattern.PatternRange;

/**
 * Combined search result ranges.
 */
public class StyleCheckResult {
    /**
     * Returned for every empty outcome, so adding to its lists throws
     * UnsupportedOperationException.
     */
    private static final StyleCheckResult EMPTY = new StyleCheckResult(Collections.emptyList(), Collections.emptyList());
    private final List<PatternRange> rules;
    private final List<PatternRange> exceptions;

    public StyleCheckResult(final List<PatternRange> rules, final List<PatternRange> exceptions) {
        this.rules = rules;
        this.exceptions = exceptions;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StyleCheckResult)) {
            return false;
        }

        final StyleCheckResult result = (StyleCheckResult) o;
        // Two results are equal when both lists hold equal ranges in the same order.
        return rules.equals(result.rules) && exceptions.equals(result.exceptions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rules, exceptions);
    }

    @Override
    public String toString() {
        return "StyleCheckResult{" +
                "rules=" + rules +
                ", exceptions=" + exceptions +
                '}';
    }

    public static StyleCheckResult getEMPTY() {
        return EMPTY;
    }

    public List<PatternRange> getExceptions() {
        return exceptions;
    }

    public List<PatternRange> getRules() {
        return rules;
    }
}
