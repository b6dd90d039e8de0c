package net.ia.iawriter.x.stylecheck.pattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import net.ia.iawriter.x.stylecheck.pattern.Anchor.AnchorType;
import net.ia.iawriter.x.stylecheck.pattern.PatternCompareOptions.CompareOption;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity.PatternCategory;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity.PatternLanguage;
import net.ia.iawriter.x.stylecheck.pattern.PatternEntity.PatternType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Turns the lines of a pattern file into PatternEntity objects.
 */
public class PatternDecompiler {

    /**
     * @param compiledPatterns  lines of a pattern file
     * @param category  category of the pattern to be compiled
     * @param language  which language is the pattern
     * @return  List of patterns, ready for use
     */
    public List<PatternEntity> decompile(List<String> compiledPatterns, PatternCategory category, PatternLanguage language) {
        // A null or empty list throws. A missing pattern file comes back from PatternFileStore as
        // an empty list, so it fails here.
        if (CollectionUtils.isEmpty(compiledPatterns)) {
            throw new IllegalArgumentException();
        }
        List<PatternEntity> patternEntityList = new ArrayList<>();
        for (String compiledPattern : compiledPatterns) {
            PatternEntity patternEntity = decompilePattern(compiledPattern, category, language);
            // Blank and comment lines come back as null and are skipped.
            if (patternEntity != null) {
                patternEntityList.add(patternEntity);
            }
        }
        return patternEntityList;
    }

    /**
     * @param compiledPattern compiled string
     * @param category  category of the pattern
     * @param language  language of the pattern
     * @return {@link PatternEntity} of the parsed contents, or null for blank and comment lines
     */
    private PatternEntity decompilePattern(String compiledPattern, PatternCategory category, PatternLanguage language) {
        if (StringUtils.isBlank(compiledPattern) || compiledPattern.trim().startsWith("#")) {
            return null;
        }
        // Line format is type;options;ranges;anchors;keyword. The limit of 5 keeps any ';' inside
        // the keyword. Example: "+;-i;4,3;6,0;in order to" gives RULE, CASE_SENSITIVE, range 4 to
        // 7, WORD_BOUNDARY at 0. With fewer than five fields, indexing throws.
        final int STANDARD_PATTERN_SECTIONS_SIZE = 5;
        String[] pattern = compiledPattern.split(";", STANDARD_PATTERN_SECTIONS_SIZE);

        // Only the first character of the type field counts. An empty field throws.
        PatternType type = PatternType.valueOf(pattern[0].charAt(0));
        String rawCompareOptions = pattern[1];
        PatternCompareOptions patternCompareOptions = parseOptions(rawCompareOptions);
        List<PatternRange> ranges = parseRedundancies(pattern[2]);
        List<Anchor> anchors = parseAnchors(pattern[3]);
        String keyword = pattern[4];
        // Any 'l' in the raw options sets this, even when negated as "-l".
        boolean validateLanguage = rawCompareOptions.indexOf('l') != -1;
        return new PatternEntity(
                category,
                language,
                type,
                patternCompareOptions,
                ranges,
                anchors,
                validateLanguage,
                keyword
        );
    }

    /**
     * @param rawModifiers raw modifier value, expected as {@link String}
     * @return  {@link PatternCompareOptions} which includes the set of modifiers
     */
    private PatternCompareOptions parseOptions(String rawModifiers) {
        EnumSet<CompareOption> options = PatternCompareOptions.DEFAULT();

        if (rawModifiers.isEmpty()) {
            return new PatternCompareOptions(options);
        }

        // A '-' negates the next character. "-i" adds CASE_SENSITIVE and a plain 'i' adds nothing.
        // 'l' is ignored here. Any other plain character adds DIACRITIC_INSENSITIVE, while other
        // negated ones are ignored. A trailing '-' throws StringIndexOutOfBoundsException.
        for (int i = 0; i < rawModifiers.length(); i++) {
            char c = rawModifiers.charAt(i);
            boolean positive = c != '-';
            if (!positive) {
                // Advancing i consumes the negated character, so the loop does not read it again.
                c = rawModifiers.charAt(++i);
            }

            switch (c) {
                case 'i':
                    if (!positive) {
                        options.add(CompareOption.CASE_SENSITIVE);
                    }
                    break;
                case 'l':
                    break;
                default:
                    if (positive) {
                        options.add(CompareOption.DIACRITIC_INSENSITIVE);
                    }
            }
        }
        return new PatternCompareOptions(options);
    }

    /**
     * @param rawRedundancies raw redundancy value, expected as {@link String}
     * @return returns an empty {@link java.util.List} if no redundancy ranges were detected.
     */
    private List<PatternRange> parseRedundancies(String rawRedundancies) {
        if (rawRedundancies.isEmpty()) {
            return Collections.emptyList();
        }
        // Tokens are separated by single spaces, each in the form "start,length".
        String[] tokens = rawRedundancies.split(" ");
        List<PatternRange> ranges = new ArrayList<>(tokens.length);
        for (String token : tokens) {
            ranges.add(parseRange(token));
        }
        return ranges;
    }

    /**
     * @param rawAnchors  raw compiled anchor string
     * @return  List of parsed anchors
     */
    private List<Anchor> parseAnchors(String rawAnchors) {
        if (rawAnchors.isEmpty()) {
            return Collections.emptyList();
        }
        String[] tokens = rawAnchors.split(" ");
        List<Anchor> anchorRanges = new ArrayList<>(tokens.length);
        for (String token : tokens) {
            anchorRanges.add(parsAnchor(token));
        }
        return anchorRanges;
    }

    /**
     * @param rawRange  split-able range
     * @return {@link PatternRange}
     */
    private PatternRange parseRange(String rawRange) {
        String[] split = rawRange.split(",");
        // The second number is a length, not an end: "4,3" becomes PatternRange(4, 7).
        return new PatternRange(Integer.parseInt(split[0]), Integer.parseInt(split[0]) + Integer.parseInt(split[1]));
    }

    /**
     * @param rawAnchor split-able anchor range
     * @return  {@link Anchor}
     */
    private Anchor parsAnchor(String rawAnchor) {
        String[] split = rawAnchor.split(",");
        // Token form is "code,position": "6,0" becomes WORD_BOUNDARY at 0.
        return new Anchor(AnchorType.valueByCode(Integer.parseInt(split[0])), Integer.parseInt(split[1]));
    }

    public List<String> compile(String pattern) {
        throw new UnsupportedOperationException();
    }
}
