package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.DocumentSelectableModel;
import io.obrifen.doc.api.Point;
import io.obrifen.doc.api.Range;
import io.obrifen.doc.api.impl.node.AbstractDocumentNode;
import io.obrifen.doc.api.impl.node.ContainerNode;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.RootNode;
import io.obrifen.doc.api.impl.node.SectionNode;
import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.api.impl.node.style.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Creates the commands an {@link Editor} runs.
 */
public final class Commands {
    private Commands() {
    }

    /**
     * Returns the builders of commands on the selection of the document they run on.
     */
    public static SelectionCommands findSelection() {
        return new SelectionCommands();
    }

    /**
     * Returns a list command that adds a new empty paragraph after the paragraph holding the
     * selection's end (at the end of the last section without a selection) and works on it; set
     * its list style type to make it a list.
     */
    public static ListCommand newList() {
        return new ListCommand(true, Commands::insertParagraph);
    }

    /**
     * Builders of commands on the selection of the document they run on.
     */
    public static class SelectionCommands {
        SelectionCommands() {
        }

        /**
         * Returns a command setting the text style the mapper gives on the selected characters,
         * splitting text nodes at the ends of the selection, which then covers exactly the
         * changed nodes. Does nothing on a caret.
         */
        public Command<TextNode> textStyle(UnaryOperator<TextStyle> mapper) {
            return new Command<TextNode>(Commands::splitSelectedText).withAction(node -> node.setStyle(mapper.apply(node.getStyle())));
        }

        /**
         * Returns a command setting the paragraph style the mapper gives on every paragraph the
         * selection touches.
         */
        public ParagraphCommand paragraphStyle(UnaryOperator<ParagraphStyle> mapper) {
            return paragraphs().style(mapper);
        }

        /**
         * Returns a command on every paragraph the selection touches.
         */
        public ParagraphCommand paragraphs() {
            return new ParagraphCommand(Commands::findParagraphs);
        }

        /**
         * Returns a list command on every paragraph the selection touches.
         */
        public ListCommand list() {
            return new ListCommand(Commands::findParagraphs);
        }
    }

    private static List<ParagraphNode> findParagraphs(DocumentModel model, Point point) {
        SelectionView selection = SelectionView.of(model);
        return selection == null ? new ArrayList<>() : selection.getParagraphs();
    }

    private static List<TextNode> splitSelectedText(DocumentModel model, Point point) {
        SelectionView selection = SelectionView.of(model);
        List<TextNode> nodes = new ArrayList<>();
        if (selection == null || !selection.isRange()) {
            return nodes;
        }
        for (Object[] part : selection.getTextParts()) {
            TextNode node = (TextNode) part[0];
            int from = (Integer) part[1];
            int to = (Integer) part[2];
            if (from < to) {
                if (to < node.getText().length()) {
                    node.split(to);
                }
                if (from > 0) {
                    node = node.split(from);
                }
                nodes.add(node);
            }
        }
        if (!nodes.isEmpty()) {
            TextNode last = nodes.get(nodes.size() - 1);
            ((DocumentSelectableModel) model).setSelection(
                    Range.of(model.getPath(nodes.get(0)), 0, model.getPath(last), last.getText().length()));
        }
        return nodes;
    }

    /**
     * Adds an empty paragraph: after the paragraph holding the point; at the point's path when its
     * offset is negative (the path of a child position); at the end of the last section without
     * a point.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<ParagraphNode> insertParagraph(DocumentModel model, Point point) {
        ParagraphNode paragraph = new ParagraphNode(new ArrayList<>(Collections.singletonList(new TextNode(""))));
        if (point == null) {
            RootNode root = model.getRoot();
            SectionNode section = root.getChild(root.getChildCount() - 1);
            section.addChild(paragraph);
        } else if (point.getOffset() < 0) {
            ContainerNode container = (ContainerNode) model.getNode(point.getPath().getParent());
            container.addChild(point.getPath().getLastIndex(), paragraph);
        } else {
            DocumentNode<?, ?, ?> node = model.getNode(point.getPath());
            while (!(node instanceof ParagraphNode)) {
                node = (DocumentNode<?, ?, ?>) node.getParent();
            }
            AbstractDocumentNode parent = (AbstractDocumentNode) node.getParent();
            parent.addChild(parent.getChildIndex(node) + 1, paragraph);
        }
        List<ParagraphNode> paragraphs = new ArrayList<>();
        paragraphs.add(paragraph);
        return paragraphs;
    }
}
