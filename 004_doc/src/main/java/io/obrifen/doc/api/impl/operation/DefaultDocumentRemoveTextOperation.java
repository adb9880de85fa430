/*
 * Removes text from a text span at an offset; the path addresses the span itself. The text is
 * passed to removeText along with the offset, and it is kept so reverse can build an add-text
 * operation that reinserts it at the same place.
 */
package io.obrifen.doc.api.impl.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.node.DefaultDocumentTextSpanNode;

public class DefaultDocumentRemoveTextOperation extends AbstractDocumentOperation {

    static final String TYPE = "REMOVE_TEXT";

    private final int _offset;
    private final String _text;

    @JsonCreator
    public DefaultDocumentRemoveTextOperation(@JsonProperty("path") int[] path,
                                              @JsonProperty("offset") int offset,
                                              @JsonProperty("text") String text) {
        super(TYPE, path);
        _offset = offset;
        _text = text;
    }

    public int getOffset() {
        return _offset;
    }

    public String getText() {
        return _text;
    }

    @Override
    public void apply(DocumentModel model) {
        // The cast throws ClassCastException when the path resolves to a node that is not a text
        // span.
        final DefaultDocumentTextSpanNode span = (DefaultDocumentTextSpanNode) model.getNode(getPath());
        span.removeText(_offset, _text);
    }

    @Override
    public AbstractDocumentOperation reverse() {
        return new DefaultDocumentAddTextOperation(getPath(), _offset, _text);
    }
}
