package net.ia.iawriter.x.stylecheck.pattern;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.ia.iawriter.x.stylecheck.pattern.PatternEntity.PatternCategory;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity.PatternLanguage;

/**
 * Loads decoded patterns lazily and caches them per language and category.
 */
public class PatternRepository {

    private final PatternFileStore fileStore;
    private final PatternDecompiler compiler;
    Map<PatternLanguage, Map<PatternCategory, List<PatternEntity>>> patternsCache = null;

    public PatternRepository(PatternFileStore fileStore) {
        this.fileStore = fileStore;
        this.compiler = new PatternDecompiler();
        // Every language gets an empty inner map up front, so the requireNonNull calls on
        // get(language) always pass.
        initCache();
    }

    /**
     * Initializes the pattern cache along with some {@link java.util.EnumMap EnumMap(s)}
     */
    private void initCache() {
        patternsCache = new EnumMap<>(PatternLanguage.class);
        for (PatternLanguage language : PatternLanguage.values()) {
            patternsCache.put(language, new EnumMap<>(PatternCategory.class));
        }
    }

    /**
     * Returns the patterns of a language and category, loading them into the cache if not yet present
     *
     * @param language language of the patterns
     * @param category category of the patterns
     * @return list of {@link net.ia.iawriter.x.stylecheck.pattern.PatternEntity PatternEntity}
     */
    private List<PatternEntity> getPatternFile(PatternLanguage language, PatternCategory category) {
        // Presence of the key marks a pair as loaded, so a cached empty list is never reloaded.
        if (!Objects.requireNonNull(patternsCache.get(language)).containsKey(category)) {
            List<String> patterns = fileStore.getPatternFile(language, category);
            List<PatternEntity> patternEntities = compiler.decompile(patterns, category, language);
            Objects.requireNonNull(patternsCache.get(language)).put(category, patternEntities);
        }

        return Objects.requireNonNull(patternsCache.get(language)).get(category);
    }

    /**
     * Iterate through all of the languages and append their patterns
     *
     * @return a list of patterns for all non-custom languages and categories
     */
    public List<PatternEntity> getAllPatterns() {
        List<PatternEntity> patternEntities = new ArrayList<>();
        // CUSTOM languages and categories are skipped. The first call loads all 3 × 3 = 9
        // remaining files.
        for (PatternLanguage language : PatternLanguage.values()) {
            if (language.equals(PatternLanguage.CUSTOM)) {
                continue;
            }
            for (PatternCategory category : PatternCategory.values()) {
                if (category.equals(PatternCategory.CUSTOM)) {
                    continue;
                }
                patternEntities.addAll(getPatternFile(language, category));
            }
        }
        return patternEntities;
    }

    /**
     * Return a list of all patterns in the languages/categories given in the parameters
     *
     * @param languages  languages to be checked
     * @param categories categories to be checked
     * @return a list of patterns in the requested language and category
     */
    public List<PatternEntity> getPatterns(Set<PatternLanguage> languages, Set<PatternCategory> categories) {
        // Loads everything first and then filters, so requesting CUSTOM never returns anything.
        return getAllPatterns().stream()
                .filter(patternEntity -> languages.contains(patternEntity.getLanguage()) && categories.contains(patternEntity.getCategory()))
                .collect(Collectors.toList());
    }
}
