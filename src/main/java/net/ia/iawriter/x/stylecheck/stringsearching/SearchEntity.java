/*
 * Pairs one pattern with one of the keyword spellings generated for it, so a single pattern can
 * back several entries. Equality and hashing use both parts, so entries with the same pattern but
 * different keywords stay distinct.
 */
package net.ia.iawriter.x.stylecheck.stringsearching;

import java.util.Objects;

import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;

/**
 *  Element of a List of SearchEntity items.
 *  Each of these entities will be searched in a document.
 */
public class SearchEntity {
    private PatternEntity patternEntity;
    /**
     * The exact string the hash search looks for; its length sets the span of each match.
     */
    private String keyword;

    public SearchEntity(PatternEntity patternEntity, String keyword) {
        this.patternEntity = patternEntity;
        this.keyword = keyword;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SearchEntity)) {
            return false;
        }

        final SearchEntity entity = (SearchEntity) o;

        // Throws NullPointerException if this entry's pattern or keyword is null.
        return patternEntity.equals(entity.patternEntity) && keyword.equals(entity.keyword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(patternEntity, keyword);
    }

    @Override
    public String toString() {
        return "SearchEntity{" +
                "patternEntity=" + patternEntity +
                ", keyword='" + keyword + '\'' +
                '}';
    }

    public String getKeyword() {
        return keyword;
    }

    public PatternEntity getPatternEntity() {
        return patternEntity;
    }
}
