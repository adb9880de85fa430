/*
 * Builds chains of paragraph actions for lists: each builder call makes a new ListCommand from
 * this one and adds a single action to it, so one command collects several edits. indent,
 * listStyleType and listStart change a paragraph's style. sublist runs nested commands for a
 * paragraph, tags the paragraphs they return with the paragraph's id under a server-only
 * attribute, and sets their indent one level deeper. It then re-indents the following sibling
 * paragraphs whose stored parent id places them under that sublist. The overrides at the end only
 * narrow return types to ListCommand.
 */
package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.Point;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.node.BlockNode;
import io.obrifen.doc.api.impl.node.ContainerNode;
import io.obrifen.doc.api.impl.node.ParagraphNode;
import io.obrifen.doc.api.impl.node.style.ComponentStyle;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.api.impl.node.style.TextStyle;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

import org.zkoss.util.Pair;
import org.zkoss.zk.ui.Component;

public class ListCommand extends ParagraphCommand {
    /**
     * Key of the server-only attribute that stores the id of the list item a sublist paragraph
     * belongs under. updateSublistIndent reads it back to rebuild the nesting.
     */
    private static final String LIST_PID = "$LIST_PID$";
    /**
     * The finder maps a model and a point to the paragraphs this command acts on.
     */
    protected ListCommand(BiFunction<DocumentModel, Point, List<ParagraphNode>> finder) {
        super(finder);
    }

    protected ListCommand(boolean atSelection, BiFunction<DocumentModel, Point, List<ParagraphNode>> finder) {
        super(atSelection, finder);
    }

    /**
     * Copy constructor; withAction uses it to start each new command in a chain.
     */
    protected ListCommand(Command<ParagraphNode> command) {
        super(command);
    }

    /**
     * Sets the indentation level of the list.
     *
     * @param level level of indentation
     * @return {@link ListCommand}
     */
    public ListCommand indent(int level) {
        // The level is absolute: it replaces the paragraph's indent rather than adding to it.
        return withAction(node -> node.setStyle(node.getStyle().withIndent(level)));
    }

    /**
     * Sets the list style type of the list.
     *
     * @param listStyleType ListStyleType
     * @return {@link ListCommand}
     */
    public ListCommand listStyleType(ParagraphStyle.ListStyleType listStyleType) {
        return withAction(node -> node.setStyle(node.getStyle().withListStyleType(listStyleType)));
    }

    /**
     * Sets the starting number of the list through withListStart.
     */
    public ListCommand listStart(int start) {
        return withAction(node -> node.setStyle(node.getStyle().withListStart(start)));
    }

    /**
     * Sublist
     *
     * @param sublists list commands
     * @return {@link ListCommand}
     */
    public ListCommand sublist(ListCommand... sublists) {
        // The action runs once for each paragraph the finder yields. Every sublist is executed
        // against that paragraph's model, and the results are re-styled to sit under it.
        return withAction(node -> {
            Point point = null;
            String parentId = generateOid(node);
            DefaultDocumentModel model = node.getModel();
            ParagraphStyle paragraphStyle = node.getStyle();
            ParagraphStyle.ListStyleType paragraphStyleListStyleType = paragraphStyle.getListStyleType();
            int indent = paragraphStyle.getIndent();
            for (int i = sublists.length - 1; i >= 0; i--) { // iterate from the last
                ListCommand sublist = sublists[i];
                // The point is computed only once and then reused. A sublist that is not
                // at-selection and comes before the first at-selection one in this reverse loop is
                // executed with a null point.
                if (sublist.isAtSelection() && point == null) {
                    // go to just after the item
                    point = getPointAfter(model, node);
                }
                List<ParagraphNode> paragraphNodes = sublist.execute(model, point);
                // Example: with a parent at indent 2, every returned paragraph gets indent 3. Each
                // one keeps its own list style type and takes the parent's type only when its own
                // is null.
                updateParagraphNodes(paragraphNodes, parentId, paragraphStyleListStyleType, indent);
                // updateSublistIndent reads the last returned paragraph, so an empty result here
                // throws IndexOutOfBoundsException.
                updateSublistIndent(paragraphNodes, parentId, paragraphStyleListStyleType, indent);
            }
        });
    }

    private Point getPointAfter(DefaultDocumentModel model, ParagraphNode node) {
        Path path = model.getPath(node);
        // Points at the position after the item, with offset -1.
        return Point.of(path.getSibling(path.getLastIndex() + 1), -1);
    }

    private void updateParagraphNodes(List<ParagraphNode> paragraphNodes, String parentId, ParagraphStyle.ListStyleType paragraphStyleListStyleType, int indent) {
        paragraphNodes.forEach(subNode -> {
            ParagraphStyle style = subNode.getStyle();
            subNode.addServerOnlyAttribute(LIST_PID, parentId);
            subNode.setStyle(style.withIndent(indent + 1)
                    .withListStyleType(style.getListStyleType() == null ? paragraphStyleListStyleType : style.getListStyleType()));
        });
    }

    /**
     * Walks the siblings after the last sublist paragraph with a stack of ids, which starts with
     * the parent item at the bottom and the last node on top. A map records each id's effective
     * list style type. Non-paragraph blocks are passed over, and the stack is left as it is for
     * them. The walk ends at the container's end or once the stack empties.
     */
    private void updateSublistIndent(List<ParagraphNode> paragraphNodes, String parentId, ParagraphStyle.ListStyleType paragraphStyleListStyleType, int indent) {
        ParagraphNode lastNode = paragraphNodes.get(paragraphNodes.size() - 1);
        // This assumes the paragraph's parent is a ContainerNode.
        int childIndex = ((ContainerNode) lastNode.getParent()).getChildIndex(lastNode);
        Deque<String> parentQueue = new ArrayDeque<>();
        parentQueue.push(parentId);
        // The stack now has two entries. A following paragraph whose stored parent is the last
        // node therefore gets indent + 2, one level below the sublist paragraphs.
        parentQueue.push(generateOid(lastNode));
        Map<String, ParagraphStyle.ListStyleType> listStyleTypeMap = new HashMap<>(4);
        listStyleTypeMap.put(parentId, paragraphStyleListStyleType);
        listStyleTypeMap.put(parentQueue.peek(), lastNode.getStyle().getListStyleType());
        // The do-while checks the stack only after each step. The first sibling is always
        // examined, since the stack starts with two entries.
        do {
            childIndex = childIndex + 1;
            if (childIndex >= ((ContainerNode) lastNode.getParent()).getChildCount()) {
                return;
            }
            BlockNode<?, ?> next = (BlockNode<?, ?>) ((ContainerNode) lastNode.getParent()).getChild(childIndex);
            if (next instanceof ParagraphNode) {
                ParagraphNode nextParagraph = (ParagraphNode) next;
                String listPid = (String) nextParagraph.getServerOnlyAttribute(LIST_PID);
                updateNextParagraphIndent(nextParagraph, listPid, parentQueue, listStyleTypeMap, indent);
            }
        } while (!parentQueue.isEmpty());
    }

    /**
     * Pops ids until the top matches the paragraph's stored parent id. Example: with the stack
     * [lastNode, parent] and indent 1, a paragraph tagged with parent first pops lastNode and then
     * gets indent 1 + 1 = 2. A paragraph with no tag never matches, because generated ids are
     * never null. In that case the stack empties and the outer loop stops.
     */
    private void updateNextParagraphIndent(ParagraphNode nextParagraph, String listPid, Deque<String> parentQueue, Map<String, ParagraphStyle.ListStyleType> listStyleTypeMap, int indent) {
        while (!parentQueue.isEmpty()) {
            if (Objects.equals(listPid, parentQueue.peek())) {
                ParagraphStyle nextParagraphStyle = nextParagraph.getStyle();
                nextParagraph.setStyle(
                        nextParagraphStyle.withIndent(indent + parentQueue.size())
                                .withListStyleType(nextParagraphStyle.getListStyleType() == null ? listStyleTypeMap.get(parentQueue.peek()) : nextParagraphStyle.getListStyleType())
                );
                // Pushing the matched paragraph lets later siblings that are tagged with its id
                // nest one level below it.
                parentQueue.push(generateOid(nextParagraph));
                // The type is recorded after setStyle, so children inherit the effective type,
                // including one that was itself inherited.
                listStyleTypeMap.put(parentQueue.peek(), nextParagraph.getStyle().getListStyleType());
                break;
            }
            parentQueue.pop();
        }
    }

    protected String generateOid(DocumentNode node) {
        // Gives the identity hash in base 36, so the same node object yields the same id for as
        // long as it lives. LIST_PID values are compared against these ids.
        return Integer.toString(System.identityHashCode(node), Character.MAX_RADIX);
    }

    @Override
    protected ListCommand withAction(Consumer<ParagraphNode> consumer) {
        // The new command starts from this one's state, and only the new command gets the extra
        // action.
        ListCommand command = new ListCommand(this);
        command.addAction(consumer);
        return command;
    }

    /**
     * The override casts the parent's result so that calls keep the ListCommand type; the
     * behaviour is the same as ParagraphCommand's.
     */
    @Override
    public ListCommand text(String text) {
        return (ListCommand) super.text(text);
    }

    @Override
    public ListCommand text(ToIntFunction<String> offset, String text) {
        return (ListCommand) super.text(offset, text);
    }

    @Override
    public ListCommand removeText(Function<String, Pair<Integer, Integer>> offsets) {
        return (ListCommand) super.removeText(offsets);
    }

    @Override
    public ListCommand component(Component component) {
        return (ListCommand) super.component(component);
    }

    @Override
    public ListCommand component(Component component, UnaryOperator<ComponentStyle> mapper) {
        return (ListCommand) super.component(component, mapper);
    }

    @Override
    public ListCommand component(ToIntFunction<String> offset, Component component) {
        return (ListCommand) super.component(offset, component);
    }

    @Override
    public ListCommand component(ToIntFunction<String> offset, Component component, UnaryOperator<ComponentStyle> mapper) {
        return (ListCommand) super.component(offset, component, mapper);
    }

    @Override
    public ListCommand style(UnaryOperator<ParagraphStyle> mapper) {
        return (ListCommand) super.style(mapper);
    }

    @Override
    public ListCommand style(int startOffset, int endOffset, UnaryOperator<TextStyle> mapper) {
        return (ListCommand) super.style(startOffset, endOffset, mapper);
    }

    @Override
    public ListCommand attr(Object key, Object value) {
        return (ListCommand) super.attr(key, value);
    }

    @Override
    public ListCommand removeAttr(Object key) {
        return (ListCommand) super.removeAttr(key);
    }
}
