/*
 * Decides whether a text substring really matches a search entry after a hash hit, and strips
 * diacritics for keyword generation and comparison. The pattern's compare options pick both the
 * expected string and the comparison: case-sensitive checks the pattern's original keyword
 * exactly, otherwise the entry's keyword ignoring case, with accents removed from both sides first
 * when diacritic-insensitive.
 */
package net.ia.iawriter.x.stylecheck.utils;

import java.text.Normalizer;
import java.util.Locale;

import net.ia.iawriter.x.stylecheck.pattern.PatternCompareOptions;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;
import net.ia.iawriter.x.stylecheck.stringsearching.SearchEntity;

import org.apache.commons.lang3.StringUtils;

public class StyleCheckStringUtils {

    public static boolean equals(final String fromText, final SearchEntity searchEntity, final Locale locale) {
        PatternEntity patternEntity = searchEntity.getPatternEntity();

        String comparePattern;

        if (patternEntity.getPatternCompareOptions().getCompareOptions()
                .contains(PatternCompareOptions.CompareOption.CASE_SENSITIVE)) {
            // The original keyword is used here, so pattern "Very" rejects text "very" even when
            // reached through its generated entry "very".
            comparePattern = patternEntity.getKeyword();
        } else {
            comparePattern = searchEntity.getKeyword();
        }

        String compareText = fromText;

        if (patternEntity.getPatternCompareOptions().getCompareOptions()
                .contains(PatternCompareOptions.CompareOption.DIACRITIC_INSENSITIVE)) {
            compareText = stripAccents(compareText);
            comparePattern = stripAccents(comparePattern);
        }

        if (patternEntity.getPatternCompareOptions().getCompareOptions()
                .contains(PatternCompareOptions.CompareOption.CASE_SENSITIVE)) {
            return compareText.equals(comparePattern);
        } else {
            // case insensitive comparison
            return compareText.equalsIgnoreCase(comparePattern);
        }
    }

    public static String stripAccents(final String text) {
        // Null or blank input is returned unchanged.
        if (StringUtils.isBlank(text)) {
            return text;
        }

        return StringUtils.stripAccents(text);
    }

    public static boolean isNormalized(final String text) {
        // True when the text is already in decomposed form (NFD), where accents are separate
        // combining chars.
        return Normalizer.isNormalized(text, Normalizer.Form.NFD);
    }
}
