/*
 * Turns Markdown text into editor styling and into plain strings. A RegexManager holds two kinds
 * of handler: block handlers inspect a whole line and return a style code, and inline handlers
 * colour, restyle or strike parts of that line using the code. parseArea widens a range to whole
 * lines, clears their old MDSpans and sends each non-empty line through parseLine, which runs the
 * block pass and then, unless the line is a content block, the inline pass. The same handlers
 * strip markup for titles and file names, toggle task boxes and extract list markers.
 * resolveContentBlocks expands lines naming local files or remote images into Markdown, recursing
 * into included text files while a set of file ids on the current chain stops cycles.
 */
package net.ia.iawriter.x.markdown;

import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.opencsv.CSVReader;

import java.io.StringReader;
import java.util.HashSet;

import net.ia.iawriter.x.R;
import net.ia.iawriter.x.application.WriterApplication;
import net.ia.iawriter.x.editor.WriterSpannableStringBuilder;
import net.ia.iawriter.x.filesystem.FileInfo;
import net.ia.iawriter.x.filesystem.FileManager;
import net.ia.iawriter.x.filesystem.FileSystem;
import net.ia.iawriter.x.filesystem.FsCacheWrapper;
import net.ia.iawriter.x.utilities.TypographyHelper;
import net.ia.iawriter.x.utilities.TypographyHelper.CustomTypefaceSpan;

public class MarkdownParser {
	/**
	 * Tag values given to each WriterRegexHandler; they are separate from the style codes that
	 * block handlers return. The public ones are visible to callers of removeMarkdownTag and
	 * extractMarker, which take a tag.
	 */
	private static final int HORIZONTAL_RULE = 1 ;
	private static final int BLOCKQUOTE = 2 ;
	private static final int HEADING = 3 ;
	public static final int ORDERED_LIST = 4 ;
	public static final int UNORDERED_LIST = 5 ;
	private static final int LINK_URL = 6 ;
	private static final int LINK_REFERENCE = 7 ;
	private static final int REFERENCE = 8 ;
	private static final int FOOTNOTE_REFERENCE = 9 ;
	private static final int FOOTNOTE = 10 ;
	private static final int CODE = 11 ;
	public static final int EMPHASIS_STARS = 12 ;
	public static final int EMPHASIS_UNDERSCORES = 13 ;
	public static final int STRIKETHROUGH = 14 ;
	private static final int HYPERLINK = 15 ;
	private static final int CONTENT_BLOCK_LOCAL = 16 ;
	private static final int CONTENT_BLOCK_REMOTE = 17 ;
	private static final int HIGHTLIGHT = 18 ;
	private static final int COMMENT = 19 ;

	/**
	 * Character count above which parseArea puts a WriterSpannableStringBuilder into silent mode
	 * for the whole pass. It is compared with end - start of the requested range, not the range
	 * widened to whole lines, so an edit of 5000 characters or fewer never triggers it.
	 */
	private static final int SILENT_SPANNING = 5000;

	// Lookarounds used as word boundaries: the match must not touch a Unicode letter.
	private static final String noLetterBehind = "(?<![\\p{L}])";
	private static final String noLetterAhead = "(?![\\p{L}])";
	
	private final WriterApplication mApplication ;
	private final RegexManager mManager ;
	private final TypographyHelper mTypographyHelper ;
	/**
	 * Theme colour read once at construction; every gray marker span made later uses this value,
	 * so later theme changes are not picked up by this instance.
	 */
	private final int mIconicGray;
	
	/**
	 * mManager must exist before registerPatterns adds handlers to it; the handler bodies read
	 * mTypographyHelper, mIconicGray and mApplication only when they later run.
	 */
	public MarkdownParser(WriterApplication application) {
		mApplication = application ;
		mTypographyHelper = application.mTypographyHelper ;
		mIconicGray = WriterApplication.getThemeColor(R.attr.iconic_gray) ;
		
		mManager = new RegexManager() ;
		registerPatterns();
	}
	
	/**
	 * Restyles every line touching [start, end]: parsing begins at the line containing start and
	 * continues while a line begins at or before end. Spans are first cleared from the start of
	 * start's line to the end of end's line, so each reparsed line begins with no MDSpans.
	 * Example: in "ab\ncd\nef" with start 4 and end 4, lineStart is 3 and lineEnd 5, so only "cd"
	 * is cleared and parsed; the next line starts at 6, past end, and the loop stops.
	 */
	public void parseArea(final Spannable spannable, final int start, final int end) {
		int lineStart = findLineStart(spannable, start) ;
		int lineEnd = findLineEnd(spannable, start) ;
		
		removeSpans(spannable, lineStart, findLineEnd(spannable, end)) ;
		int area = end - start;

		// Silent mode is switched on and off under the same condition, so the two calls stay
		// paired for one pass.
		if(area > SILENT_SPANNING && spannable instanceof WriterSpannableStringBuilder) {
			((WriterSpannableStringBuilder) spannable).startSilentMode();
		}

		int stringLength = spannable.length();
		// The lineStart < stringLength guard stops at the end of the text even when end lies
		// beyond it, because findNextLineStart returns the length once only line breaks remain.
		while (lineStart <= end && lineStart < stringLength) {
			// An empty line can only occur here when start sits on a line break or at the very
			// end, because findNextLineStart skips whole runs of CR and LF; such lines are not
			// parsed.
			if(lineStart != lineEnd)
				parseLine(spannable, lineStart, lineEnd);
			lineStart = findNextLineStart(spannable, lineEnd) ;
			lineEnd = findLineEnd(spannable, lineStart) ;
		}

		if(area > SILENT_SPANNING && spannable instanceof WriterSpannableStringBuilder) {
			((WriterSpannableStringBuilder) spannable).stopSilentMode();
		}
	}
	
	/**
	 * This and the following four methods delegate straight to mManager, which holds the handlers
	 * registered in registerPatterns.
	 */
	public String removeMarkdown(String in) {
		return mManager.removeMarkdown(in) ;
	}
	
	public String removeMarkdownTag(int tag, String in) {
		return mManager.removeMarkdownTag(tag, in) ;
	}

	public String removeBlockTag(String in) {
		return mManager.removeBlockTag(in);
	}

	public String toggleTask(String in) {
		return mManager.toggleTask(in);
	}

	public String extractMarker(int tag, String in) {
		return mManager.extractMarker(tag, in);
	}

	/**
	 * Takes the first line whose stripped and sanitized text is non-empty. lineEnd starts at 0, so
	 * the first findNextLineStart skips leading line breaks, and each later round starts after the
	 * previous line's run of breaks. For "\n\nIdeas\nMore" the two breaks are skipped and "Ideas"
	 * is the first line tried. The loop also ends when the end of the text yields an empty line,
	 * and then the last, empty result is returned.
	 */
	public String generateFileName(String in) {
		String line, fileName ;
		int lineStart = 0, lineEnd = 0 ;
		do {
			lineStart = findNextLineStart(in, lineEnd) ;
			lineEnd = findLineEnd(in, lineStart) ;
			line = in.subSequence(lineStart, lineEnd).toString();
			fileName = FileManager.sanitizeName(removeMarkdown(line)) ;
		} while(lineStart != lineEnd && lineStart < in.length() && fileName.length() == 0) ;
		
		return fileName ; 
	}
	
	/**
	 * Same line scan as generateFileName, but the stop test and the result use the stripped text
	 * without sanitizing, so a title may keep characters a file name cannot.
	 */
	public String generateTitle(String in) {
		String line, title ;
		int lineStart = 0, lineEnd = 0 ;
		do {
			lineStart = findNextLineStart(in, lineEnd) ;
			lineEnd = findLineEnd(in, lineStart) ;
			line = in.subSequence(lineStart, lineEnd).toString();
			title = removeMarkdown(line) ;
		} while(lineStart != lineEnd && lineStart < in.length() && title.length() == 0) ;
		
		return title ; 
	}

	/**
	 * Seeds the chain set with the document's own id, so a line that includes the document itself,
	 * directly or through other files, is replaced by a lone line break instead of being expanded.
	 * Included paths resolve against the document's directory on its own file system.
	 */
	public String resolveContentBlocks(final String in, FileInfo documentInfo) {
		HashSet<String> resolvedTextBlocks = new HashSet<>();
		resolvedTextBlocks.add(documentInfo.getId());
		return resolveContentBlocks(in, resolvedTextBlocks, documentInfo.getFileSystem(), documentInfo.getDirectory());
	}
	
	/**
	 * Rebuilds the text line by line: each line goes through resolveContentBlock, while the runs
	 * of line breaks between lines (from originStart, the end of the previous line, to start) are
	 * copied unchanged. Anything after the last line, such as trailing breaks, is appended after
	 * the loop. Example: "a\n\nb" yields lines "a" (0..1) and "b" (3..4), with "\n\n" copied
	 * between them. The first line is always processed, even when it is empty.
	 */
	private String resolveContentBlocks(final String in, HashSet<String> resolvedTextBlocks, String fileSystem, String basePath) {
		StringBuilder currentString = new StringBuilder();
		int originStart = 0;
		int start = findLineStart(in, 0);
		int end = findLineEnd(in, 0);
	
		String resolvedLine;
		do {
			CharSequence line = in.subSequence(start, end);      
			// A line that includes a text file calls back into this method through the handler, so
			// the recursion depth follows the inclusion chain.
			resolvedLine = resolveContentBlock(line.toString(), resolvedTextBlocks, fileSystem, basePath); // BEWARE: Recursion call
			// On the first round start and originStart are both 0, so nothing is copied before the
			// first line.
			if(start > originStart) {
				currentString.append(in.subSequence(originStart, start).toString());
			}
			currentString = currentString.append(resolvedLine);
			originStart = end;
			
			start = findNextLineStart(in, end);
			end = findLineEnd(in, start);
		} while(start != end && start <= in.length()) ;

		return currentString.append(in.substring(originStart)).toString();
	}

	private String resolveContentBlock(final String in, HashSet<String> resolvedTextBlocks, String fileSystem, String basePath) {
		return mManager.resolveContentBlock(in, resolvedTextBlocks, fileSystem, basePath);
	}
	
	/**
	 * Walks backward until the character before pos is CR or LF, so the result is the first index
	 * of the line that contains pos. A pos that sits on a break belongs to the line that break
	 * ends: in "ab\ncd", pos 2 gives 0. A pos right after a break is returned unchanged.
	 */
	public static int findLineStart(Spannable spannable, int pos) {
		char c ;
		for (; pos > 0 ; pos--) {
			c = spannable.charAt(pos - 1) ;
			if(c == '\r' || c == '\n')
				break ;
		}
		
		return pos ;
	}
	
	/**
	 * String twin of the Spannable version, used when resolving content blocks.
	 */
	private static int findLineStart(String in, int pos) {
		char c ;
		for (; pos > 0 ; pos--) {
			c = in.charAt(pos - 1) ;
			if(c == '\r' || c == '\n')
				break ;
		}
		
		return pos ;
	}

	/**
	 * Skips forward over every CR and LF, so a "\r\n" pair and any run of blank lines are passed
	 * in one call. Given a line end, it returns the start of the next non-empty line, or the
	 * length when only breaks remain; a pos that is not on a break is returned unchanged.
	 */
	public static int findNextLineStart(Spannable spannable, int pos) {
		char c ;
		for (; pos < spannable.length() ; pos++) {
			c = spannable.charAt(pos) ;
			if(!(c == '\r' || c == '\n'))
				break ;
		}
		
		return pos ;
	}
	
	/**
	 * Returns the index of the first CR or LF at or after pos, or the length, so a line is
	 * [lineStart, result) without its break.
	 */
	public static int findLineEnd(Spannable spannable, int pos) {
		int length = spannable.length() ;
		char c ;
		while (pos < length) {
			c = spannable.charAt(pos) ;
			if(c == '\r' || c == '\n')
				break ;
			pos++ ;
		}
		
		return pos ;
	}
	
	/**
	 * String twin of the Spannable version, used by the title, file name and content block scans.
	 */
	private int findNextLineStart(String in, int pos) {
		char c ;
		for (; pos < in.length() ; pos++) {
			c = in.charAt(pos) ;
			if(!(c == '\r' || c == '\n'))
				break ;
		}
		
		return pos ;
	}
	
	/**
	 * String twin of the Spannable version.
	 */
	private int findLineEnd(String in, int pos) {
		int length = in.length() ;
		char c ;
		while (pos < length) {
			c = in.charAt(pos) ;
			if(c == '\r' || c == '\n')
				break ;
			pos++ ;
		}
		
		return pos ;
	}
	
	/**
	 * Handlers receive the line as a separate sequence together with lineStart, and add lineStart
	 * to their match offsets to place spans in the full spannable. The block style code is passed
	 * on so inline emphasis can combine with, for example, a heading's bold.
	 */
	private void parseLine(Spannable spannable, int lineStart, int lineEnd) {
		CharSequence sequence = spannable.subSequence(lineStart, lineEnd);
		int blockStyle = mManager.parseBlock(spannable, sequence, lineStart, lineEnd);
		// Block handlers return style codes, not their tag constants: 5 for headings, 7 for rules,
		// 8 for quotes and lists, 9 for references and footnotes, and 10 for content blocks.
		switch(blockStyle) {
		case RegexManager.WriterRegexHandler.CONTENT_BLOCK:
			// Content block lines get no inline parsing, therefore return early.
			return ;
		default:
			// Everything else follows...
		}
		mManager.parseInline(spannable, sequence, lineStart, lineEnd, blockStyle) ;
	}
	
	/**
	 * Only MDSpan instances are taken; getSpans returns those overlapping the range, so a span
	 * reaching beyond it is removed whole.
	 */
	private void removeSpans(Spannable spannable, int lineStart, int lineEnd) {
		MDSpan[] spans = spannable.getSpans(lineStart, lineEnd, MDSpan.class) ;
		for (MDSpan span : spans) {
			spannable.removeSpan(span) ;
		}
	}
	
	/**
	 * Each handler is created once here. Inside every handler, mMatcher is reassigned at the start
	 * of each method, so a method only uses the matcher it has just created. Span offsets from
	 * mMatcher are relative to the line, which is why they are added to start.
	 */
	private void registerPatterns() {
		// A rule line is up to two leading whitespace characters, then three or more '*' or '_'
		// each with at most one whitespace on either side, and nothing else: "* * *" and "___"
		// match, "**" does not. It sets no span and only returns RULE.
		mManager.registerBlockHandler(new RegexManager.WriterRegexHandler(HORIZONTAL_RULE, "^([\\s]{0,2}([\\s]?[*_][\\s]?){3,}[\\s]*)$") {
			@Override
			public int onSpanText(Spannable spannable, CharSequence text, int start, int end) {
				mMatcher = mPattern.matcher(text);
				if(mMatcher.find()) {
					return RegexManager.WriterRegexHandler.RULE;
				}
				return 0 ;
			}
			@Override
			public String onRemoveMarkdown(String in) {
				// Group 1 covers the whole line, so stripping it leaves an empty string, on which
				// the pattern cannot match again and the loop ends.
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					in = in.substring(mMatcher.group(1).length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
		}) ;
		// One or more '>' markers, each followed by optional whitespace, with at least one
		// whitespace after the last, so ">quote" does not match. The margin is the character width
		// times the marker length: "> > hi" has group 1 "> > " of 4 characters.
		mManager.registerBlockHandler(new RegexManager.WriterRegexHandler(BLOCKQUOTE, "^((>[\\s]*)+[\\s]+)") {
			@Override
			public int onSpanText(Spannable spannable, CharSequence text, int start, int end) {
				mMatcher = mPattern.matcher(text);
				if(mMatcher.find()) {
					spannable.setSpan(new MDLeadingMarginSpanStandard(0, mTypographyHelper.mCharacterWidth * mMatcher.group(1).length()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					return RegexManager.WriterRegexHandler.MARGIN;
				}
				return 0 ;
			}
			@Override
			public String onRemoveMarkdown(String in) {
				// The matcher is re-created on the shortened text after each strip, because a
				// Matcher stays bound to the string it was made from; the loop ends once the
				// remainder no longer starts with a marker.
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					in = in.substring(mMatcher.group(1).length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
		}) ;
		// One to six '#' followed by whitespace; "####### x" fails because the seventh character
		// must be whitespace, and "#tag" fails for want of a space. The whole line gets the bold
		// typeface and BOLD is returned, which the emphasis handlers read as blockStyle.
		mManager.registerBlockHandler(new RegexManager.WriterRegexHandler(HEADING, "^((#{1,6})[\\s]+)") {
			@Override
			public int onSpanText(Spannable spannable, CharSequence text, int start, int end) {
				mMatcher = mPattern.matcher(text);
				if(mMatcher.find() && mMatcher.group(2).length() >= 1 && mMatcher.group(2).length() <= 6) {
					spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceBold), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					return RegexManager.WriterRegexHandler.BOLD;
				}
				return 0 ;
			}
			@Override
			public String onRemoveMarkdown(String in) {
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					in = in.substring(mMatcher.group(1).length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
		}) ;
		// Group 1 is the full marker: indentation, one or more number-dot runs such as "1." or
		// "1.2.", an optional task box with its leading whitespace (group 3, box character in
		// group 4) and trailing whitespace. For "1. [ ] Buy" group 1 is "1. [ ] " of 7 characters,
		// giving a margin of seven character widths.
		mManager.registerBlockHandler(new RegexManager.WriterRegexHandler(ORDERED_LIST, "^([\\s]*(\\d+\\.+)+([\\s]+\\[([\\ xX])\\])?[\\s]+)") {
			@Override
			public int onSpanText(Spannable spannable, CharSequence text, int start, int end) {
				mMatcher = mPattern.matcher(text);
				if(mMatcher.find()) {
					spannable.setSpan(new MDLeadingMarginSpanStandard(0, mTypographyHelper.mCharacterWidth * mMatcher.group(1).length()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					return RegexManager.WriterRegexHandler.MARGIN;
				}
				return 0 ;
			}
			@Override
			public String onRemoveMarkdown(String in) {
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					in = in.substring(mMatcher.group(1).length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
			@Override
			public String onExtractMarker(String in) {
				// Returns the marker prefix, task box included, or null when the line is not an
				// ordered list item: "2. Next" gives "2. ".
				mMatcher = mPattern.matcher(in) ;
				if(mMatcher.find()) {
					in = in.substring(0, mMatcher.group(1).length());
				} else {
					in = null;
				}
				return in;
			}
			@Override
			public String onToggleTask(String in) {
				// Only lines with a task box change. Group 3 holds the whitespace before the box,
				// which is kept while its last three characters are replaced: " [ ]" becomes "
				// [x]", and a checked box, "[x]" or "[X]", becomes "[ ]", so "1. [X] Done" turns
				// into "1. [ ] Done". The line is rebuilt around group 3's offsets, leaving the
				// rest untouched.
				mMatcher = mPattern.matcher(in) ;
				if(mMatcher.find() && mMatcher.group(3) != null) {
					String glyph = mMatcher.group(3);

					if(glyph.endsWith("[ ]")) {
						glyph = glyph.substring(0, glyph.length() - 3) + "[x]";
					} else {
						glyph = glyph.substring(0, glyph.length() - 3) + "[ ]";
					}

					in = in.substring(0, mMatcher.start(3)) + glyph + in.substring(mMatcher.end(3));
				}
				return in;
			}
		}) ;
		// The outer group repeats, so stacked markers such as "- - item" or "* + item" form one
		// prefix. Each marker is one or more of '-', '*' or '+' and must be followed by
		// whitespace, which keeps "*word*" from counting as a list item. Group 1 is the whole
		// prefix and sets the margin width.
		mManager.registerBlockHandler(new RegexManager.WriterRegexHandler(UNORDERED_LIST, "^(([\\s]*[\\-\\*\\+]+([\\s]+\\[([\\ xX])\\])?[\\s]+)+)") {
			@Override
			public int onSpanText(Spannable spannable, CharSequence text, int start, int end) {
				mMatcher = mPattern.matcher(text);
				if(mMatcher.find()) {
					spannable.setSpan(new MDLeadingMarginSpanStandard(0, mTypographyHelper.mCharacterWidth * mMatcher.group(1).length()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					return RegexManager.WriterRegexHandler.MARGIN;
				}
				return 0 ;
			}
			@Override
			public String onRemoveMarkdown(String in) {
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					in = in.substring(mMatcher.group(1).length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
			@Override
			public String onExtractMarker(String in) {
				// Same marker extraction as the ordered list handler: the prefix, or null when the
				// line does not match.
				mMatcher = mPattern.matcher(in) ;
				if(mMatcher.find()) {
					in = in.substring(0, mMatcher.group(1).length());
				} else {
					in = null;
				}
				return in;
			}
			@Override
			public String onToggleTask(String in) {
				// Same toggling as the ordered list handler, flipping the box captured in group 3.
				mMatcher = mPattern.matcher(in) ;
				if(mMatcher.find() && mMatcher.group(3) != null) {
					String glyph = mMatcher.group(3);

					if(glyph.endsWith("[ ]")) {
						glyph = glyph.substring(0, glyph.length() - 3) + "[x]";
					} else {
						glyph = glyph.substring(0, glyph.length() - 3) + "[ ]";
					}

					in = in.substring(0, mMatcher.start(3)) + glyph + in.substring(mMatcher.end(3));
				}
				return in;
			}
		}) ;

		// Inline Link: {[text](url "title")} {!(image)[text](url "title")}
		/*
		 * [group 1] ![ or [
		 * [group 2] Text inside the [ ]
		 * [group 3] You don't need to know
		 * [group 4] ](<the-URI  > 'title')
		 * [group 5] URI only
		 */
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(LINK_URL, "(\\!?\\[)((?>[^\\[\\]]*|\\[(.*?)\\]))(\\]\\(\\<?(\\S+?[\\)]?)\\>?(?:[\\s]+[\\'\\\"\\‘\\“\\«\\‟\\‛\\‹\\「\\『\\〝\\〟\\＂].*?[\\'\\\"\\’\\”\\»\\„\\‚\\›\\」\\』\\〞\\＂][\\s]*)?\\))") {
			@Override
			public void onSpanText(Spannable spannable, CharSequence text, int start, int end, int blockStyle) {
				mMatcher = mPattern.matcher(text);
				while (mMatcher.find()) {
					// The opening "[" or "![" and everything from the closing "]" to the final ")"
					// are coloured gray, leaving the link text in the default colour; every link
					// in the line is handled.
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start(), start + mMatcher.start() + mMatcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start() + mMatcher.group(1).length() + mMatcher.group(2).length(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
			@Override
			public String onRemoveMarkdown(String in) {
				// Replaces the whole link with its text padded by one space on each side, dropping
				// the URL and title: "see [site](u) now" becomes "see  site  now". The matcher is
				// rebuilt after each replacement because the string has changed.
				int offset1, offset2, length1, length2 ;
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					offset1 = mMatcher.start();
					length1 = mMatcher.group(1).length() ;
					length2 = mMatcher.group(2).length() ;
					offset2 = mMatcher.end() ;
					in = in.substring(0, offset1) + " " + in.substring(offset1 + length1, offset1 + length1 + length2) + " " + in.substring(offset2, in.length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
		}) ;
		
		// Reference Link: ![text][url] [text][url]
		/*
		 * [group 1] ![ or [
		 * [group 2] Text inside the [ ]
		 * [group 3] You don't need to know
		 * [group 4] ][reference]
		 */
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(LINK_REFERENCE, "(\\!?\\[)((?>[^\\[\\]]+|\\[(.+?)\\]))(\\][\\s]*\\[(.*?)\\])") {
			@Override
			public void onSpanText(Spannable spannable, CharSequence text, int start, int end, int blockStyle) {
				mMatcher = mPattern.matcher(text);
				while (mMatcher.find()) {
					// Same gray marker colouring as inline links: the opening bracket and the
					// "][reference]" part.
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start(), start + mMatcher.start() + mMatcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start() + mMatcher.group(1).length() + mMatcher.group(2).length(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
			@Override
			public String onRemoveMarkdown(String in) {
				// Reference links are returned unchanged, so their brackets and reference stay in
				// stripped text.
				return in ;
			}
		}) ;

		// Link Reference Definition: [ref]: <url> 'title'
		/*
		 * [group 1] [
		 * [group 2] Text inside [ ]
		 * [group 3] You don't need to know
		 * [group 4] url
		 */
		mManager.registerBlockHandler(new RegexManager.WriterRegexHandler(REFERENCE, "^([\\s]{0,3}\\[)(?!\\^)(?=\\S)(.+?)(?=\\S)(\\]:[\\s]+\\<?([^\\s]*)\\>?.*?$)") {
			@Override
			public int onSpanText(Spannable spannable, CharSequence text, int start, int end) {
				mMatcher = mPattern.matcher(text);
				if(mMatcher.find()) {
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start, start + mMatcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.group(1).length() + mMatcher.group(2).length(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					return RegexManager.WriterRegexHandler.COLOR;
				}
				return 0 ;
			}
		}) ;
		
		// Footnotes Reference [^1]
		/*
		 * [group 1] [^
		 * [group 2] Text inside the [ ]
		 * [group 3] ]
		 */
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(FOOTNOTE_REFERENCE, "(?<!\\!)(\\[\\^)(?=\\S)([^\\[\\]]+?)(?<=\\S)(\\])(?![:\\(])") {
			@Override
			public void onSpanText(Spannable spannable, CharSequence text, int start, int end, int blockStyle) {
				mMatcher = mPattern.matcher(text);
				while (mMatcher.find()) {
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start(), start + mMatcher.start() + mMatcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start() + mMatcher.group(1).length() + mMatcher.group(2).length(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
		}) ;

		// Reference Footnotes [^id]: Foot note text
		/*
		 * [group 1] [^
		 * [group 2] Text inside the [ ]
		 * [group 3] ]:
		 * [group 4] Rest of the line
		 */
		mManager.registerBlockHandler(new RegexManager.WriterRegexHandler(FOOTNOTE, "(\\[\\^)(?=\\S)(\\S+?)(?=\\S)(\\]:)[s]?(.+?)$") {
			@Override
			public int onSpanText(Spannable spannable, CharSequence text, int start, int end) {
				mMatcher = mPattern.matcher(text);
				if(mMatcher.find()) {
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start(), start + mMatcher.start() + mMatcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start() + mMatcher.group(1).length() + mMatcher.group(2).length(), start + mMatcher.start() + mMatcher.group(1).length() + mMatcher.group(2).length() + mMatcher.group(3).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					return RegexManager.WriterRegexHandler.COLOR;
				}
				return 0 ;
			}
		}) ;

		// Block Level Content Blocks (file inclusions)
		mManager.registerBlockHandler(new RegexManager.WriterRegexHandler(CONTENT_BLOCK_LOCAL, "^[\\s]{0,3}(\\/((?!https?:).+\\.[a-zA-Z0-9]+))(?:[\\s]+\\((.*)\\)|[\\s]+\"(.*)\"|[\\s]+'(.*)')?[\\s]*$") {
			@Override
			public int onSpanText(Spannable spannable, CharSequence text, int start, int end) {
				mMatcher = mPattern.matcher(text);
				if(mMatcher.find()) {
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start(1), start + mMatcher.start(1) + mMatcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					return RegexManager.WriterRegexHandler.CONTENT_BLOCK;
				}
				return 0 ;
			}

			// True when the cells joined together contain any non-whitespace, so a row of empty or
			// blank cells counts as empty.
			private boolean lineHasData(String[] line) {
				String linestr = "";
				for(String segment : line) {
					linestr += segment;
				}
				return linestr.trim().length() > 0;
			}

			// Linear search returning the first index of val, or -1 when it is absent.
			private int findIndex(char[] arr, char val) {
				for(int i = 0; i < arr.length; i++) {
					if(arr[i] == val) {
						return i;
					}
				}
				return -1;
			}

			// Counts ',', ';' and tab outside quoted fields until ten unquoted line breaks have
			// been seen, then returns the most frequent. Example: "a;b;c\n1,5;2;3" has four
			// semicolons and one comma, so ';' is returned.
			private char guessCSVSeparator(CharSequence csv) {
				final char[] SEPARATORS = { ',', ';', '\t' };
				final int[] SEPARATOR_COUNTS = new int[] { 0, 0, 0 };
				boolean inQuotes = false;
				boolean atStartOfField = true;
				int numberOfLinesToCheck = 10;
				int numberOfLinesChecked = 0;

				for(int i = 0; i < csv.length() && numberOfLinesChecked < numberOfLinesToCheck; i++) {
					char c = csv.charAt(i);

					switch(c) {
						case ',':
						case ';':
						case '\t':
							// A separator inside quotes breaks out of the switch and clears
							// atStartOfField like ordinary text; outside quotes it is counted and
							// the next character starts a new field.
							if(inQuotes) {
								break;
							}

							int separatorIndex = findIndex(SEPARATORS, c);

							if(separatorIndex != -1) {
								SEPARATOR_COUNTS[separatorIndex]++;
								// If we get a separator, we're at the beginning of the next field.
								atStartOfField = true;
								continue;
							}

							break;
						case '"':
							// A quote only opens a quoted field at the start of a field, so in
							// abc"d the quote is plain text; inside quotes, a doubled quote is
							// skipped as an escape.
							if(inQuotes) {
								if((i + 1) < csv.length() && csv.charAt(i + 1) == '"') {
									// Escaped quote inside a quoted section
									i++;
								} else {
									// We found the end of quoted section.
									inQuotes = false;
								}
							} else {
								// If we aren't at the start of a field, this is not a valid quote. Ignore it.
								if(!atStartOfField) {
									break;
								}

								// We entered a quoted string.
								inQuotes = true;
							}
							break;
						// A break inside quotes belongs to the field and does not count toward the
						// ten lines; it falls out of the switch like any other character.
						case '\n':
							if(!inQuotes) {
								numberOfLinesChecked++;
								atStartOfField = true;
								continue;
							}
					}

					// Reached by every character not ending in continue, including a quote that
					// opened a field, so only the character right after a separator or unquoted
					// line break counts as a field start.
					atStartOfField = false;
				}

				int indexOfHighestCount = 0;
				int highestCount = 0;

				// The strict comparison keeps the earliest separator on a tie, and comma is
				// returned when no separator was counted.
				for(int i = 0; i < 3; i++) {
					if(SEPARATOR_COUNTS[i] > highestCount) {
						indexOfHighestCount = i;
						highestCount = SEPARATOR_COUNTS[i];
					}
				}

				return SEPARATORS[indexOfHighestCount];
			}

			@Override
			public String onResolveContentBlock(String in, HashSet<String> resolvedTextBlocks, String fs, String basePath) {
				mMatcher = mPattern.matcher(in) ;

				// A line that does not match is returned unchanged. A matching line is always
				// replaced: by the expanded content when loading and conversion succeed, otherwise
				// by a lone "\n".
				if(mMatcher.find()) {
						// Group 2 is the path without its leading slash. The caption comes only
						// from the double-quoted form (group 4), so parenthesised or single-quoted
						// captions are not used here.
						String filepath = in.substring(mMatcher.start(2), mMatcher.start(2) + mMatcher.group(2).length());

						String caption = "";
						if(mMatcher.group(4) != null) {
							caption = in.substring(mMatcher.start(4), mMatcher.start(4) + mMatcher.group(4).length());
						}

						String filename = filepath;
						// A path with directories is split: its directory part is appended to
						// basePath and the last segment becomes the file name. With basePath
						// "/notes" and the line "/img/a/table.csv", filename is "table.csv" and
						// basePath becomes "/notes/img/a". basePath is a parameter, so the
						// caller's value is unchanged.
						if(filepath.contains("/")) {
							filename = filepath.substring(filepath.lastIndexOf("/") + 1, filepath.length());
							basePath += '/' + filepath.substring(0, filepath.lastIndexOf("/"));
						}

						// FsCacheWrapper file systems are read through loadNoCloudCheck and others
						// through load; in every branch a null result counts as a failed read.
						FileSystem fileSystem = mApplication.mFileManager.getFs(fs);
						FileInfo fileInfo = new FileInfo(fs, basePath, filename);
						if(FileInfo.hasTextExtension(filename)) {
							// Avoid loops and duplication of text blocks.
							if(!resolvedTextBlocks.contains(fileInfo.getId())) {
								String content;
								if(fileSystem instanceof FsCacheWrapper) {
									content = ((FsCacheWrapper)fileSystem).loadNoCloudCheck(fileInfo);
								} else {
									content = fileSystem.load(fileInfo);
								}

								// We load the file now for inclusion.
								if(content != null) {
									// The id stays in the set only while this file's content is
									// resolved and is removed afterwards, so the set holds just
									// the chain of files above this line: a cycle such as A
									// including B including A stops with "\n", while the same file
									// included twice side by side is expanded both times. Nested
									// lines resolve against the included file's directory, since
									// basePath already points there.
									resolvedTextBlocks.add(fileInfo.getId());
									in = mApplication.mMarkdownParser.resolveContentBlocks(content, resolvedTextBlocks, fs, basePath); // Recursion here!
									resolvedTextBlocks.remove(fileInfo.getId());

									return in;
								}
							}
						} else if(FileInfo.hasCSVExtension(filename)) {
							// For CSV or TSV Files, we attempt to render them as Markdown tables.
							String content;
							if(fileSystem instanceof FsCacheWrapper) {
								content = ((FsCacheWrapper)fileSystem).loadNoCloudCheck(fileInfo);
							} else {
								content = fileSystem.load(fileInfo);
							}

							if(content != null) {
								StringBuilder md = new StringBuilder("");

								try {
									// CSVReader is given the guessed separator. Every kept row
									// becomes its cells, each followed by " | ", and a line break;
									// rows after the first are kept only when lineHasData.
									// Whatever the reader throws, the catch leaves the line to be
									// replaced by "\n".
									CSVReader csvReader = new CSVReader(new StringReader(content), guessCSVSeparator(content));
									String[] row;
									boolean firstRow = true;
									while((row = csvReader.readNext()) != null) {
										if(firstRow || lineHasData(row)) {
											for(String value : row) {
												// Whitespace-only cells are written as &nbsp;.
												if(value.trim().length() == 0) {
													value = "&nbsp;";
												}
												md.append(value).append(" | ");
											}
											md.append('\n');
										}

										// Should we output a Markdown header?
										if(firstRow) {
											// After the first row the builder is rebuilt as a
											// header: a leading break, the trimmed first row, then
											// one "---- | " per column. Example: "Name,Age" gives
											// "\nName | Age |\n---- | ---- | \n", and a later row
											// "Bob,30" adds "Bob | 30 | \n".
											String header = "\n" + md.toString().trim() + "\n";
											for(String ignore: row) {
												header += "---- | ";
											}
											md = new StringBuilder(header + '\n');
											firstRow = false;
										}
									}

									// A caption becomes a bracketed line after the table, and a
									// final blank line closes the table.
									if(caption.length() > 0) {
										md.append('[').append(caption).append(']').append('\n');
									}

									md.append('\n');

									in = md.toString();
									return in;
								} catch (Exception ignore) {}
							}
						} else if(FileInfo.hasSourceCodeExtension(filename)) {
							// For source code files, we attempt to render them as fenced code blocks.
							String sourceCodeExtension = FileInfo.guessSourceCodeTypeFromName(filename);

							// The fence language comes from the file name; when no type is known,
							// the line falls through to "\n".
							if(sourceCodeExtension != null) {
								String content;
								if(fileSystem instanceof FsCacheWrapper) {
									content = ((FsCacheWrapper)fileSystem).loadNoCloudCheck(fileInfo);
								} else {
									content = fileSystem.load(fileInfo);
								}

								// The content is wrapped in a fenced block tagged with that
								// language, with the closing fence on its own line.
								if(content != null) {
									in = "```" + sourceCodeExtension + "\n" + content + "\n" + "```" + '\n';
									return in;
								}
							}
						}

						// Return nothing if we were unable to read a content block
						in = "\n";
				}
				return in ;
			}
		}) ;

		// Image block referencing a remote resource
		mManager.registerBlockHandler(new RegexManager.WriterRegexHandler(CONTENT_BLOCK_REMOTE, "^[\\s]{0,3}(\\/?\\<?(https?:\\/\\/[^\\s]+\\.(?:jpe?g|gif|a?png|tiff?|svg)(?:\\?(?:[\\w-]+(?:=[\\w-]*)?)?(?:&[\\w-]+(?:=[\\w-]*)?)*)?)\\>?)(?:[\\s]+\\((.*)\\)|[\\s]+\"(.*)\"|[\\s]+'(.*)')?[\\s]*$") {
			@Override
			public int onSpanText(Spannable spannable, CharSequence text, int start, int end) {
				mMatcher = mPattern.matcher(text);
				if(mMatcher.find()) {
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start(1), start + mMatcher.start(1) + mMatcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					return RegexManager.WriterRegexHandler.CONTENT_BLOCK;
				}
				return 0 ;
			}

			@Override
			public String onResolveContentBlock(String in, HashSet<String> resolvedTextBlocks, String fs, String basePath) {
				mMatcher = mPattern.matcher(in) ;
				if(mMatcher.find()) {
					// Resolution only rewrites the line as Markdown image syntax,
					// "![caption](address)" plus a break, with the caption from the double-quoted
					// form; nothing is fetched here.
					String resourcepath = in.substring(mMatcher.start(2), mMatcher.start(2) + mMatcher.group(2).length());

					String caption = "";
					if(mMatcher.group(4) != null) {
						caption = in.substring(mMatcher.start(4), mMatcher.start(4) + mMatcher.group(4).length());
					}

					in = "![" + caption + "](" + resourcepath + ")\n";
				}
				return in ;
			}
		}) ;

		// Inline Code: `<code-section>` or ``<code-section-with-backtick>``
		// (`+)(.+?)(\1)
		/*
		 * [group 1]  ` or ``
		 * [group 2]  Text in code section
		 * [group 3]  ` or ``
		 */
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(CODE, "(`+)(.+?)(\\1)") {
			@Override
			public String onRemoveMarkdown(String in) {
				int offset1, offset2, length ;
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					// Group 1's length is cut from both ends of the match, keeping the code text:
					// "``a`b``" becomes "a`b".
					length = mMatcher.group(1).length() ;
					offset1 = mMatcher.start();
					offset2 = mMatcher.end() ;
					in = in.substring(0, offset1) + in.substring(offset1 + length, offset2 - length) + in.substring(offset2, in.length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
		}) ;

		// HTML Comment tag: <!-- -->
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(COMMENT, "<!--(.*?)-->") {
			@Override
			public void onSpanText(Spannable spannable, CharSequence text, int start, int end, int blockStyle) {
				mMatcher = mPattern.matcher(text);
				while (mMatcher.find()) {
					spannable.setSpan(new MDForegroundColorSpan(mIconicGray), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}) ;
		
		// Emphasis with stars: *italic*, **bold**, ***bold italic***
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(EMPHASIS_STARS, noLetterBehind + "((?<!\\*_)(\\*{1,3})(?![_\\*])(?![\\s]).+?(?<![\\s])(?:[\\s]{0,2})(?<![\r\n\\*_])(\\2))" + noLetterAhead) {
			@Override
			public void onSpanText(Spannable spannable, CharSequence text, int start, int end, int blockStyle) {
				mMatcher = mPattern.matcher(text);
				while (mMatcher.find()) {
					// The typeface depends on marker count and on blockStyle: one star gives
					// italic, bold italic on a heading (BOLD), and nothing in an italic block; two
					// give bold, bold italic in an italic block, and nothing on a heading; three
					// give bold italic unless the block is BOLD_ITALIC.
					if(mMatcher.group(2).length() == 1) {
						switch (blockStyle) {
							case RegexManager.WriterRegexHandler.REGULAR_ITALIC:
							case RegexManager.WriterRegexHandler.MEDIUM_ITALIC:
							case RegexManager.WriterRegexHandler.BOLD_ITALIC:
								break;
							case RegexManager.WriterRegexHandler.BOLD:
								// Headings are bold already, so italic becomes bold italic
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceBoldItalic), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
								break;
							default:
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceItalic), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
					} else if(mMatcher.group(2).length() == 2){
						switch (blockStyle) {
							case RegexManager.WriterRegexHandler.REGULAR_ITALIC:
							case RegexManager.WriterRegexHandler.MEDIUM_ITALIC:
							case RegexManager.WriterRegexHandler.BOLD_ITALIC:
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceBoldItalic), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
								break;
							case RegexManager.WriterRegexHandler.BOLD:
								// Headings are bold already
								break;
							default:
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceBold), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
					} else if(mMatcher.group(2).length() == 3) {
						switch (blockStyle) {
							case RegexManager.WriterRegexHandler.BOLD_ITALIC:
								break;
							default:
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceBoldItalic), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
				}
			}
			@Override
			public String onRemoveMarkdown(String in) {
				// Group 2's length is cut from both ends of the match, so "a **b** c" becomes "a b
				// c"; the matcher is rebuilt after each change.
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					int length = mMatcher.group(2).length() ;
					int offset1 = mMatcher.start();
					int offset2 = mMatcher.end() ;
					in = in.substring(0, offset1) + in.substring(offset1 + length, offset2 - length) + in.substring(offset2, in.length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
		}) ;
		
		// Highlight: ==highlighted==
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(HIGHTLIGHT, "((?<!\\*=)(={2})(?![=\\*])(?![\\s]).+?(?<![\\s])(?:[\\s]{0,2})(?<![\r\n\\*=])(\\2))") {
			@Override
			public void onSpanText(Spannable spannable, CharSequence text, int start, int end, int blockStyle) {
				mMatcher = mPattern.matcher(text);
				while (mMatcher.find()) {
					// The colour is chosen from the night-mode flag when the span is created, so
					// existing highlights keep their colour until the line is parsed again.
					spannable.setSpan(new HighlightSpan(Color.parseColor(mApplication.isNightMode() ? "#784c0d" : "#fefe04")), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			@Override
			public String onRemoveMarkdown(String in) {
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					int length = mMatcher.group(2).length() ;
					int offset1 = mMatcher.start();
					int offset2 = mMatcher.end() ;
					in = in.substring(0, offset1) + in.substring(offset1 + length, offset2 - length) + in.substring(offset2, in.length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
		}) ;
		
		// Emphasis with underscores: _italic_, __bold__, ___bold italic___
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(EMPHASIS_UNDERSCORES, noLetterBehind + "((?<!\\*_)(_{1,3})(?![_\\*])(?![\\s]).+?(?<![\\s])(?:[\\s]{0,2})(?<![\r\n\\*_])(\\2))" + noLetterAhead) {
			@Override
			public void onSpanText(Spannable spannable, CharSequence text, int start, int end, int blockStyle) {
				mMatcher = mPattern.matcher(text);
				while (mMatcher.find()) {
					if(mMatcher.group(2).length() == 1) {
						switch (blockStyle) {
							case RegexManager.WriterRegexHandler.REGULAR_ITALIC:
							case RegexManager.WriterRegexHandler.MEDIUM_ITALIC:
							case RegexManager.WriterRegexHandler.BOLD_ITALIC:
								break;
							case RegexManager.WriterRegexHandler.BOLD:
								// Headings are bold already, so italic becomes bold italic
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceBoldItalic), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
								break;
							default:
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceItalic), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
					} else if(mMatcher.group(2).length() == 2){
						switch (blockStyle) {
							case RegexManager.WriterRegexHandler.REGULAR_ITALIC:
							case RegexManager.WriterRegexHandler.MEDIUM_ITALIC:
							case RegexManager.WriterRegexHandler.BOLD_ITALIC:
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceBoldItalic), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
								break;
							case RegexManager.WriterRegexHandler.BOLD:
								// Headings are bold already
								break;
							default:
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceBold), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
					} else if(mMatcher.group(2).length() == 3) {
						switch (blockStyle) {
							case RegexManager.WriterRegexHandler.BOLD_ITALIC:
								break;
							default:
								spannable.setSpan(new CustomTypefaceSpan(mTypographyHelper.iAWriterMonoSpaceBoldItalic), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
				}
			}
			@Override
			public String onRemoveMarkdown(String in) {
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					int length = mMatcher.group(2).length() ;
					int offset1 = mMatcher.start();
					int offset2 = mMatcher.end() ;
					in = in.substring(0, offset1) + in.substring(offset1 + length, offset2 - length) + in.substring(offset2, in.length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
		}) ;
		
		// Strikethrough: ~~text~~
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(STRIKETHROUGH, "(?<![\\p{L}~])(~{2})((?![\\s~:-])(.+?)(?<![\\s~:-]))(\\1)(?![\\p{L}~:-])") {
			@Override
			public void onSpanText(Spannable spannable, CharSequence text, int start, int end, int blockStyle) {
				mMatcher = mPattern.matcher(text);
				while (mMatcher.find()) {
					spannable.setSpan(new MDStrikethroughSpan(), start + mMatcher.start() + mMatcher.group(1).length(), start + mMatcher.end() - mMatcher.group(1).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
			@Override
			public String onRemoveMarkdown(String in) {
				mMatcher = mPattern.matcher(in) ;
				while (mMatcher.find()) {
					// Group 1 is the tilde pair, so two characters are cut from each end of the
					// match.
					int length = mMatcher.group(1).length() ;
					int offset1 = mMatcher.start();
					int offset2 = mMatcher.end() ;
					in = in.substring(0, offset1) + in.substring(offset1 + length, offset2 - length) + in.substring(offset2, in.length()) ;
					mMatcher = mPattern.matcher(in) ;
				}
				return in ;
			}
		}) ;
		
		// Bare URLs
		mManager.registerInlineHandler(new RegexManager.WriterRegexHandler(HYPERLINK, "((?:[a-z][\\w-]+:(?:/{1,3}|[a-z0-9%])|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]|\\((?:[^\\s()<>]|(?:\\([^\\s()<>]+\\)))*\\))+(?:\\((?:[^\\s()<>]|(?:\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?«»“”‘’]))") {
			@Override
			public void onSpanText(Spannable spannable, CharSequence text, int start, int end, int blockStyle) {
				mMatcher = mPattern.matcher(text);
				while (mMatcher.find()) {
					spannable.setSpan(new MDUnderlineSpan(), start + mMatcher.start(), start + mMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
		}) ;
	}
}
