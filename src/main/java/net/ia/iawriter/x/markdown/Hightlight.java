/*
 * Holds the three parts flexmark expects of a delimited node and exposes them through
 * DelimitedNode's getters and setters, so generic code can read or replace the markers. The node's
 * own characters run from the opening marker's start to the closing marker's end.
 */
package net.ia.iawriter.x.markdown;

import com.vladsch.flexmark.ast.CustomNode;
import com.vladsch.flexmark.ast.DelimitedNode;
import com.vladsch.flexmark.util.sequence.BasedSequence;

/**
 * Node for ==highlighted== text: the two markers and the text between them. The inline content
 * is its children, which HighlightNodeRenderer wraps in mark tags.
 */
public class Hightlight extends CustomNode implements DelimitedNode {
    protected BasedSequence openingMarker = BasedSequence.NULL;
    protected BasedSequence text = BasedSequence.NULL;
    protected BasedSequence closingMarker = BasedSequence.NULL;

    public Hightlight(BasedSequence openingMarker, BasedSequence text, BasedSequence closingMarker) {
        // Both markers must come from the same base sequence with the opener first; the node's
        // span is cut from that base, so it takes in all content between them.
        super(openingMarker.baseSubSequence(openingMarker.getStartOffset(), closingMarker.getEndOffset()));
        this.openingMarker = openingMarker;
        this.text = text;
        this.closingMarker = closingMarker;
    }

    @Override
    public BasedSequence[] getSegments() {
        // When built by the delimiter processor, text is NULL, so the content shows only through
        // the children.
        return new BasedSequence[] { openingMarker, text, closingMarker };
    }

    @Override
    public void getAstExtra(StringBuilder out) {
        // Writes the segment offsets for AST dumps, labelling the middle segment text.
        delimitedSegmentSpanChars(out, openingMarker, text, closingMarker, "text");
    }

    @Override
    public BasedSequence getOpeningMarker() {
        return openingMarker;
    }

    @Override
    public void setOpeningMarker(BasedSequence openingMarker) {
        this.openingMarker = openingMarker;
    }

    @Override
    public BasedSequence getText() {
        return text;
    }

    @Override
    public void setText(BasedSequence text) {
        this.text = text;
    }

    @Override
    public BasedSequence getClosingMarker() {
        return closingMarker;
    }

    @Override
    public void setClosingMarker(BasedSequence closingMarker) {
        this.closingMarker = closingMarker;
    }
}
