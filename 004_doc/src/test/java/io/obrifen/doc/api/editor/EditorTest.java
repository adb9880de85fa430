package io.obrifen.doc.api.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obrifen.doc.api.impl.node.ComponentNode;
import io.obrifen.doc.api.impl.node.InlineNode;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.api.impl.node.style.ComponentStyle;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle.ListStyleType;
import io.obrifen.doc.ui.Docpad;
import io.obrifen.doc.ui.DocpadDriver;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.util.Pair;
import org.zkoss.zul.Label;

class EditorTest {
    private final DocpadDriver _driver = new DocpadDriver();

    @AfterEach
    void close() {
        _driver.close();
    }

    private static TextNode[] text(String text) {
        return new TextNode[]{new TextNode(text)};
    }

    private static ParagraphNode paragraph(Docpad docpad, int index) {
        return (ParagraphNode) docpad.getModel().getRoot().getChild(0).getChild(index);
    }

    /** The paragraph's children: text=italic, or [component]. */
    private static String inlines(ParagraphNode paragraph) {
        return paragraph.getChildren().stream().map(n -> n instanceof TextNode
                ? ((TextNode) n).getText() + "=" + ((TextNode) n).getStyle().isItalic() : "[component]")
                .collect(Collectors.toList()).toString();
    }

    private static String texts(Stream<? extends ParagraphView> views) {
        return views.map(v -> ParagraphCommand.getText(v.getNode())).collect(Collectors.toList()).toString();
    }

    @Test
    void paragraphCommandsFromCodeAreOneUndoableStep() {
        Docpad docpad = _driver.docpad(text("Hello"));
        _driver.select(docpad, "[0,0,0]", 1, "[0,0,0]", 1);
        Editor editor = Editor.getInstance(docpad);
        Label label = new Label("x");
        editor.execute(Commands.findSelection().paragraphs()
                .text(" world")
                .text(s -> 0, ">")
                .removeText(s -> new Pair<>(1, 2))
                .component(s -> s.indexOf(' '), label, style -> new ComponentStyle.Builder().setWidth(40).build())
                .style(style -> style.withAlign(ParagraphStyle.Align.RIGHT))
                .style(1, 5, style -> style.withItalic(true))
                .attr("data-k", "v").attr("gone", 1).removeAttr("gone"));
        ParagraphNode paragraph = paragraph(docpad, 0);
        assertEquals("[>=false, ello=true, [component],  world=false]", inlines(paragraph));
        ComponentNode component = (ComponentNode) paragraph.getChild(2);
        assertSame(label, component.getComponent());
        assertEquals(40, component.getStyle().getWidth());
        // The component is held in the docpad's components div, for the widget to place.
        assertSame(docpad.getLastChild(), label.getParent());
        assertEquals(ParagraphStyle.Align.RIGHT, paragraph.getStyle().getAlign());
        assertEquals("v", paragraph.getAttribute("data-k"));
        assertNull(paragraph.getAttribute("gone"));

        editor.undo();
        assertEquals("[Hello=false]", inlines(paragraph(docpad, 0)));
        assertNull(label.getParent());
        assertEquals(ParagraphStyle.DEFAULT, paragraph(docpad, 0).getStyle());
    }

    @Test
    void textAppendedAfterAnEmbeddedComponentFollowsIt() {
        Docpad docpad = _driver.docpad(text("before "));
        _driver.select(docpad, "[0,0,0]", 0, "[0,0,0]", 0);
        Editor.getInstance(docpad).execute(Commands.findSelection().paragraphs()
                .component(new Label("x")).text("after"));
        assertEquals("[before =false, [component], after=false]", inlines(paragraph(docpad, 0)));
    }

    @Test
    void listCommandsViewsAndEveryListOfADocument() {
        Docpad docpad = _driver.docpad(text("intro"), text("a"), text("b"), text("end"));
        Editor editor = Editor.getInstance(docpad);
        _driver.select(docpad, "[0,1,0]", 0, "[0,2,0]", 1);
        editor.execute(Commands.findSelection().list().listStyleType(ListStyleType.DECIMAL).listStart(3));
        _driver.select(docpad, "[0,2,0]", 1, "[0,2,0]", 1);
        editor.execute(Commands.newList().text("c").listStyleType(ListStyleType.DECIMAL).sublist(
                Commands.newList().listStyleType(ListStyleType.DISC).text("c.1"),
                Commands.newList().text("c.2").indent(5)));

        List<ListView> lists = ListViews.of(docpad.getModel()).collect(Collectors.toList());
        assertEquals(1, lists.size());
        ListView list = lists.get(0);
        assertSame(paragraph(docpad, 1), list.getNode());
        assertEquals(3, list.getNode().getStyle().getListStart());
        assertEquals("[a, b, c, c.2]", texts(list.getItems()));
        assertTrue(list.getItems().allMatch(item -> item.getRoot() == list));
        assertEquals("[]", texts(list.getSubLists()));
        ListView c = new ListView(paragraph(docpad, 3));
        assertEquals("[c.1]", texts(c.getSubLists()));
        ListView sub = c.getSubLists().findFirst().get();
        assertEquals(ListStyleType.DISC, sub.getListStyleType());
        // Sublist items sit one level below their item and take its type unless they have one.
        assertEquals(1, sub.getIndent());
        assertEquals(1, paragraph(docpad, 5).getStyle().getIndent());
        assertEquals(ListStyleType.DECIMAL, paragraph(docpad, 5).getStyle().getListStyleType());

        // A plain paragraph between list paragraphs ends a list.
        _driver.select(docpad, "[0,2,0]", 0, "[0,2,0]", 0);
        editor.execute(Commands.findSelection().list().listStyleType(null).indent(2));
        assertEquals(2, paragraph(docpad, 2).getStyle().getIndent());
        assertEquals("[a, c]", texts(ListViews.of(docpad.getModel())));
    }

    @Test
    void buildersReturnNewCommandsAndRunActionsInOrder() {
        Docpad docpad = _driver.docpad(text("ab"), text("cd"));
        _driver.select(docpad, "[0,0,0]", 1, "[0,1,0]", 1);
        Editor editor = Editor.getInstance(docpad);
        ParagraphCommand base = Commands.findSelection().paragraphs().text("1");
        ParagraphCommand more = base.text(s -> 0, "<");
        editor.execute(base);
        assertEquals("ab1", ParagraphCommand.getText(paragraph(docpad, 0)));
        assertEquals("cd1", ParagraphCommand.getText(paragraph(docpad, 1)));
        List<ParagraphNode> found = editor.execute(more);
        assertEquals(2, found.size());
        assertEquals("<ab11", ParagraphCommand.getText(paragraph(docpad, 0)));
        // A text-range style past the end and a removal across text nodes.
        editor.execute(Commands.findSelection().paragraphs().style(2, 99, style -> style.withItalic(true))
                .removeText(s -> new Pair<>(1, 4)));
        assertEquals("[<=false, 1=true]", inlines(paragraph(docpad, 0)));
        // Without a selection, selection commands find nothing and a new paragraph goes last.
        docpad.setModel(DocpadDriver.model(text("x")));
        assertTrue(editor.execute(Commands.findSelection().paragraphs().text("!")).isEmpty());
        assertNull(editor.getSelection());
        editor.execute(Commands.newList().text("y"));
        assertEquals("y", ParagraphCommand.getText(paragraph(docpad, 1)));
    }
}
