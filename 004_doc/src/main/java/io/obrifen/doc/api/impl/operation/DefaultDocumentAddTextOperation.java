/*
 * Inserts a string into a text span at a character offset; here the path addresses the span
 * itself, not a parent. Reverse yields a remove-text operation with the same path, offset and
 * text, so undoing cuts out exactly what was added.
 */
package io.obrifen.doc.api.impl.operation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.impl.node.DefaultDocumentTextSpanNode;

public class DefaultDocumentAddTextOperation extends AbstractDocumentOperation {

    static final String TYPE = "INSERT_TEXT";

    private final int _offset;
    private final String _text;

    @JsonCreator
    public DefaultDocumentAddTextOperation(@JsonProperty("path") int[] path,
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
        // The cast throws ClassCastException if the path resolves to a node that is not a text
        // span.
        final DefaultDocumentTextSpanNode span = (DefaultDocumentTextSpanNode) model.getNode(getPath());
        span.addText(_offset, _text);
    }

    @Override
    public AbstractDocumentOperation reverse() {
        return new DefaultDocumentRemoveTextOperation(getPath(), _offset, _text);
    }
}
