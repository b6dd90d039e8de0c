/*
 * Runs a light Markdown pass: parseLight makes a fresh MetadataMatcher, strips carriage returns,
 * lets the matcher find the leading metadata block and register Elements, then applies those
 * Elements' replacements to get the content. The collected metadata fills the title and head,
 * escaped with the quotes language read from that metadata. getItem returns the results and is
 * meaningful only after parseLight; reset clears them.
 */
package net.ia.iawriter.x.markdown;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import net.ia.iawriter.x.application.WriterApplication;

public class MultiMarkdownParser {

    private String mContent;
    private String mTitle;
    private String mHead;
    private MetadataMatcher mMetadata;
    private ArrayList<Element> mElements;
    private String mLanguage = "english";
    private WriterApplication mApplication;

    public MultiMarkdownParser(WriterApplication application) {
        this.mApplication = application;
    }

    /**
     * Sorts replacements in TextReplace's order and applies them front to back, shifting each
     * range by the net length change so far; e.g. replacing 0..5 with '' makes the offset -5, so a
     * change at 10..12 hits 5..7. Entries are consumed and their ranges changed in place.
     */
    private String applyChanges(ArrayList<TextReplace> changes, String text) {
        SpannableStringBuilder buf = new SpannableStringBuilder(text);
        Collections.sort(changes);
        int offset = 0;
        while (!changes.isEmpty()) {
            TextReplace tr = changes.get(0);
            changes.remove(0);
            tr.mFrom = tr.mFrom + offset;
            tr.mTo = tr.mTo + offset;
            if (tr.mFrom < 0 || tr.mTo > buf.length())
                continue;
            buf.replace(tr.mFrom, tr.mTo, tr.mReplace);
            offset += tr.mReplace.length() - (tr.mTo - tr.mFrom);
        }
        return buf.toString();
    }

    /**
     * Takes Elements in start order and collects their changes; an element handling inline
     * markdown discards each following element starting before its end, e.g. a metadata element
     * over 0..40 drops any element starting below 40.
     */
    private String processElements(String content) {
        Collections.sort(mElements);
        ArrayList<TextReplace> changes = new ArrayList<>();
        while (!mElements.isEmpty()) {
            Element e = mElements.get(0);
            mElements.remove(0);
            changes.addAll(e.mChanges);

            if (e.mHandlesInlineMarkdown) {
                while (!mElements.isEmpty() && mElements.get(0).mStart < e.mEnd) {
                    mElements.remove(0);
                }
            }
        }
        return applyChanges(changes, content);
    }

    private String markdownToHtmlInnerLight(String markdown) {
        mElements = new ArrayList<>();
        String s = MarkdownUtilities.removeCr(markdown);
        mMetadata.doMatch(s);
        // A missing key gives '', which falls back to english below.
        mLanguage = mMetadata.getMetadata("quoteslanguage");
        if (mLanguage.equals("")) {
            mLanguage = "english";
        }

        return processElements(s);
    }

    public void parseLight(String markdown) {
        mMetadata = new MetadataMatcher(mApplication, this);
        mContent = markdownToHtmlInnerLight(markdown);
        mTitle = "";
        mHead = "";
        ArrayList<MetadataMatcher.Metadata> allMetadata = mMetadata.getAllMetadata();
        for (MetadataMatcher.Metadata md : allMetadata) {
            // Keys arrive lowercased without whitespace; css and xhtmlheader feed the head, title
            // is escaped with the quote language, the listed control keys add nothing, and any
            // other key becomes a meta tag.
            switch (md.mKey) {
                case "css":
                    mHead += "\t<link type=\"text/css\" rel=\"stylesheet\" href=\"" + TextUtils.htmlEncode(md.mValue) + "\"/>\n";
                    break;
                case "mmdfooter":
                    break;
                case "title":
                    mTitle = MarkdownUtilities.htmlFullEscape(md.mValue, getLanguage());
                    break;
                case "xhtmlheader":
                    mHead += "\t" + md.mValue + "\n";
                    break;
                case "quoteslanguage":
                    break;
                case "baseheaderlevel":
                    break;
                default:
                    mHead += "\t<meta name=\"" + md.mKey + "\" content=\"" + MarkdownUtilities.htmlFullEscape(md.mValue, getLanguage()) + "\"/>\n";
                    break;
            }
        }
    }

    public String getItem(String name) {
        switch (name) {
            case "title":
                // An empty title yields no tag at all rather than an empty title element.
                return mTitle.length() > 0 ? ("<title>" + mTitle + "</title>") : "";
            case "head":
                return mHead;
            case "content":
                return mContent;
            default:
                return "";
        }
    }

    /**
     * Called by matchers during doMatch, while markdownToHtmlInnerLight has a fresh mElements list
     * in place.
     */
    void registerElement(Element e) {
        mElements.add(e);
    }

	public String getLanguage() {
        return mLanguage;
    }
	
    public void reset() {
        mTitle = null;
        mHead = null;
        mContent = null;
        mMetadata = null;
    }
}
