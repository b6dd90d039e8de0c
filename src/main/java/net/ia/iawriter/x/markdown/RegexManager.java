/*
 * Keeps two ordered lists of pattern handlers, one for block-level markup and one for inline
 * markup, and sends each text operation to them. Callers register handlers first, and each public
 * method then walks the lists in registration order, so that order decides which handler wins.
 * Styling takes the first matching block style and then passes it to every inline handler for the
 * same range. The string operations either chain every handler, stop at the first handler that
 * changes the line, or pick the handler whose id matches.
 */
package net.ia.iawriter.x.markdown;

import android.text.Spannable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RegexManager {
    private List<WriterRegexHandler> mBlockHandlers = new ArrayList<>();
    private List<WriterRegexHandler> mInlineHandlers = new ArrayList<>();

    public RegexManager() {
        super();
    }

    public void registerBlockHandler(WriterRegexHandler blockHandler) {
        mBlockHandlers.add(blockHandler);
    }

    public void registerInlineHandler(WriterRegexHandler inlineHandler) {
        mInlineHandlers.add(inlineHandler);
    }

    /**
     * Returns the style of the first block handler, in registration order, that reports anything
     * other than NO_MATCH. Later handlers are not asked, so a line gets at most one block style.
     * Returns NO_MATCH when nothing matches or no handler is registered.
     */
    public int parseBlock(Spannable spannable, CharSequence currentLine, int currentIndex, int lineEnd) {
        for (WriterRegexHandler writerRegexHandler : mBlockHandlers) {
            int blockStyle = writerRegexHandler.onSpanText(spannable, currentLine, currentIndex, lineEnd);
            if (blockStyle != WriterRegexHandler.NO_MATCH) {
               return blockStyle;
            }
        }
        return WriterRegexHandler.NO_MATCH;
    }

    /**
     * Every inline handler runs on the same range whatever the others did, so inline styles can
     * stack; blockStyle reaches each handler unchanged.
     */
    public void parseInline(Spannable spannable, CharSequence currentLine, int currentIndex, int lineEnd, int blockStyle) {
        for (WriterRegexHandler writerRegexHandler : mInlineHandlers) {
           writerRegexHandler.onSpanText(spannable, currentLine, currentIndex, lineEnd, blockStyle);
        }
    }

    /**
     * Chains all handlers, block handlers first and then inline ones, each receiving the previous
     * output, so inline handlers see the line already stripped of block markup.
     */
    public String removeMarkdown(String currentLine) {
        for (WriterRegexHandler writerRegexHandler : mBlockHandlers) {
            currentLine = writerRegexHandler.onRemoveMarkdown(currentLine);
        }
        for (WriterRegexHandler writerRegexHandler : mInlineHandlers) {
            currentLine = writerRegexHandler.onRemoveMarkdown(currentLine);
        }
        return currentLine;
    }

    /**
     * Applies only the first handler with a matching id, searching inline handlers before block
     * handlers, so with a shared id the earlier one wins. An unknown id returns the line
     * unchanged.
     */
    public String removeMarkdownTag(int id, String currentLine) {
        for (WriterRegexHandler writerRegexHandler : mInlineHandlers) {
            if (writerRegexHandler.mId == id) {
                return writerRegexHandler.onRemoveMarkdown(currentLine);
            }
        }
        for (WriterRegexHandler writerRegexHandler : mBlockHandlers) {
            if (writerRegexHandler.mId == id) {
                return writerRegexHandler.onRemoveMarkdown(currentLine);
            }
        }
        return currentLine;
    }

    /**
     * Unlike removeMarkdown, each block handler gets the original line, and the loop stops at the
     * first result that differs, so at most one block tag is removed. If no handler changes the
     * line, the returned value equals the input.
     */
    public String removeBlockTag(String currentLine) {
        String newLine = currentLine;
        for (WriterRegexHandler writerRegexHandler : mBlockHandlers) {
            newLine = writerRegexHandler.onRemoveMarkdown(currentLine);
            if (!newLine.equals(currentLine)) {
                break;
            }
        }
        return newLine;
    }

    /**
     * Same first-change-wins rule as removeBlockTag, applied to onToggleTask.
     */
    public String toggleTask(String currentLine) {
        String newLine = currentLine;
        for (WriterRegexHandler writerRegexHandler : mBlockHandlers) {
            newLine = writerRegexHandler.onToggleTask(currentLine);
            if (!newLine.equals(currentLine)) {
                break;
            }
        }
        return newLine;
    }

    /**
     * Looks up the handler by id like removeMarkdownTag, but returns null both for an unknown id
     * and for a handler that keeps the default onExtractMarker.
     */
    public String extractMarker(int id, String currentLine) {
        for (WriterRegexHandler writerRegexHandler : mInlineHandlers) {
            if (writerRegexHandler.mId == id) {
                return writerRegexHandler.onExtractMarker(currentLine);
            }
        }
        for (WriterRegexHandler writerRegexHandler : mBlockHandlers) {
            if (writerRegexHandler.mId == id) {
                return writerRegexHandler.onExtractMarker(currentLine);
            }
        }
        return null;
    }

    /**
     * The first block handler whose result differs from the input wins; visitedBlocks, filePath
     * and rootPath go to each handler untouched.
     */
    public String resolveContentBlock(String currentLine, HashSet<String> visitedBlocks,
                                      String filePath, String rootPath) {
        String newLine = currentLine;
        for (WriterRegexHandler writerRegexHandler : mBlockHandlers) {
            newLine = writerRegexHandler.onResolveContentBlock(currentLine, visitedBlocks, filePath, rootPath);
            if (!newLine.equals(currentLine)) {
                break;
            }
        }
        return newLine;
    }

    /**
     * Base handler whose callbacks do nothing: the styling ones report or apply no style, and the
     * string ones return the line as given, or null for marker extraction. Subclasses override
     * only what they support, and the manager's loops detect a non-default result by comparing it
     * with the input.
     */
    public static class WriterRegexHandler {
        /**
         * Zero doubles as the no-style result, which parseBlock uses to move on to the next
         * handler, so real styles start at 1.
         */
        public static final int NO_MATCH = 0;
        public static final int REGULAR = 1;
        public static final int REGULAR_ITALIC = 2;
        public static final int MEDIUM = 3;
        public static final int MEDIUM_ITALIC = 4;
        public static final int BOLD = 5;
        public static final int BOLD_ITALIC = 6;
        public static final int RULE = 7;
        public static final int MARGIN = 8;
        public static final int COLOR = 9;
        public static final int CONTENT_BLOCK = 10;
        
        public final int mId;
        public final Pattern mPattern;
        public Matcher mMatcher;

        /**
         * The pattern is compiled once here; an invalid patternString throws
         * PatternSyntaxException at construction.
         */
        public WriterRegexHandler(int markdownId, String patternString) {
            mId = markdownId;
            mPattern = Pattern.compile(patternString);
        }

        public int onSpanText(Spannable spannable, CharSequence currentLine, int currentIndex, int lineEnd) {
            return NO_MATCH;
        }

        public void onSpanText(Spannable spannable, CharSequence currentLine, int currentIndex, int lineEnd, int blockStyle) {

        }

        public String onRemoveMarkdown(String currentLine) {
            return currentLine;
        }
        public String onToggleTask(String currentLine) {
            return currentLine;
        }

        public String onExtractMarker(String currentLine) {
            return null;
        }
        public String onResolveContentBlock(String currentLine, HashSet<String> visitedBlocks, String filePath, String rootPath) {
            return currentLine;
        }
    }

}
