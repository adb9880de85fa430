package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.Point;
import io.obrifen.doc.api.impl.node.ComponentNode;
import io.obrifen.doc.api.impl.node.InlineNode;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.api.impl.node.style.ComponentStyle;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.api.impl.node.style.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import org.zkoss.util.Pair;
import org.zkoss.zk.ui.Component;

/**
 * A command on paragraphs. Offsets are character offsets in the paragraph's text, the text of its
 * text nodes joined; an embedded component takes no character. Each builder call returns a new
 * command (built through {@link #withAction(Consumer)}, so subclasses keep their type).
 */
public class ParagraphCommand extends Command<ParagraphNode> {

    protected ParagraphCommand(BiFunction<DocumentModel, Point, List<ParagraphNode>> finder) {
        super(finder);
    }

    protected ParagraphCommand(boolean atSelection, BiFunction<DocumentModel, Point, List<ParagraphNode>> finder) {
        super(atSelection, finder);
    }

    protected ParagraphCommand(Command<ParagraphNode> command) {
        super(command);
    }

    @Override
    protected ParagraphCommand withAction(Consumer<ParagraphNode> action) {
        ParagraphCommand command = new ParagraphCommand(this);
        command.addAction(action);
        return command;
    }

    /**
     * Appends text at the end of the paragraph.
     */
    public ParagraphCommand text(String text) {
        return text(String::length, text);
    }

    /**
     * Inserts text at the offset the function gives for the paragraph's text.
     */
    public ParagraphCommand text(ToIntFunction<String> offset, String text) {
        return withAction(node -> insertText(node, offset.applyAsInt(getText(node)), text));
    }

    /**
     * Removes the characters from x (included) to y (excluded) of the pair the function gives for
     * the paragraph's text.
     */
    public ParagraphCommand removeText(Function<String, Pair<Integer, Integer>> offsets) {
        return withAction(node -> {
            Pair<Integer, Integer> range = offsets.apply(getText(node));
            removeText(node, range.getX(), range.getY());
        });
    }

    /**
     * Embeds a ZK component at the end of the paragraph.
     */
    public ParagraphCommand component(Component component) {
        return component(String::length, component, UnaryOperator.identity());
    }

    /**
     * Embeds a ZK component at the end of the paragraph, with the style the mapper gives.
     */
    public ParagraphCommand component(Component component, UnaryOperator<ComponentStyle> mapper) {
        return component(String::length, component, mapper);
    }

    /**
     * Embeds a ZK component at the offset the function gives for the paragraph's text.
     */
    public ParagraphCommand component(ToIntFunction<String> offset, Component component) {
        return component(offset, component, UnaryOperator.identity());
    }

    /**
     * Embeds a ZK component at the offset the function gives for the paragraph's text, with the
     * style the mapper gives.
     */
    public ParagraphCommand component(ToIntFunction<String> offset, Component component, UnaryOperator<ComponentStyle> mapper) {
        return withAction(node -> {
            ComponentNode componentNode = new ComponentNode(component);
            componentNode.setStyle(mapper.apply(componentNode.getStyle()));
            node.addChild(splitAt(node, offset.applyAsInt(getText(node))), componentNode);
        });
    }

    /**
     * Sets the paragraph style the mapper gives for the current one.
     */
    public ParagraphCommand style(UnaryOperator<ParagraphStyle> mapper) {
        return withAction(node -> node.setStyle(mapper.apply(node.getStyle())));
    }

    /**
     * Sets the text style the mapper gives on the characters from startOffset (included) to
     * endOffset (excluded), splitting text nodes at both offsets.
     */
    public ParagraphCommand style(int startOffset, int endOffset, UnaryOperator<TextStyle> mapper) {
        return withAction(node -> {
            splitAt(node, endOffset);
            splitAt(node, startOffset);
            int position = 0;
            for (InlineNode<?> child : new ArrayList<>(node.getChildren())) {
                if (child instanceof TextNode) {
                    TextNode textNode = (TextNode) child;
                    int length = textNode.getText().length();
                    if (length > 0 && position >= startOffset && position + length <= endOffset) {
                        textNode.setStyle(mapper.apply(textNode.getStyle()));
                    }
                    position += length;
                }
            }
        });
    }

    /**
     * Sets a client-visible attribute of the paragraph.
     */
    public ParagraphCommand attr(Object key, Object value) {
        return withAction(node -> node.addAttribute(key, value));
    }

    /**
     * Removes a client-visible attribute of the paragraph.
     */
    public ParagraphCommand removeAttr(Object key) {
        return withAction(node -> node.removeAttribute(key));
    }

    /**
     * Returns the paragraph's text: the text of its text nodes, joined.
     */
    static String getText(ParagraphNode node) {
        StringBuilder sb = new StringBuilder();
        for (InlineNode<?> child : node.getChildren()) {
            if (child instanceof TextNode) {
                sb.append(((TextNode) child).getText());
            }
        }
        return sb.toString();
    }

    private static void insertText(ParagraphNode node, int offset, String text) {
        List<InlineNode<?>> children = node.getChildren();
        // At the end of the paragraph, the text goes after every child, an embedded component too.
        if (offset >= getText(node).length() && !children.isEmpty()
                && !(children.get(children.size() - 1) instanceof TextNode)) {
            node.addChild(new TextNode(text));
            return;
        }
        int position = 0;
        for (InlineNode<?> child : children) {
            if (child instanceof TextNode) {
                TextNode textNode = (TextNode) child;
                int length = textNode.getText().length();
                // At the boundary of two text nodes, the text joins the first one.
                if (offset <= position + length) {
                    textNode.insertText(Math.max(0, offset - position), text);
                    return;
                }
                position += length;
            }
        }
        // Past the end, or no text node: a new text node after the last child.
        node.addChild(new TextNode(text));
    }

    private static void removeText(ParagraphNode node, int start, int end) {
        List<Object[]> removals = new ArrayList<>();
        int position = 0;
        for (InlineNode<?> child : node.getChildren()) {
            if (child instanceof TextNode) {
                TextNode textNode = (TextNode) child;
                int length = textNode.getText().length();
                int from = Math.max(start, position) - position;
                int to = Math.min(end, position + length) - position;
                if (from < to) {
                    removals.add(new Object[]{textNode, from, to});
                }
                position += length;
            }
        }
        for (Object[] removal : removals) {
            ((TextNode) removal[0]).removeText((Integer) removal[1], (Integer) removal[2] - (Integer) removal[1]);
        }
    }

    /**
     * Makes offset a boundary between children, splitting the text node around it.
     *
     * @return the index of the first child at or after offset
     */
    private static int splitAt(ParagraphNode node, int offset) {
        int position = 0;
        List<InlineNode<?>> children = node.getChildren();
        for (int i = 0; i < children.size(); i++) {
            InlineNode<?> child = children.get(i);
            if (child instanceof TextNode) {
                int length = ((TextNode) child).getText().length();
                if (offset <= position) {
                    return i;
                }
                if (offset < position + length) {
                    child.split(offset - position);
                    return i + 1;
                }
                position += length;
            } else if (offset <= position) {
                return i;
            }
        }
        return children.size();
    }
}
