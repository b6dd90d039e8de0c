package net.ia.iawriter.x.markdown;

/**
 * Marks a span as a component of Markdown styling.
 */

public interface MDSpan {
}
