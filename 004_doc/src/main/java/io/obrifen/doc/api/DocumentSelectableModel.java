package io.obrifen.doc.api;

/**
 * A model that keeps a selection.
 */
public interface DocumentSelectableModel {
    /**
     * @return the current selection, or null if none
     */
    DocumentRange getSelection();

    /**
     * @param selection the new selection, or null for none
     */
    void setSelection(DocumentRange selection);
}
