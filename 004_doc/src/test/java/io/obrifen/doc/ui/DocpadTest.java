/*
 * Drives a Docpad through DocpadDriver to check that toolbar tools change exactly the selected
 * runs or paragraphs, that undo and redo move one command at a time, that tool states follow the
 * selection, and that edits sent by the widget apply as one batch without being sent back. Each
 * test builds a docpad through the driver, reports selections as JSON paths with offsets, clicks
 * or fires events at tools found by tooltip, and reads the resulting nodes back from the model.
 * The driver's current execution and web app are cleared after each test.
 */
package io.obrifen.doc.ui;

import static io.obrifen.doc.ui.DocpadDriver.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentUndoableModel;
import io.obrifen.doc.api.impl.node.InlineNode;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.TextNode;
import io.obrifen.doc.api.impl.node.style.Color;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.ui.tool.DefaultToolManager;
import io.obrifen.doc.ui.tool.DocpadToolbarbutton;
import io.obrifen.doc.ui.tool.FontBoldInserter;
import io.obrifen.doc.ui.tool.Tool;
import io.obrifen.doc.ui.tool.ToolManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zkoss.zk.ui.sys.JsContentRenderer;
import org.zkoss.zkex.zul.Colorbox;
import org.zkoss.zul.Combobox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

class DocpadTest {
    /**
     * Its constructor installs the mocked execution and web app, and JUnit by default makes a new
     * test instance per test method, so each test starts with fresh ones.
     */
    private final DocpadDriver _driver = new DocpadDriver();

    @AfterEach
    void close() {
        // Unsets the current execution and web app so they do not carry over to later tests.
        _driver.close();
    }

    /**
     * One unstyled text node per string, in order, to become the runs of one paragraph.
     */
    private static TextNode[] texts(String... texts) {
        TextNode[] nodes = new TextNode[texts.length];
        for (int i = 0; i < texts.length; i++) {
            nodes[i] = new TextNode(texts[i]);
        }
        return nodes;
    }

    /**
     * Goes through getModel on each call, so it sees a model set later by setModel; index counts
     * paragraphs of the first section.
     */
    private static ParagraphNode paragraph(Docpad docpad, int index) {
        return (ParagraphNode) docpad.getModel().getRoot().getChild(0).getChild(index);
    }

    /** Each text node of the paragraph as text=value of the getter, e.g. [He=false, llo=true]. */
    private static <T> String runs(Docpad docpad, int index, Function<TextStyle, T> getter) {
        // Each node's text and getter value become one entry, so splits show as separate entries;
        // the casts assume the paragraph holds only text nodes.
        return paragraph(docpad, index).getChildren().stream()
                .map(n -> ((TextNode) n).getText() + "=" + getter.apply(((TextNode) n).getStyle()))
                .collect(Collectors.toList()).toString();
    }

    @Test
    void toggleStylesOnExactlyTheSelectedText() {
        // tools[i] is the tooltip of the tool to toggle and getters.get(i) reads the flag that
        // tool sets.
        String[] tools = {"Bold", "Italic", "Underline", "Strikethrough"};
        List<Function<TextStyle, Boolean>> getters = List.of(TextStyle::isBold, TextStyle::isItalic,
                TextStyle::isUnderline, TextStyle::isStrikethrough);
        for (int i = 0; i < tools.length; i++) {
            // A fresh docpad per tool, so one tool's toggling cannot affect the next.
            Docpad docpad = _driver.docpad(texts("Hello", "World"));
            DocpadToolbarbutton button = tool(docpad, tools[i]);
            // From offset 2 of Hello to offset 3 of World selects llo and Wor, so both nodes must
            // split at the edges into four runs.
            _driver.select(docpad, "[0,0,0]", 2, "[0,0,1]", 3);
            assertFalse(button.isMatched());
            _driver.click(button);
            assertEquals("[He=false, llo=true, Wor=true, ld=false]", runs(docpad, 0, getters.get(i)), tools[i]);
            assertTrue(button.isMatched());
            // A second click clears the flag, but the four runs stay split.
            _driver.click(button);
            assertEquals("[He=false, llo=false, Wor=false, ld=false]", runs(docpad, 0, getters.get(i)), tools[i]);
            assertFalse(button.isMatched());
        }
    }

    @Test
    void scriptsFontAndColours() {
        Docpad docpad = _driver.docpad(texts("Hello"));
        // Offsets 1 to 4 of Hello select ell.
        _driver.select(docpad, "[0,0,0]", 1, "[0,0,0]", 4);
        _driver.click(tool(docpad, "Superscript"));
        assertEquals("[H=false, ell=true, o=false]", runs(docpad, 0, TextStyle::isSuperscript));
        // Subscript on the superscript run turns superscript off, as the two asserts below show.
        _driver.click(tool(docpad, "Subscript"));
        assertEquals("[H=false, ell=false, o=false]", runs(docpad, 0, TextStyle::isSuperscript));
        assertEquals("[H=false, ell=true, o=false]", runs(docpad, 0, TextStyle::isSubscript));

        Combobox family = tool(docpad, "Font Family");
        // Index 2 of the family list gives Arial; runs outside the selection keep a null family.
        family.setSelectedIndex(2);
        _driver.fire(family, "onSelect");
        assertEquals("[H=null, ell=Arial, o=null]", runs(docpad, 0, TextStyle::getFontFamily));

        Combobox size = tool(docpad, "Font Size");
        // Index 7 gives 18, while untouched runs show the default 12.0.
        size.setSelectedIndex(7);
        _driver.fire(size, "onSelect");
        assertEquals("[H=12.0, ell=18.0, o=12.0]", runs(docpad, 0, TextStyle::getFontSize));
        // A typed size applies on onOK; the later value big is not a number and leaves 10.5 in
        // place.
        size.setValue("10.5");
        _driver.fire(size, "onOK");
        assertEquals("[H=12.0, ell=10.5, o=12.0]", runs(docpad, 0, TextStyle::getFontSize));
        size.setValue("big");
        _driver.fire(size, "onOK");
        assertEquals("[H=12.0, ell=10.5, o=12.0]", runs(docpad, 0, TextStyle::getFontSize));

        Colorbox color = tool(docpad, "Font Color");
        color.setColor("#ff0000");
        _driver.fire(color, "onChange");
        Colorbox background = tool(docpad, "Font Background Color");
        background.setColor("#00ff00");
        _driver.fire(background, "onChange");
        // Child 1 is ell after the splits above, and child 0 is H, which got no background.
        TextStyle middle = ((TextNode) paragraph(docpad, 0).getChild(1)).getStyle();
        assertEquals("#FF0000", Color.toHexString(middle.getColor()));
        assertEquals("#00FF00", Color.toHexString(middle.getBackgroundColor()));
        assertNull(((TextNode) paragraph(docpad, 0).getChild(0)).getStyle().getBackgroundColor());
    }

    @Test
    void paragraphToolsOnEveryTouchedParagraph() {
        Docpad docpad = _driver.docpad(texts("one"), texts("two"), texts("three"));
        // The range runs backwards, from paragraph 1 offset 1 to paragraph 0 offset 2; both
        // paragraphs must change and paragraph 2 stay at DEFAULT.
        _driver.select(docpad, "[0,1,0]", 1, "[0,0,0]", 2);
        _driver.click(tool(docpad, "center align"));
        Combobox type = tool(docpad, "Paragraph Type");
        // Type index 1 is H1 and spacing index 2 is 1.5, per the expected style below.
        type.setSelectedIndex(1);
        _driver.fire(type, "onSelect");
        Combobox spacing = tool(docpad, "Line Spacing");
        spacing.setSelectedIndex(2);
        _driver.fire(spacing, "onSelect");
        // Two increases and one decrease leave indent 1.
        _driver.click(tool(docpad, "Increase Indent"));
        _driver.click(tool(docpad, "Increase Indent"));
        _driver.click(tool(docpad, "Decrease Indent"));
        for (int i = 0; i < 3; i++) {
            ParagraphStyle style = paragraph(docpad, i).getStyle();
            ParagraphStyle expected = i < 2 ? ParagraphStyle.DEFAULT.withAlign(ParagraphStyle.Align.CENTER)
                    .withType(ParagraphStyle.Type.H1).withLineHeight(1.5).withIndent(1) : ParagraphStyle.DEFAULT;
            assertEquals(expected, style, "paragraph " + i);
        }
        // The Align button's icon follows the alignment just chosen.
        assertEquals("z-icon-align-center", ((Toolbarbutton) tool(docpad, "Align")).getIconSclass());
        // Never below 0.
        _driver.click(tool(docpad, "Decrease Indent"));
        // From indent 1 the first decrease reaches 0 and this second one leaves it there.
        _driver.click(tool(docpad, "Decrease Indent"));
        assertEquals(0, paragraph(docpad, 0).getStyle().getIndent());
    }

    @Test
    void undoAndRedoFromTheToolbarOneStepPerCommand() {
        Docpad docpad = _driver.docpad(texts("Hello"));
        Toolbarbutton undo = tool(docpad, "Undo");
        Toolbarbutton redo = tool(docpad, "Redo");
        // A freshly set model has nothing to undo.
        assertTrue(undo.isDisabled());
        _driver.select(docpad, "[0,0,0]", 1, "[0,0,0]", 4);
        _driver.click(tool(docpad, "Bold"));
        _driver.click(tool(docpad, "Italic"));
        assertFalse(undo.isDisabled());
        // One undo reverts only the italic command, leaving the bold runs.
        _driver.click(undo);
        assertEquals("[H=false, ell=true, o=false]", runs(docpad, 0, TextStyle::isBold));
        assertEquals("[H=false, ell=false, o=false]", runs(docpad, 0, TextStyle::isItalic));
        // The second undo also merges the runs back into one Hello, so the split belongs to the
        // bold step.
        _driver.click(undo);
        assertEquals("[Hello=false]", runs(docpad, 0, TextStyle::isBold));
        assertTrue(undo.isDisabled());
        // Undo with an empty history changes nothing.
        _driver.click(undo);
        assertEquals("[Hello=false]", runs(docpad, 0, TextStyle::isBold));
        assertFalse(redo.isDisabled());
        // Redo reapplies the bold step, splitting the runs again.
        _driver.click(redo);
        assertEquals("[H=false, ell=true, o=false]", runs(docpad, 0, TextStyle::isBold));
    }

    @Test
    void toolbarFollowsTheCaret() {
        // The second run is bold at size 18 and the first has defaults, so moving a collapsed
        // caret between them should change the tool states.
        TextNode big = new TextNode(TextStyle.DEFAULT.withBold(true).withFontSize(18), "big");
        Docpad docpad = _driver.docpad(new TextNode[]{new TextNode("plain "), big});
        DocpadToolbarbutton bold = tool(docpad, "Bold");
        Combobox size = tool(docpad, "Font Size");
        // A collapsed selection inside the plain run.
        _driver.select(docpad, "[0,0,0]", 2, "[0,0,0]", 2);
        assertFalse(bold.isMatched());
        assertEquals("12", size.getValue());
        _driver.select(docpad, "[0,0,1]", 1, "[0,0,1]", 1);
        assertTrue(bold.isMatched());
        assertEquals("18", size.getValue());
        // A hidden toolbar does not follow.
        docpad.getFirstChild().setVisible(false);
        // The caret is back in plain text, yet the hidden toolbar keeps its earlier bold state.
        _driver.select(docpad, "[0,0,0]", 2, "[0,0,0]", 2);
        assertTrue(bold.isMatched());
    }

    @Test
    void afterSetModelTheToolbarActsOnTheNewModel() {
        Docpad docpad = _driver.docpad(texts("old"));
        DocumentModel old = docpad.getModel();
        DocumentModel model = DocpadDriver.model(texts("new"));
        // The model is replaced after composing; the toolbar must act on the new one.
        docpad.setModel(model);
        assertSame(model, docpad.getModel());
        _driver.select(docpad, "[0,0,0]", 0, "[0,0,0]", 3);
        _driver.click(tool(docpad, "Bold"));
        assertEquals("[new=true]", runs(docpad, 0, TextStyle::isBold));
        // The old model kept its style and recorded no undo step.
        ParagraphNode oldParagraph = (ParagraphNode) old.getRoot().getChild(0).getChild(0);
        assertFalse(((TextNode) oldParagraph.getChild(0)).getStyle().isBold());
        assertFalse(((DocumentUndoableModel) old).canUndo());
    }

    /** Records the properties sent to the widget. */
    private static class RecordingDocpad extends Docpad {
        /**
         * Names of the attributes passed to smartUpdate, in call order.
         */
        private final List<String> _updates = new ArrayList<>();

        @Override
        protected void smartUpdate(String attr, Object value) {
            _updates.add(attr);
            super.smartUpdate(attr, value);
        }
    }

    @Test
    void clientEditsAreOneBatchNotSentBackAndMixedSelectionsDoNotMatch() throws Exception {
        RecordingDocpad docpad = _driver.compose(new RecordingDocpad(), texts("Hello"));
        // Composing already sent updates, so the record is cleared before the widget's request.
        docpad._updates.clear();
        // One request inserts " you" at offset 5, then splits the node at 5 with the new part
        // bold, and reports a range over both nodes.
        _driver.request(docpad, "onDocpadOperations", "{\"operations\":["
                + "{\"type\":\"INSERT_TEXT\",\"path\":[0,0,0],\"offset\":5,\"text\":\" you\"},"
                + "{\"type\":\"SPLIT_NODE\",\"path\":[0,0,0],\"position\":5,\"properties\":{\"style\":{\"bold\":true}}}],"
                + "\"range\":" + DocpadDriver.range("[0,0,0]", 0, "[0,0,1]", 4) + "}");
        assertEquals("[Hello=false,  you=true]", runs(docpad, 0, TextStyle::isBold));
        // Edits that came from the widget cause no smartUpdate back to it.
        assertEquals("[]", docpad._updates.toString());
        // A full render still holds the edited text, so the server model did take the edits.
        JsContentRenderer renderer = new JsContentRenderer();
        docpad.renderProperties(renderer);
        assertTrue(renderer.getBuffer().toString().contains("you"), renderer.getBuffer().toString());
        // Part bold: the button shows unmatched and a click makes all of it bold.
        DocpadToolbarbutton bold = tool(docpad, "Bold");
        assertFalse(bold.isMatched());
        _driver.click(bold);
        assertEquals("[Hello=true,  you=true]", runs(docpad, 0, TextStyle::isBold));
        // A server-side command sends the model and then the selection.
        assertEquals("[model, selection]", docpad._updates.toString());
        // Two undos, one for the bold click and one for the whole widget batch, return to a single
        // plain Hello run, so the batch was one step.
        _driver.click(tool(docpad, "Undo"));
        _driver.click(tool(docpad, "Undo"));
        assertEquals("[Hello=false]", runs(docpad, 0, TextStyle::isBold));
        // Equal values match only when not null: no font family is set.
        Combobox family = tool(docpad, "Font Family");
        // A family is picked first; every selected run has a null family, so selecting clears the
        // box.
        family.setSelectedIndex(3);
        _driver.select(docpad, "[0,0,0]", 0, "[0,0,0]", 5);
        assertEquals("", family.getValue());
    }

    @Test
    void toolbarIsBuiltOnceInToolOrderFromTheGivenManager() {
        // The string FONT_BOLD is registered last and replaces FontBoldInserter, as label b shows.
        // The toolbar reads s, u, b, so it follows the tools' order, not the order of
        // registration.
        ToolManager manager = new DefaultToolManager() {
            @Override
            protected void initDefaultAdders() {
                registerInserter(Tool.UNDO, (docpad, toolbar) -> toolbar.appendChild(new Toolbarbutton("u")));
                registerInserter(Tool.FONT_BOLD, new FontBoldInserter());
                registerInserter(Tool.SEPARATOR, (docpad, toolbar) -> toolbar.appendChild(new Toolbarbutton("s")));
                registerInserter("FONT_BOLD", (docpad, toolbar) -> toolbar.appendChild(new Toolbarbutton("b")));
            }
        };
        // Lookup by name is case-sensitive: the lowercase name finds nothing.
        assertNull(manager.getInserter("font_bold"));
        Docpad docpad = new Docpad();
        docpad.setToolManager(manager);
        docpad.afterCompose();
        // A second afterCompose adds no second set of tools; the toolbar still holds three
        // buttons.
        docpad.afterCompose();
        // The docpad's first child is the wrapper div that holds the toolbar.
        Toolbar toolbar = (Toolbar) docpad.getFirstChild().getFirstChild();
        assertEquals("[s, u, b]", toolbar.getChildren().stream()
                .map(c -> ((Toolbarbutton) c).getLabel()).collect(Collectors.toList()).toString());
        assertEquals("z-docpad-toolbar-wrapper", ((org.zkoss.zul.Div) docpad.getFirstChild()).getSclass());
        // The default model holds one empty paragraph.
        List<InlineNode<?>> children = ((ParagraphNode) docpad.getModel().getRoot().getChild(0).getChild(0)).getChildren();
        assertEquals("", ((TextNode) children.get(0)).getText());
        // Each new Docpad gets its own default model.
        assertNotSame(new Docpad().getModel(), docpad.getModel());
    }
}
