package net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;
import net.ia.iawriter.x.stylecheck.stringsearching.SearchAlgorithm;
import net.ia.iawriter.x.stylecheck.stringsearching.SearchEntity;
import net.ia.iawriter.x.stylecheck.stringsearching.SearchResult;
import net.ia.iawriter.x.stylecheck.utils.SearchEntityGenerator;
import net.ia.iawriter.x.stylecheck.utils.StyleCheckStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Abstract Rabin-Karp search algorithm
 */
public abstract class AbstractRabinKarpAlgorithm implements SearchAlgorithm {

    /**
     * Returns an empty list when there are no patterns, when the text is empty or shorter than
     * every keyword, or when the thread is interrupted.
     */
    @Override
    public List<SearchResult> search(String text, final List<PatternEntity> patterns, final Locale locale) {
        if (CollectionUtils.isEmpty(patterns) || StringUtils.isEmpty(text)) {
            return Collections.emptyList();
        }

        final List<SearchEntity> searchEntities = SearchEntityGenerator.generateSearchEntities(patterns, locale);
        final int textLength = text.length();
        final int minPatternLength = calculatePatternMinLength(searchEntities);

        if (textLength < minPatternLength) {
            return Collections.emptyList();
        }

        return getSearchResults(text, searchEntities, minPatternLength, locale);
    }

    private List<SearchResult> getSearchResults(final String text, final List<SearchEntity> searchEntities,
                                                final int patternMinLength, final Locale locale) {
        final List<SearchResult> matches = new ArrayList<>();
        // One hash instance is shared by the patterns and the text. Its prime or char table is
        // random, so hashes from different instances cannot be compared.
        final HashAlgorithm hashAlgo = getHashAlgorithm(patternMinLength);

        // hash function must be initialized after shortest pattern
        Map<Long, List<Integer>> searchPatternHashes = hashPatterns(searchEntities, patternMinLength, hashAlgo);

        // hashing works on the lowercased text, the exact comparison is done on the original text
        final String lowerCaseText = text.toLowerCase(locale);
        // The first window covers the first patternMinLength chars. Every later window is rolled
        // forward from it.
        long txtHash = hashAlgo.hash(lowerCaseText, patternMinLength);
        final int textLength = text.length();

        // Windows are patternMinLength chars long, so the last window starts at textLength -
        // patternMinLength. Keywords are hashed only on that many leading chars, so one hash hit
        // makes every keyword with that prefix hash a candidate.
        for (int i = 0; i < textLength - patternMinLength + 1; i++) {
            // Interruption is polled without clearing the flag. A cancelled search returns an
            // empty list, not the matches found so far.
            if (isCancelled()) {
                return Collections.emptyList();
            }

            // match possible, do further checks
            if (searchPatternHashes.containsKey(txtHash)) {
                for (int j : Objects.requireNonNull(searchPatternHashes.get(txtHash))) {
                    if (isCancelled()) {
                        return Collections.emptyList();
                    }
                    final SearchEntity searchEntity = searchEntities.get(j);
                    final PatternEntity patternEntity = searchEntity.getPatternEntity();
                    final String keyword = searchEntity.getKeyword();

                    final int endPos = i + keyword.length();
                    // A keyword longer than the window can run past the end of the text. Such
                    // candidates are skipped.
                    if (endPos <= textLength) {
                        final String match = text.substring(i, endPos);
                        // The exact comparison is required because hashes can collide and the hash
                        // covered only the keyword's prefix.
                        if (StyleCheckStringUtils.equals(match, searchEntity, locale)) {
                            matches.add(new SearchResult(i, endPos, patternEntity));
                        } else {
                            // match discovered but values not equal
                            hashCollision(j, keyword, match);
                        }
                    }
                }
            }

            // hashes for next position
            if (i < textLength - patternMinLength) {
                // reHash reads the char at i + patternMinLength, which exists only while another
                // window follows.
                txtHash = hashAlgo.reHash(lowerCaseText, txtHash, i, (i + patternMinLength));
            }
        }

        return matches;
    }

    private boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    private Map<Long, List<Integer>> hashPatterns(final List<SearchEntity> searchEntities,
                                                  final int patternMinLength,
                                                  HashAlgorithm hashAlgo) {
        final Map<Long, List<Integer>> hashes = new HashMap<>(searchEntities.size());

        for (int i = 0; i < searchEntities.size(); i++) {
            // Keys are hashes of keyword prefixes, and the values are indices into searchEntities.
            // Keywords whose prefixes share a hash share one list.
            final long hash = hashAlgo.hash(searchEntities.get(i).getKeyword(), patternMinLength);
            if (!hashes.containsKey(hash)) {
                hashes.put(hash, new ArrayList<>());
            }

            Objects.requireNonNull(hashes.get(hash)).add(i);
        }

        return hashes;
    }

    /**
     * Returns the length of the shortest keyword. It is 0 only when there are no entities.
     */
    private int calculatePatternMinLength(final List<SearchEntity> searchEntities) {
        if (CollectionUtils.isEmpty(searchEntities)) {
            return 0;
        }

        int minLength = Integer.MAX_VALUE;

        for (SearchEntity searchEntity : searchEntities) {
            int candidateLength = searchEntity.getKeyword().length();
            if (candidateLength < minLength) {
                minLength = candidateLength;
            }
        }

        return minLength;
    }

    /**
     * This function must create an instance of the appropriate hash algorithm and return it.
     *
     * @param patternLength the length of the shortest pattern.
     * @return a new hash algorithm instance.
     */
    protected abstract HashAlgorithm getHashAlgorithm(final int patternLength);

    /**
     * To do something in case of a collision between a searched pattern and the currently matched substring.
     *
     * Override this function in a derived class if necessary
     *
     * @param patternId    the index of the pattern in the list of patterns searched for.
     * @param searchedText The keyword that is searched for.
     * @param matchedText  The substring of the text at the matched position.
     */
    protected void hashCollision(final int patternId, final String searchedText, final String matchedText) {
        // nothing to do intentionally in this base class
    }
}
