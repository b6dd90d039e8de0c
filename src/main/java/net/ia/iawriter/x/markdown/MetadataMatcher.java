package net.ia.iawriter.x.markdown;

import java.util.ArrayList;
import java.util.Iterator;

import net.ia.iawriter.x.application.WriterApplication;

class MetadataMatcher extends MultiMarkdownMatcher {
    private ArrayList<Metadata> mMetadata = new ArrayList<>();
    private int mKeyStart;
    private int mKeyEnd;
    private int mValueStart;
    private int mValueEnd;
    private int mMetadataStart;
    private int mMetadataEnd;

    MetadataMatcher(WriterApplication application, MultiMarkdownParser parser) {
        super(application, parser);
    }

    String getMetadata(String key) {
        for (Iterator<Metadata> iterator = mMetadata.iterator(); iterator.hasNext(); ) {
            Metadata md = iterator.next();
            if (md.mKey.equals(key))
                return md.mValue;
        }
        return "";
    }

    private void emitMetadata() {
        String key = mText.subSequence(mKeyStart, mKeyEnd).toString().trim();
        String value = mText.subSequence(mValueStart, mValueEnd).toString().trim();
        mMetadata.add(new Metadata(MarkdownUtilities.toKey(key), value));
    }

    private void outputMetadata() {
        if (mMetadataEnd != -1) {
            // a single entry with an empty value is not treated as metadata
            if (mMetadata.size() == 1 && mMetadata.get(0).mValue.equals("")) {
                mMetadataEnd = -1;
                mMetadata.clear();
            } else {
                // the metadata block is removed from the output
                Element e = new Element(10, mMetadataStart, mMetadataEnd, true);
                e.registerChange(mMetadataStart, mMetadataEnd, "");
                mParser.registerElement(e);
            }
        }
    }

    private void skipMarker() {
        // skip a line break and a following run of up to four '-' or '.' marker characters
        if (mSeek > 0 && mSeek < mLength - 1 && mSeekChar == '\n') {
            mSeek++;
            mSeekChar = mText.charAt(mSeek);
        }
        if (mSeekChar == '-' || mSeekChar == '.') {
            char tt = mSeekChar;
            int start = mSeek;
            while (mSeekChar == tt && mSeek < mLength - 1 && mSeek - start < 4) {
                mSeek++;
                mSeekChar = mText.charAt(mSeek);
            }
            if (mSeekChar == '\n') {
                mSeek++;
                mSeekChar = mSeek < mLength ? mText.charAt(mSeek) : '\n';
            } else
                mSeekChar = ' ';
        }
    }

    void doMatch(CharSequence text) {
        int SPACE = 1;
        int KEY = 2;
        int KEYEND = 3;
        int VALUE = 4;
        int VALUEEND = 5;

        int state = SPACE;

        mText = text;
        mLength = text.length();
        int start = 0;
        mMetadataEnd = -1;
        mMetadataStart = start;
        for (mSeek = start; mSeek <= mLength; mSeek++) {
            if (mSeek < mLength)
                mSeekChar = mText.charAt(mSeek);
            else
                mSeekChar = '\n';

            switch (state) {
                case 1:
                    // at start of next metadata item (or start of all matadata)
                    skipMarker();
                    if (!MarkdownUtilities.isKeyCharacter(mSeekChar)) {
                        // if it's not a potential key, it isn't metadata for sure
                        mSeek = mLength;
                    } else {
                        mKeyStart = mSeek;
                        state = KEY;
                    }
                    break;

                case 2:
                    // Looking for ':' before anything else
                    if (mSeekChar == ':') {
                        mKeyEnd = mSeek;
                        state = KEYEND;
                    } else if (mSeekChar == '\n'
                            || !MarkdownUtilities.isKeyCharacter(mSeekChar) && !Character.isWhitespace(mSeekChar))
                        // end of line without ':', or a character that can't be part of a key,
                        // means we aren't in metadata
                        mSeek = mLength;
                    // else wait until we have a colon
                    break;

                case 3:
                    // right after ':' there must be whitespace
                    if (!Character.isWhitespace(mSeekChar)) {
                        mSeek = mLength;
                    } else {
                        // look at this character again while waiting for the value
                        mSeek--;
                        state = VALUE;
                    }
                    break;

                case 4:
                    // Skipping whitespace before the value
                    if (!Character.isWhitespace(mSeekChar)) {
                        // non white space - that's now the value of the Metadata
                        mValueStart = mSeek;
                        state = VALUEEND;
                    } else if (mSeekChar == '\n') {
                        if (lineHasColon(mSeek + 1) || lineIsEmptyMetadata(mSeek + 1)) {
                            mValueStart = mSeek;
                            mValueEnd = mSeek;
                            emitMetadata();

                            if (lineIsEmptyMetadata(mSeek + 1)) {
                                skipMarker();
                                mMetadataEnd = mSeek;
                                mSeek = mLength;
                            } else {
                                mMetadataEnd = mSeek + 1;
                                state = SPACE;
                            }
                        }
                    }
                    break;

                case 5:
                    // Within value, waiting for the end of the line
                    if (mSeekChar == '\n') {
                        if (lineHasColon(mSeek + 1) || lineIsEmptyMetadata(mSeek + 1)) {
                            if (!(lineHasColon(mSeek + 1) && lineIsIndented(mSeek + 1))) {
                                // the next line is either empty or has metadata, and isn't indented
                                mValueEnd = mSeek;

                                // this line has another metadata value - emit now
                                emitMetadata();

                                // record that we need to output this range as metadata
                                mMetadataEnd = mSeek + 1;

                                if (lineHasColon(mSeek + 1) && !lineIsEmptyMetadata(mSeek + 1)) {
                                    // has next line of metadata
                                    state = SPACE;
                                } else {
                                    // no more metadata
                                    skipMarker();
                                    mMetadataEnd = mSeek;
                                    mSeek = mLength;
                                }
                            }
                        }
                    }
                    break;
            }
        }
        outputMetadata();
    }

    ArrayList<Metadata> getAllMetadata() {
        return mMetadata;
    }

    class Metadata {
        String mKey;
        String mValue;

        Metadata(String k, String v) {
            mKey = k;
            mValue = v;
        }
    }
}
