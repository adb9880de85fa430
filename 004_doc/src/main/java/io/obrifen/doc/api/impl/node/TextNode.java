package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.Path;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.node.style.TextStyle;
import io.obrifen.doc.api.impl.operation.InsertTextOperation;
import io.obrifen.doc.api.impl.operation.RemoveTextOperation;

/**
 * A run of text with one {@link TextStyle}. Its text changes through {@link #insertText},
 * {@link #removeText} and {@link #setText}, recorded as operations when the node is in a
 * model's tree.
 */
public class TextNode extends InlineNode<TextStyle> {

	static final String TYPE = "text";

	private String _text;

	public TextNode(String text) {
		this(TextStyle.DEFAULT, text);
	}

	public TextNode(TextStyle style, String text) {
		super(style);
		_text = text == null ? "" : text;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	public String getText() {
		return _text;
	}

	/**
	 * Inserts text at offset: "abc" with insertText(1, "X") gives "aXbc".
	 *
	 * @param offset from 0 to the text length
	 * @param text the text to insert
	 */
	public void insertText(int offset, String text) {
		if (offset < 0 || offset > _text.length()) {
			throw new IndexOutOfBoundsException("Offset " + offset + " out of 0.." + _text.length());
		}
		if (text.isEmpty()) {
			return;
		}
		Path path = getRecordingPath();
		if (path != null) {
			getModel().apply(new InsertTextOperation(path, offset, text));
		} else {
			_text = _text.substring(0, offset) + text + _text.substring(offset);
		}
	}

	/**
	 * Removes length characters from offset: "abcd" with removeText(1, 2) gives "ad".
	 *
	 * @param offset from 0 to the text length
	 * @param length the number of characters to remove
	 */
	public void removeText(int offset, int length) {
		String removed = _text.substring(offset, offset + length);
		if (removed.isEmpty()) {
			return;
		}
		Path path = getRecordingPath();
		if (path != null) {
			getModel().apply(new RemoveTextOperation(path, offset, removed));
		} else {
			_text = _text.substring(0, offset) + _text.substring(offset + length);
		}
	}

	/**
	 * Replaces the whole text (one removal and one insertion, in one batch).
	 */
	public void setText(String text) {
		DefaultDocumentModel model = getModel();
		Runnable replace = () -> {
			removeText(0, _text.length());
			insertText(0, text);
		};
		if (model != null) {
			model.runBatch(replace);
		} else {
			replace.run();
		}
	}

	/**
	 * Splits the text at offset: this node keeps the text before it, and a new next sibling with
	 * the same style takes the rest.
	 *
	 * @param offset from 0 to the text length
	 * @return the new next sibling
	 */
	@Override
	public TextNode split(int offset) {
		return (TextNode) super.split(offset);
	}

	@Override
	public <R> R accept(DocumentNodeVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
