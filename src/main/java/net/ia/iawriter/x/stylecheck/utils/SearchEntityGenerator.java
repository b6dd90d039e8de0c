package net.ia.iawriter.x.stylecheck.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.ia.iawriter.x.stylecheck.pattern.PatternCompareOptions;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;
import net.ia.iawriter.x.stylecheck.stringsearching.SearchEntity;

import org.apache.commons.collections.CollectionUtils;

public class SearchEntityGenerator {

    /**
     * Takes a {@link PatternEntity} list and generates the corresponding final search entities.
     * Several additional keywords are added, depending on the properties like case or diacritic sensitivity.
     *
     * @param patternEntities Pattern entities that are transformed to lists of search entities.
     * @param locale          A default locale.
     * @return A List of {@link SearchEntity} which contains all keywords that are searched in the text.
     */
    public static List<SearchEntity> generateSearchEntities(final List<PatternEntity> patternEntities, final Locale locale) {
        // Each distinct generated keyword gets its own entity pointing to the same pattern. The
        // set's iteration order is unspecified, so entity order is too.
        final List<SearchEntity> searchEntities = new ArrayList<>(patternEntities.size());

        for (PatternEntity pattern : patternEntities) {
            for (String keyword : generateKeywords(pattern, locale)) {
                searchEntities.add(new SearchEntity(pattern, keyword));
            }
        }

        return searchEntities;
    }

    /**
     * Since a pattern has additional compare options, the final list of keywords is calculated here.
     * In order to match a pattern and the keywords during search, we have to make a list of all possible forms written in the text.
     *
     * It adds the lowercase keyword and, depending on the comparison options, the diacritic insensitive one.
     *
     * Then we apply language specific transformations for the set of keywords, like 'ß' to 'ss' in German.
     *
     * @param pattern The pattern to generate all possible keywords.
     * @return Set of all keywords of the pattern.
     */
    private static Set<String> generateKeywords(PatternEntity pattern, Locale locale) {
        // Keeping the forms in a set makes coinciding forms, such as an already lowercase keyword,
        // produce one entity. A German "Straße" yields Straße, straße, Strasse and strasse.
        final Set<String> keywords = new HashSet<>(2);
        keywords.add(pattern.getKeyword());
        final String lowercaseKeyword = pattern.getKeyword().toLowerCase(locale);
        keywords.add(lowercaseKeyword);

        if (pattern.getPatternCompareOptions().getCompareOptions().contains(PatternCompareOptions.CompareOption.DIACRITIC_INSENSITIVE)) {
            keywords.add(StyleCheckStringUtils.stripAccents(lowercaseKeyword));
        }

        // The transformed forms are collected in a separate list and added afterwards, because
        // adding to the set while iterating it would throw ConcurrentModificationException. The ss
        // forms are not transformed again.
        List<String> languageTransformedKeywords = transformKeywords(keywords, pattern);
        if (!CollectionUtils.isEmpty(languageTransformedKeywords)) {
            keywords.addAll(languageTransformedKeywords);
        }

        return keywords;
    }

    private static List<String> transformKeywords(final Set<String> equivalentKeywords, final PatternEntity pattern) {
        final List<String> transformedKeywords = new ArrayList<>(equivalentKeywords.size());
        for (String keyword : equivalentKeywords) {
            if (pattern.getLanguage() == PatternEntity.PatternLanguage.DE && keyword.contains("ß")) {
                // 'ß' can also be written as 'ss' in some cases
                transformedKeywords.add(keyword.replaceAll("ß", "ss"));
            }
        }

        return transformedKeywords;
    }
}
