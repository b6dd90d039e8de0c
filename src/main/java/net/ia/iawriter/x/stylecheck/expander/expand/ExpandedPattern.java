/*
 * Pairs the strings produced by expanding a pattern with the original pattern text.
 * PatternCompiler reads the first original string for the rule's sign and regex modifiers and
 * compiles each expanded string.
 */
package net.ia.iawriter.x.stylecheck.expander.expand;

import java.util.List;

public class ExpandedPattern {
    private List<String> expanded;
    private List<String> original;

    public ExpandedPattern(List<String> expanded, List<String> original) {
        this.expanded = expanded;
        this.original = original;
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public List<String> getOriginal() {
        return original;
    }

    public void setExpanded(List<String> expanded) {
        this.expanded = expanded;
    }

    public void setOriginal(List<String> original) {
        this.original = original;
    }
}
