package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentUndoableModel;
import io.obrifen.doc.ui.Docpad;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands on a Docpad's document. It reads the Docpad's current model and selection at
 * each call, so it keeps working after the model is replaced.
 */
public class Editor {
    private static final String ATTRIBUTE = Editor.class.getName();
    private final Docpad _docpad;

    private Editor(Docpad docpad) {
        _docpad = docpad;
    }

    /**
     * Returns the editor of the docpad, one per docpad.
     */
    public static Editor getInstance(Docpad docpad) {
        Editor editor = (Editor) docpad.getAttribute(ATTRIBUTE);
        if (editor == null) {
            editor = new Editor(docpad);
            docpad.setAttribute(ATTRIBUTE, editor);
        }
        return editor;
    }

    /**
     * Runs the command on the current model as one batch, one undoable step. A command working at
     * the selection is given the selection's end point (null without a selection).
     *
     * @return the nodes the command worked on
     */
    public <T> List<T> execute(Command<T> command) {
        DocumentModel model = _docpad.getModel();
        List<List<T>> result = new ArrayList<>(1);
        model.runBatch(false, () -> {
            SelectionView selection = command.isAtSelection() ? SelectionView.of(model) : null;
            result.add(command.execute(model, selection == null ? null : selection.getEndPoint()));
        });
        return result.get(0);
    }

    /**
     * Returns the current selection, or null if there is none.
     */
    public SelectionView getSelection() {
        return SelectionView.of(_docpad.getModel());
    }

    /**
     * Returns whether there is a change to undo.
     */
    public boolean canUndo() {
        DocumentModel model = _docpad.getModel();
        return model instanceof DocumentUndoableModel && ((DocumentUndoableModel) model).canUndo();
    }

    /**
     * Undoes the last change; does nothing when there is none.
     */
    public void undo() {
        if (canUndo()) {
            ((DocumentUndoableModel) _docpad.getModel()).undo();
        }
    }

    /**
     * Returns whether there is an undone change to redo.
     */
    public boolean canRedo() {
        DocumentModel model = _docpad.getModel();
        return model instanceof DocumentUndoableModel && ((DocumentUndoableModel) model).canRedo();
    }

    /**
     * Redoes the last undone change; does nothing when there is none.
     */
    public void redo() {
        if (canRedo()) {
            ((DocumentUndoableModel) _docpad.getModel()).redo();
        }
    }
}
