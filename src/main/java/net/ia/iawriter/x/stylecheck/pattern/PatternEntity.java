package net.ia.iawriter.x.stylecheck.pattern;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public class PatternEntity {
    private final PatternCategory category;
    private final PatternLanguage language;
    private final PatternType type;
    private final PatternCompareOptions patternCompareOptions;
    private final List<PatternRange> redundancies;
    private final List<Anchor> anchors;
    private final boolean validateLanguage;
    private final String keyword;

    public PatternEntity(PatternCategory category, PatternLanguage language, PatternType type, PatternCompareOptions patternCompareOptions, List<PatternRange> redundancies, List<Anchor> anchors, boolean validateLanguage, String keyword) {
        this.category = category;
        this.language = language;
        this.type = type;
        this.patternCompareOptions = patternCompareOptions;
        this.redundancies = redundancies;
        this.anchors = anchors;
        this.validateLanguage = validateLanguage;
        this.keyword = keyword;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PatternEntity)) return false;
        PatternEntity pattern = (PatternEntity) o;
        return validateLanguage == pattern.validateLanguage
                && category == pattern.category
                && language == pattern.language
                && type == pattern.type
                && patternCompareOptions.equals(pattern.patternCompareOptions)
                && redundancies.equals(pattern.redundancies)
                && anchors.equals(pattern.anchors)
                && keyword.equals(pattern.keyword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, language, type, patternCompareOptions, redundancies, anchors, validateLanguage, keyword);
    }

    @Override
    public String toString() {
        return "PatternEntity{" +
                "category=" + category +
                ", language=" + language +
                ", type=" + type +
                ", patternCompareOptions=" + patternCompareOptions +
                ", redundancies=" + redundancies +
                ", anchors=" + anchors +
                ", validateLanguage=" + validateLanguage +
                ", keyword='" + keyword + '\'' +
                '}';
    }

    public List<Anchor> getAnchors() {
        return anchors;
    }

    public PatternCategory getCategory() {
        return category;
    }

    public String getKeyword() {
        return keyword;
    }

    public PatternLanguage getLanguage() {
        return language;
    }

    public PatternCompareOptions getPatternCompareOptions() {
        return patternCompareOptions;
    }

    public List<PatternRange> getRedundancies() {
        return redundancies;
    }

    public PatternType getType() {
        return type;
    }

    public boolean isValidateLanguage() {
        return validateLanguage;
    }

    public enum PatternCategory {
        CLICHES,
        FILLERS, REDUNDANCIES, CUSTOM
    }

    /**
     * Each constant carries the locale used to match keyboard languages and the language setting.
     */
    public enum PatternLanguage {
        EN(Locale.ENGLISH),
        DE(Locale.GERMAN),
        FR(Locale.FRENCH),
        /**
         * Locale.getDefault() is read once, when the enum is initialized, so later changes to the
         * default locale do not reach CUSTOM.
         */
        CUSTOM(Locale.getDefault());

        private final Locale locale;


        PatternLanguage(Locale locale) {
            this.locale = locale;
        }

        /**
         * Returns the first constant in declaration order whose locale is equal; Locale.ENGLISH
         * has no country, so a locale such as en_US gives an empty result, and a default locale of
         * English resolves to EN before CUSTOM.
         */
        public static Optional<PatternLanguage> valueByLocale(Locale locale) {
            return Arrays.stream(values())
                    .filter(patternLanguage -> patternLanguage.locale.equals(locale))
                    .findFirst();
        }

        public Locale getLocale() {
            return locale;
        }
    }

    /**
     * RULE lines begin with '+' and EXCEPTION lines with '-'.
     */
    public enum PatternType {
        RULE('+'),
        EXCEPTION('-');

        private final char compiledType;

        PatternType(char compiledType) {
            this.compiledType = compiledType;
        }

        public static PatternType valueOf(char compiledType) {
            Optional<PatternType> optionalType = Arrays.stream(PatternType.values())
                    .filter(t -> t.compiledType == compiledType)
                    .findFirst();
            if (!optionalType.isPresent()) {
                throw new IllegalArgumentException();
            } else {
                return optionalType.get();
            }
        }
    }
}
