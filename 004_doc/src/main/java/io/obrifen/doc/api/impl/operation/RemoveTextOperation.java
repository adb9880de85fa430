package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentModel;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.node.TextNode;

import org.zkoss.json.JSONObject;

/**
 * Removes text at an offset of the text node at the path; as many characters as the text has.
 * The characters actually removed are kept for the reverse. JSON
 * {@code {"type":"REMOVE_TEXT","path":P,"offset":n,"text":s}}.
 */
public class RemoveTextOperation extends AbstractDocumentOperation {

    public static final String TYPE = "REMOVE_TEXT";

    private final int _offset;
    private String _text;

    public RemoveTextOperation(Path path, int offset, String text) {
        super(TYPE, path);
        _offset = offset;
        _text = text;
    }

    @Override
    protected void applyTo(DocumentModel model) {
        TextNode node = (TextNode) getNode(model, getPath());
        _text = node.getText().substring(_offset, _offset + _text.length());
        node.removeText(_offset, _text.length());
    }

    @Override
    public DocumentOperation reverse() {
        return new InsertTextOperation(getPath(), _offset, _text);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        json.put("offset", _offset);
        json.put("text", _text);
        return json;
    }
}
