/*
 * Tests the pattern layer under the live style check without an app. Pattern lines become
 * PatternEntity objects, RabinKarpAlgorithm finds their keywords under the case and diacritic
 * options, StyleCheck applies anchors, languages and categories over a stubbed PatternFileStore,
 * and PatternRangeUtils merges ranges. Each line reads type;options;ranges;anchors;keyword, where
 * + is a rule and - an exception.
 */
package net.ia.iawriter.x.stylecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.ia.iawriter.x.stylecheck.pattern.Anchor;
import net.ia.iawriter.x.stylecheck.pattern.PatternCompareOptions.CompareOption;
import net.ia.iawriter.x.stylecheck.pattern.PatternDecompiler;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity.PatternCategory;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity.PatternLanguage;
import net.ia.iawriter.x.stylecheck.pattern.PatternFileStore;
import net.ia.iawriter.x.stylecheck.pattern.PatternRange;
import net.ia.iawriter.x.stylecheck.pattern.PatternRepository;
import net.ia.iawriter.x.stylecheck.stringsearching.SearchResult;
import net.ia.iawriter.x.stylecheck.stringsearching.rabinkarp.RabinKarpAlgorithm;
import net.ia.iawriter.x.stylecheck.utils.PatternRangeUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The rules under the live check: compiled lines decompiled, Rabin-Karp search with the case and
 * diacritic options, anchors, the split into rules and exceptions, and range merging.
 */
public class StyleCheckRulesTest {

    private final PatternDecompiler decompiler = new PatternDecompiler();

    /**
     * Every line is read as a filler pattern for the given language.
     */
    private List<PatternEntity> decompile(PatternLanguage language, String... lines) {
        return decompiler.decompile(Arrays.asList(lines), PatternCategory.FILLERS, language);
    }

    /** The keyword hits in the text, as "start-end". */
    private List<String> hits(String text, PatternLanguage language, String... lines) {
        List<SearchResult> results = new RabinKarpAlgorithm().search(text, decompile(language, lines), Locale.ENGLISH);
        // Sorting the strings puts 15-18 before 4-7, which is why the expected lists look out of
        // numeric order.
        return results.stream().map(r -> r.getStartPos() + "-" + r.getEndPos()).sorted().collect(Collectors.toList());
    }

    @Test
    public void decompilesTypeOptionsRangesAnchorsAndKeyword() {
        // In the rule, -il gives case-sensitive matching plus language validation. The ranges 4,3
        // and 8,1 are start and length, so they become 4 to 7 and 8 to 9. The pairs 6,0 and 1,12
        // become a word-boundary anchor at 0 and a string-or-line-end anchor at 12. The comment
        // and blank lines give no entity.
        List<PatternEntity> entities = decompile(PatternLanguage.EN,
                "+;-il;4,3 8,1;6,0 1,12;in order to;x", "# a comment", " ", "-;d;0,4;;naïve");
        assertEquals(2, entities.size());
        PatternEntity rule = entities.get(0);
        assertEquals(PatternEntity.PatternType.RULE, rule.getType());
        assertEquals(EnumSet.of(CompareOption.CASE_SENSITIVE), rule.getPatternCompareOptions().getCompareOptions());
        assertTrue(rule.isValidateLanguage());
        assertEquals(Arrays.asList(new PatternRange(4, 7), new PatternRange(8, 9)), rule.getRedundancies());
        assertEquals(Arrays.asList(new Anchor(Anchor.AnchorType.WORD_BOUNDARY, 0),
                new Anchor(Anchor.AnchorType.STRING_OR_LINE_END, 12)), rule.getAnchors());
        // Everything after the fourth semicolon is the keyword, so its own semicolon stays.
        assertEquals("in order to;x", rule.getKeyword());
        PatternEntity exception = entities.get(1);
        assertEquals(PatternEntity.PatternType.EXCEPTION, exception.getType());
        // d alone gives diacritic-insensitive matching, no language validation and no anchors.
        assertEquals(EnumSet.of(CompareOption.DIACRITIC_INSENSITIVE), exception.getPatternCompareOptions().getCompareOptions());
        assertFalse(exception.isValidateLanguage());
        assertEquals(Collections.emptyList(), exception.getAnchors());
    }

    @Test
    public void rabinKarpFindsEveryOccurrenceOfKeywordsOfAnyLength() {
        // Keywords of lengths 3 and 7 are searched together, and the start at 15 is found by both
        // the and "the end".
        assertEquals(Arrays.asList("0-3", "15-18", "15-22", "4-7"),
                hits("the cat sat on the end", PatternLanguage.EN, "+;;0,3;;the", "+;;0,3;;cat", "+;;0,7;;the end"));
        // Overlapping hits are all kept: aa occurs at 0, 1 and 2.
        assertEquals(Arrays.asList("0-2", "1-3", "2-4"), hits("aaaa", PatternLanguage.EN, "+;;0,2;;aa"));
        // A keyword longer than the text finds nothing.
        assertEquals(Collections.emptyList(), hits("ab", PatternLanguage.EN, "+;;0,3;;abc"));
        assertEquals(Arrays.asList("5-8"), hits("some xyz", PatternLanguage.EN, "+;;0,3;;xyz"));
    }

    @Test
    public void caseAndDiacriticOptions() {
        // Default: case-insensitive, diacritic-sensitive.
        assertEquals(Arrays.asList("0-5", "6-11"), hits("Naïve NAÏVE naive", PatternLanguage.EN, "+;;0,5;;naïve"));
        // -i: case-sensitive.
        assertEquals(Arrays.asList("4-7"), hits("foo Foo FOO", PatternLanguage.EN, "+;-i;0,3;;Foo"));
        // d: diacritic-insensitive, both ways.
        assertEquals(Arrays.asList("0-5", "12-17", "6-11"), hits("naive NAÏVE Naive", PatternLanguage.EN, "+;d;0,5;;naïve"));
        // German ß also matches ss.
        assertEquals(Arrays.asList("0-6", "7-14"), hits("Straße strasse", PatternLanguage.DE, "+;;0,6;;straße"));
        // The same keyword under English finds no ss. Under German, the hit on strasse runs from 7
        // to 14, the seven characters of the text rather than the six of the keyword.
        assertEquals(Collections.emptyList(), hits("strasse", PatternLanguage.EN, "+;;0,6;;straße"));
    }

    @Test
    public void anchorsExceptionsAndCategoriesShapeTheResult() {
        Map<String, List<String>> files = new HashMap<>();
        // Anchors 6,0 6,3 put word boundaries at both ends of cat, and 0,0 ties very to a line
        // start, as the result shows.
        files.put("EN_FILLERS", Arrays.asList("+;;0,3;6,0 6,3;cat", "+;;0,4;0,0;very", "+;;0,3;;big", "-;;2,3;;a big dog"));
        files.put("EN_CLICHES", Arrays.asList("+;;0,5;;so so"));
        files.put("DE_FILLERS", Arrays.asList("+;;0,4;;halt"));
        StyleCheck check = new StyleCheck(new PatternRepository(new PatternFileStore(null) {
            @Override
            public List<String> getPatternFile(PatternLanguage language, PatternCategory category) {
                // Missing combinations get a file holding only a comment line, so they add no
                // patterns.
                return files.getOrDefault(language + "_" + category, Collections.singletonList("#"));
            }
        }));
        // Offsets: very at 0, cat at 5, the newline at 20, very at 21, big at 26, "a big dog" at
        // 31 with big at 33 and dog at 37, halt at 41, and "so so so" from 46 to 54.
        String text = "very cat concatenate\nvery big, a big dog halt so so so";
        StyleCheckResult result = check.search(text, new HashSet<>(Arrays.asList(Locale.ENGLISH)),
                EnumSet.of(PatternCategory.FILLERS, PatternCategory.CLICHES), Collections.emptyList());
        // "cat" only as a whole word, "very" only at a line start, the two "so so" hits merged.
        assertEquals(Arrays.asList(new PatternRange(0, 4), new PatternRange(5, 8), new PatternRange(21, 25),
                new PatternRange(26, 29), new PatternRange(33, 36), new PatternRange(46, 54)), result.getRules());
        // The rule hit on big at 33 stays among the rules. The exception's range 2,3 inside "a big
        // dog" at 31 is reported separately as 33 to 36.
        assertEquals(Arrays.asList(new PatternRange(33, 36)), result.getExceptions());

        result = check.search(text, new HashSet<>(Arrays.asList(Locale.GERMAN)), EnumSet.of(PatternCategory.FILLERS),
                decompiler.decompile(Arrays.asList("+;;0,3;;dog"), PatternCategory.CUSTOM, PatternLanguage.CUSTOM));
        // German with only fillers gives halt; the custom dog pattern is ignored because CUSTOM is
        // not among the categories.
        assertEquals(Arrays.asList(new PatternRange(41, 45)), result.getRules());
        result = check.search(text, new HashSet<>(Arrays.asList(Locale.GERMAN)), EnumSet.of(PatternCategory.CUSTOM),
                decompiler.decompile(Arrays.asList("+;;0,3;;dog"), PatternCategory.CUSTOM, PatternLanguage.CUSTOM));
        // With only CUSTOM chosen, dog at 37 is marked under German.
        assertEquals(Arrays.asList(new PatternRange(37, 40)), result.getRules());
        assertEquals(StyleCheckResult.getEMPTY(), check.search(text, Collections.singleton(Locale.ENGLISH),
                EnumSet.noneOf(PatternCategory.class), Collections.emptyList()));
    }

    @Test
    public void mergesOverlappingAndTouchingRanges() {
        List<PatternRange> ranges = new ArrayList<>(Arrays.asList(new PatternRange(5, 8), new PatternRange(0, 3),
                new PatternRange(3, 4), new PatternRange(10, 12), new PatternRange(11, 11), new PatternRange(6, 7)));
        // 0-3 and 3-4 touch and merge to 0-4, and 6-7 and 11-11 fall inside other ranges. Because
        // 4 to 5 is a gap, 0-4 and 5-8 stay apart.
        assertEquals(Arrays.asList(new PatternRange(0, 4), new PatternRange(5, 8), new PatternRange(10, 12)),
                PatternRangeUtils.mergeOverlaps(ranges));
        // The input keeps 5-8 first, so the method does not sort the caller's list in place.
        assertEquals(new PatternRange(5, 8), ranges.get(0));
    }
}
