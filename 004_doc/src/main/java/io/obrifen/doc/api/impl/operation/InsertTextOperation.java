/*
 * Inserts a string into a text node's text at a character offset, with its JSON form and its undo.
 */
package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.node.TextNode;

import org.zkoss.json.JSONObject;

/**
 * Inserts text at an offset of the text node at the path. JSON
 * {@code {"type":"INSERT_TEXT","path":P,"offset":n,"text":s}}.
 */
public class InsertTextOperation extends AbstractDocumentOperation {

    public static final String TYPE = "INSERT_TEXT";

    private final int _offset;
    private final String _text;

    public InsertTextOperation(Path path, int offset, String text) {
        super(TYPE, path);
        _offset = offset;
        _text = text;
    }

    /**
     * getNode throws IllegalStateException when no node is at the path; a non-text node fails the
     * cast.
     */
    @Override
    protected void applyTo(DocumentModel model) {
        ((TextNode) getNode(model, getPath())).insertText(_offset, _text);
    }

    @Override
    public DocumentOperation reverse() {
        // Inserting "ab" at offset 3 reverses to removing two characters from offset 3.
        return new RemoveTextOperation(getPath(), _offset, _text);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put("offset", _offset);
        json.put("text", _text);
        return json;
    }
}
