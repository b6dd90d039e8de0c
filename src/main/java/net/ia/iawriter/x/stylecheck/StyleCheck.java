/*
 * Runs the style check on one text. It maps the requested locales to pattern languages, fetches
 * the patterns for those languages and categories from the repository, and adds the caller's
 * custom patterns when CUSTOM is selected. It then searches the text with a Rabin-Karp search in
 * two batches split by keyword length. The combined hits go to StyleCheckPostProcessor, which
 * applies anchors and merges ranges into a StyleCheckResult. Empty text, no categories or no hits
 * give the shared empty result.
 */
package net.ia.iawriter.x.stylecheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;
import net.ia.iawriter.x.stylecheck.pattern.PatternRepository;
import net.ia.iawriter.x.stylecheck.stringsearching.SearchAlgorithm;
import net.ia.iawriter.x.stylecheck.stringsearching.SearchResult;
import net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp.RabinKarpAlgorithm;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

class StyleCheck {
    private final PatternRepository repository;
    private final SearchAlgorithm searchAlgorithm;
    private final StyleCheckPostProcessor styleCheckPostProcessor;
    /**
     * Keywords longer than this go into the long batch and the rest into the short one; with 5,
     * "very" (4 chars) is short and "in order to" (11) is long.
     */
    private int patternLengthSplit = 5;

    public StyleCheck(final PatternRepository repository) {
        this.repository = repository;
        this.searchAlgorithm = new RabinKarpAlgorithm();
        this.styleCheckPostProcessor = new StyleCheckPostProcessor();
    }

    /**
     * Calls getAllPatterns and drops its return value, so any effect comes from the repository
     * itself; StyleCheckManager.init calls this before searching.
     */
    public void initPatterns() {
        repository.getAllPatterns();
    }

    public StyleCheckResult search(final String text,
                                   final Set<Locale> locales,
                                   final EnumSet<PatternEntity.PatternCategory> patternCategories, List<PatternEntity> customPatternEntities) {
        if (StringUtils.isEmpty(text) || CollectionUtils.isEmpty(patternCategories)) {
            return StyleCheckResult.getEMPTY();
        }

        long startMillis = System.currentTimeMillis();
        // search
        final Set<PatternEntity.PatternLanguage> languages = getLanguages(locales);
        final List<PatternEntity> filteredPatterns = repository.getPatterns(languages, patternCategories);

        // Adds into the list the repository returned; addAll throws a NullPointerException if
        // customPatternEntities is null, so callers selecting CUSTOM must pass a list.
        if (patternCategories.contains(PatternEntity.PatternCategory.CUSTOM)) {
            filteredPatterns.addAll(customPatternEntities);
        }
        // Each pattern lands in exactly one batch, and each batch gets its own search call with
        // the default locale; in the combined list, hits from the long batch come first.
        List<PatternEntity> longPatterns = filteredPatterns.stream().filter(p -> p.getKeyword().length() > patternLengthSplit).collect(Collectors.toList());
        List<PatternEntity> shortPatterns = filteredPatterns.stream().filter(p -> p.getKeyword().length() <= patternLengthSplit).collect(Collectors.toList());
        final List<SearchResult> results =
                Stream.of(
                        new ArrayList<>(searchAlgorithm.search(text, longPatterns,
                                getCurrentLocale())),
                        new ArrayList<>(searchAlgorithm.search(text, shortPatterns,
                                getCurrentLocale()))
                )
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());

        Timber.d("SEARCH: %s", (System.currentTimeMillis() - startMillis) + "msec");

        // process search result set
        startMillis = System.currentTimeMillis();
        final StyleCheckResult result;

        if (CollectionUtils.isEmpty(results)) {
            result = StyleCheckResult.getEMPTY();
        } else {
            // Post-processing runs only when there is at least one hit.
            result = styleCheckPostProcessor.process(text, results);
        }
        Timber.d("POST  : %s", (System.currentTimeMillis() - startMillis) + "msec");

        // return the result
        return result;
    }

    /**
     * Locales with no matching PatternLanguage are skipped and duplicates collapse in the EnumSet,
     * so an empty or unmatched locale set yields no languages.
     */
    private Set<PatternEntity.PatternLanguage> getLanguages(final Set<Locale> locales) {
        final Set<PatternEntity.PatternLanguage> languages = EnumSet.noneOf(PatternEntity.PatternLanguage.class);
        for (final Locale locale : locales) {
            PatternEntity.PatternLanguage.valueByLocale(locale)
                    .ifPresent(languages::add);
        }
        return languages;
    }

    private Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    /**
     * Affects only how later searches split patterns between the two search calls.
     */
    public void setPatternLengthSplit(int patternLengthSplit) {
        this.patternLengthSplit = patternLengthSplit;
    }
}
