/*
 * Base class holding the text and cursor that Markdown matchers share: a subclass sets mText,
 * mLength, mSeek and mSeekChar, registers Elements with mParser, and uses the line probes here to
 * ask about the line holding a given offset. Each probe stops at a newline.
 */
package net.ia.iawriter.x.markdown;

import net.ia.iawriter.x.application.WriterApplication;

class MultiMarkdownMatcher {
    CharSequence mText;
    int mLength;
    int mSeek;
    char mSeekChar;
    MultiMarkdownParser mParser;
    protected WriterApplication mApplication;

    MultiMarkdownMatcher(WriterApplication application, MultiMarkdownParser parser) {
        mParser = parser;
        mApplication = application;
    }

    /**
     * True when cc is anywhere on the line around seek: the forward scan covers seek to line end,
     * the backward scan covers seek-1 back to line start.
     */
    private boolean lineHasCharacter(int seek, char cc) {
        return lineHasCharacterFollowing(seek, cc) || lineHasCharacterPreceding(seek, cc);
    }

    private boolean lineHasCharacterFollowing(int seek, char cc) {
        if (seek < 0 || seek >= mLength)
            return false;
        for (; seek < mLength; seek++) {
            if (mText.charAt(seek) == '\n')
                return false;
            if (mText.charAt(seek) == cc)
                return true;
        }
        return false;
    }

    private boolean lineHasCharacterPreceding(int seek, char cc) {
        if (seek <= 0 || seek >= mLength)
            return false;
        for (; seek > 0; seek--) {
            if (mText.charAt(seek - 1) == '\n')
                return false;
            else if (mText.charAt(seek - 1) == cc)
                return true;
        }
        return false;
    }

    boolean lineHasColon(int seek) {
        return lineHasCharacter(seek, ':');
    }

    /**
     * True when from seek to the newline or text end there is only whitespace, '-' or '.', e.g.
     * '---' or '  ...'; a start at or past the end gives false.
     */
    boolean lineIsEmptyMetadata(int seek) {
        if (seek >= mLength || mSeek < 0)
            return false;
        for (; seek < mLength; seek++) {
            if (mText.charAt(seek) == '\n')
                return true;
            char ch = mText.charAt(seek);
            if (!Character.isWhitespace(ch) && ch != '-' && ch != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Only true at a line start (seek 0 or right after '\n'); counts leading spaces and tabs and
     * accepts four spaces or any tab, so '  \t' qualifies through its tab.
     */
    boolean lineIsIndented(int seek) {
        if (seek < 0 || seek >= mLength)
            return false;
        if (seek != 0 && mText.charAt(seek - 1) != '\n')
            return false;
        int spaces = 0;
        int tabs = 0;
        for (; seek < mLength; seek++) {
            if (mText.charAt(seek) != ' ' && mText.charAt(seek) != '\t')
                break;
            if (mText.charAt(seek) == ' ')
                spaces++;
            if (mText.charAt(seek) == '\t')
                tabs++;
        }
        return spaces >= 4 || tabs >= 1;
    }
}
