/*
 * Holds one generated string together with the text captured for each group, keyed by group number
 * or name, so that RegExpanderGenerator can fill in group markers after expansion.
 * concatAndMergeGroups builds a new instance whose text joins both strings and whose map merges
 * both sides; the argument's entry wins when the two share a key.
 */
package net.ia.iawriter.x.stylecheck.expander.expand.generator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class GeneratorString {
    private String string;
    private Map<String, GeneratorString> filledGroups = new HashMap<>();

    public GeneratorString(String string) {
        this.string = string;
    }

    public void addFilledGroup(String group, GeneratorString value) {
        filledGroups.put(group, value);
    }

    public GeneratorString concatAndMergeGroups(GeneratorString generatorString) {
        GeneratorString gs = new GeneratorString(getString() + generatorString.getString());

        Map<String, GeneratorString> groups = new HashMap<>();
        if (!filledGroups.isEmpty()) {
            groups.putAll(filledGroups);
        }

        if (!generatorString.filledGroups.isEmpty()) {
            groups.putAll(generatorString.getFilledGroups());
        }

        gs.filledGroups = groups;

        return gs;
    }

    /**
     * Equality and hash use only the text, so two instances with equal text but different groups
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeneratorString)) return false;
        GeneratorString that = (GeneratorString) o;
        return Objects.equals(string, that.string);
    }

    @Override
    public int hashCode() {
        return Objects.hash(string);
    }

    /**
     * Returns the live map rather than a copy.
     */
    public Map<String, GeneratorString> getFilledGroups() {
        return filledGroups;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return string;
    }
}
