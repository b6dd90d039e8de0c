/*
 * Plugs into flexmark's HTML renderer to output Hightlight nodes as mark elements. The Factory
 * creates a renderer for the given options, flexmark collects its handlers, and the one handler
 * sends each Hightlight node to render, which writes the opening tag, renders the node's children
 * through the context, then writes the closing tag.
 */
package net.ia.iawriter.x.markdown;

import com.vladsch.flexmark.html.CustomNodeRenderer;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRendererContext;
import com.vladsch.flexmark.html.renderer.NodeRendererFactory;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.util.options.DataHolder;

import java.util.HashSet;
import java.util.Set;

public class HighlightNodeRenderer implements NodeRenderer {
    private final String strikethroughStyleHtmlOpen;
    private final String strikethroughStyleHtmlClose;

    public HighlightNodeRenderer(DataHolder options) {
        this.strikethroughStyleHtmlOpen = "<mark>";
        this.strikethroughStyleHtmlClose = "</mark>";
    }

    public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
        HashSet set = new HashSet();
        // Registers a single handler keyed on the Hightlight node class; the anonymous renderer
        // only forwards to the outer render method.
        set.add(new NodeRenderingHandler(Hightlight.class, new CustomNodeRenderer<Hightlight>() {
            public void render(Hightlight node, NodeRendererContext context, HtmlWriter html) {
                HighlightNodeRenderer.this.render(node, context, html);
            }
        }));
        return set;
    }

    private void render(Hightlight node, NodeRendererContext context, HtmlWriter html) {
        html.raw("<mark>");
        // Children render between the raw tags, so inline markup nested inside keeps its own HTML.
        context.renderChildren(node);
        html.raw("</mark>");
    }

    public static class Factory implements NodeRendererFactory {
        @Override
        public NodeRenderer create(final DataHolder options) {
            return new HighlightNodeRenderer(options);
        }
    }
}
