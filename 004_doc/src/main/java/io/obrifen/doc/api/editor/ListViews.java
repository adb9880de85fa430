package io.obrifen.doc.api.editor;

import io.obrifen.doc.api.DocumentModel;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Lists the lists of a document.
 */
public final class ListViews {
    private ListViews() {
    }

    /**
     * Returns every list of the document, in document order: one ListView per list paragraph
     * that does not continue an earlier list.
     */
    public static Stream<ListView> of(DocumentModel model) {
        return StreamSupport.stream(new ListViewSpliterator(model.getRoot()), false);
    }
}
