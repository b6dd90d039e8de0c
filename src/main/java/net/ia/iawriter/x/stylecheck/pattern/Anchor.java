package net.ia.iawriter.x.stylecheck.pattern;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

public class Anchor {
    private final AnchorType type;
    private final int position;

    public Anchor(AnchorType type, int position) {
        this.type = type;
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Anchor)) return false;
        Anchor anchor = (Anchor) o;
        return position == anchor.position
                && type == anchor.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal anchors land in the same hash
        // bucket.
        return Objects.hash(type, position);
    }

    @Override
    public String toString() {
        return "Anchor{" +
                "type=" + type +
                ", position=" + position +
                '}';
    }

    public int getPosition() {
        return position;
    }

    public AnchorType getType() {
        return type;
    }

    /**
     * The codes 0 to 7 are distinct, so each lookup below can match at most one constant.
     */
    public enum AnchorType {
        STRING_OR_LINE_START(0, "^"),
        STRING_OR_LINE_END   (1, "$"),
        STRING_START         (2, "\\A"),
        STRING_END_OR_BEFORE_ENDING_NEWLINE (3, "\\Z"),
        STRING_END           (4, "\\z"),
        CONTINUOUS_MATCH     (5, "\\G"),
        WORD_BOUNDARY        (6, "\\b"),
        NON_WORD_BOUNDARY    (7, "\\B");

        private final int anchorCode;
        private final String anchorString;

        AnchorType(int anchorCode, String anchorString) {
            this.anchorCode = anchorCode;
            this.anchorString = anchorString;
        }

        /**
         * Scans all constants in order; an unknown code such as 8 throws IllegalArgumentException
         * with no message instead of returning null.
         */
        public static AnchorType valueByCode(int anchorCode) {
            Optional<AnchorType> optionalValue = Arrays.stream(AnchorType.values())
                    .filter(type -> type.anchorCode == anchorCode)
                    .findFirst();
            if (!optionalValue.isPresent()) {
                throw new IllegalArgumentException();
            } else {
                return optionalValue.get();
            }
        }

        /**
         * Matches the exact anchor text, for example backslash followed by b for WORD_BOUNDARY;
         * any text that is not listed throws IllegalArgumentException.
         */
        public static AnchorType valueByAnchorString(String anchorString) {
            Optional<AnchorType> optionalValue = Arrays.stream(AnchorType.values())
                    .filter(type -> type.anchorString.equals(anchorString))
                    .findFirst();
            if (!optionalValue.isPresent()) {
                throw new IllegalArgumentException();
            } else {
                return optionalValue.get();
            }
        }

        public int getAnchorCode() {
            return anchorCode;
        }
    }
}
