package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * A change to run on a document: a finder picks the nodes, then every action runs on every node
 * found, in the order the actions were added. Commands are immutable to their users: each builder
 * call returns a new command holding one more action. Run one with {@link Editor#execute(Command)}
 * (one undoable step) or {@link #execute(DocumentModel, Point)}.
 *
 * @param <T> the type of the nodes the command works on
 */
public class Command<T> {
    private final boolean _atSelection;
    private final BiFunction<DocumentModel, Point, List<T>> _finder;
    private final List<Consumer<T>> _actions;

    /**
     * A command whose finder does not need the selection point.
     */
    protected Command(BiFunction<DocumentModel, Point, List<T>> finder) {
        this(false, finder);
    }

    /**
     * @param atSelection whether the finder is given the point of the selection when run by an
     *                    {@link Editor}
     * @param finder      gives the nodes to act on, from the model and that point (null if none)
     */
    protected Command(boolean atSelection, BiFunction<DocumentModel, Point, List<T>> finder) {
        _atSelection = atSelection;
        _finder = finder;
        _actions = new ArrayList<>();
    }

    /**
     * A copy of the command, with its own list of the same actions.
     */
    protected Command(Command<T> command) {
        _atSelection = command._atSelection;
        _finder = command._finder;
        _actions = new ArrayList<>(command._actions);
    }

    /**
     * Adds an action to this command. Used by {@link #withAction(Consumer)} on the new copy.
     */
    protected void addAction(Consumer<T> action) {
        _actions.add(action);
    }

    /**
     * Returns a copy of this command with the action added.
     */
    protected Command<T> withAction(Consumer<T> action) {
        Command<T> command = new Command<>(this);
        command.addAction(action);
        return command;
    }

    /**
     * Returns whether the finder works at the selection point.
     */
    public boolean isAtSelection() {
        return _atSelection;
    }

    /**
     * Finds the nodes and runs every action on each of them. It opens no batch of its own, so it
     * can run inside a running batch (as sublists do).
     *
     * @param model the document
     * @param point the selection point, or null
     * @return the nodes found
     */
    public List<T> execute(DocumentModel model, Point point) {
        List<T> nodes = _finder.apply(model, point);
        for (T node : nodes) {
            for (Consumer<T> action : _actions) {
                action.accept(node);
            }
        }
        return nodes;
    }
}
