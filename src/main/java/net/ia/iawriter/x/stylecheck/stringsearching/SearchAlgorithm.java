package net.ia.iawriter.x.stylecheck.stringsearching;

import java.util.List;
import java.util.Locale;

import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;

/**
 * Implementations return end positions as exclusive offsets into the text. The Rabin-Karp
 * implementation returns an empty list, never null, for empty text or patterns, and also when the
 * thread is interrupted.
 */
public interface SearchAlgorithm {

    /**
     * Searches for all occurrences of any substring out of a given <code>patterns</code> list in the <code>text</code>.<br/>
     * Match positions and pattern entities where this substring originates from are returned as search results.
     * @param text The text where you want to find substrings matching your <code>patterns</code> list.
     * @param patterns List of patterns entities with keywords that are search for in the text.
     * @param locale The used locale to generate all entries of the list of keywords.
     * @return List of search results with positions, where patterns from the <code>patterns</code> list where found in the text.
     * 				 Additionally for each position, the corresponding pattern entity is given in the search result as well.
     */
    List<SearchResult> search(String text, List<PatternEntity> patterns, Locale locale);
}
