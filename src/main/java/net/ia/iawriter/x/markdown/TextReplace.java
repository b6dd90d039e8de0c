/*
 * Pairs a character range with its replacement text; instances sort by ascending start offset,
 * ignoring end and text.
 */
package net.ia.iawriter.x.markdown;

class TextReplace implements Comparable<TextReplace> {
    int mFrom;
    int mTo;
    String mReplace;

    TextReplace(int from, int to, String replace) {
        mFrom = from;
        mTo = to;
        mReplace = replace;
    }

    @Override
    public int compareTo(TextReplace replacement) {
        return mFrom - replacement.mFrom;
    }
}
