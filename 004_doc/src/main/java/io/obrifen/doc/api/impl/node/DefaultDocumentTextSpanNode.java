/*
 * Holds a run of text as a leaf node and turns text and style edits into operation batches. Text
 * edits change the string at once and, when the node belongs to a model, record an add or remove
 * operation with this node's path inside the model's batched listener notification. Style edits
 * over a range first split the span through its parent so the range becomes a node of its own,
 * then style that node. split and merge move text between this span and a sibling.
 */
package io.obrifen.doc.api.impl.node;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.DocumentNodeStyle;
import io.obrifen.doc.api.DocumentOperationBatch;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.node.style.DefaultDocumentNodeStyleFactory;
import io.obrifen.doc.api.impl.node.style.DefaultDocumentTextSpanNodeStyle;
import io.obrifen.doc.api.impl.operation.DefaultDocumentAddTextOperation;
import io.obrifen.doc.api.impl.operation.DefaultDocumentOperationBatch;
import io.obrifen.doc.api.impl.operation.DefaultDocumentRemoveTextOperation;
import io.obrifen.doc.api.impl.util.ObjectMapperUtil;

import java.util.function.Supplier;

import org.zkoss.zk.ui.UiException;

/**
 * Represents a span of text within a document model. This is the most basic container for text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultDocumentTextSpanNode extends AbstractDocumentNode {
  private String _text;

  public DefaultDocumentTextSpanNode(String text) {
    this(new DefaultDocumentTextSpanNodeStyle.Builder().build(), text);
  }

  /**
   * Top level leaf node for the document model text content.
   *
   * @see AbstractDocumentNode#AbstractDocumentNode(DocumentNodeStyle)
   */
  @JsonCreator
  public DefaultDocumentTextSpanNode(@JsonProperty("style") DefaultDocumentTextSpanNodeStyle style,
      @JsonProperty("text") String text) {
    super(style);
    _text = text;
  }

  @Override
  String getType() {
    return null;
  }

  public String getText() {
    return _text;
  }

  /**
   * offset must lie between 0 and the current length or substring throws; for example "abc" with
   * offset 1 and "X" gives "aXbc". Without a model the text still changes but null is returned
   * instead of a batch.
   */
  public DefaultDocumentOperationBatch addText(int offset, String text) {
    _text = _text.substring(0, offset) + text + _text.substring(offset);
    DefaultDocumentModel model = getModel();
    if (model == null) return null;
    var batch = new DefaultDocumentOperationBatch();
    model.batchNotifyListeners(() -> {
      batch.addOperation(new DefaultDocumentAddTextOperation(model.getPath(this), offset, text));
      return batch;
    });
    return batch;
  }


  /**
   * Only the length of text is used to cut, starting at offset, while the text itself is stored in
   * the operation; for example "aXbc" with offset 1 and "X" gives "abc".
   */
  public DefaultDocumentOperationBatch removeText(int offset, String text) {
    _text = _text.substring(0, offset) + _text.substring(offset + text.length());
    DefaultDocumentModel model = getModel();
    if (model == null) return null;
    var batch = new DefaultDocumentOperationBatch();
    model.batchNotifyListeners(() -> {
      batch.addOperation(new DefaultDocumentRemoveTextOperation(model.getPath(this), offset, text));
      return batch;
    });
    return batch;
  }

  public DefaultDocumentOperationBatch addStyle(DocumentNodeStyle style, int startOffset,
      int endOffset) {
    DefaultDocumentModel model = getModel();
    var batch = new DefaultDocumentOperationBatch();
    Supplier<DocumentOperationBatch> action = () -> {
      AbstractDocumentNode parent = getParent();
      DefaultDocumentTextSpanNode node = this;
      // Splitting moves the text before startOffset into a new previous sibling, so this node
      // keeps the text from startOffset on, where the end falls at endOffset - startOffset.
      if (startOffset > 0) {
        batch.addAllOperations(
            parent.splitChildToPreviousChild(parent.getChildIndex(this), startOffset));
      }

      // A second split happens only when the range ends inside the remaining text. For "abcdef"
      // with range 2 to 4, the first split leaves "cdef" here, the second at 2 moves "cd" into a
      // new previous sibling, which becomes the styled node while this node keeps "ef".
      if (endOffset - startOffset > 0 && endOffset - startOffset < _text.length()) {
        batch.addAllOperations(
            parent.splitChildToPreviousChild(parent.getChildIndex(this), endOffset - startOffset));
        node = (DefaultDocumentTextSpanNode) parent.getChild(parent.getChildIndex(this) - 1);
      }
      batch.addAllOperations(node.addStyle(style));
      return batch;
    };

    // Without a model the same steps run directly, with no listener notification around them.
    if (model == null) {
      action.get();
    } else {
      model.batchNotifyListeners(action);
    }

    return batch;
  }

  public DefaultDocumentOperationBatch removeStyle(DocumentNodeStyle style, int startOffset,
      int endOffset) {
    DefaultDocumentModel model = getModel();
    var batch = new DefaultDocumentOperationBatch();
    Supplier<DocumentOperationBatch> action = () -> {
      AbstractDocumentNode parent = getParent();
      DefaultDocumentTextSpanNode node = this;
      // Same splitting as addStyle, so the node losing the style covers just startOffset to
      // endOffset.
      if (startOffset > 0) {
        batch.addAllOperations(
            parent.splitChildToPreviousChild(parent.getChildIndex(this), startOffset));
      }

      if (endOffset - startOffset > 0 && endOffset - startOffset < _text.length()) {
        batch.addAllOperations(
            parent.splitChildToPreviousChild(parent.getChildIndex(this), endOffset - startOffset));
        node = (DefaultDocumentTextSpanNode) parent.getChild(parent.getChildIndex(this) - 1);
      }

      batch.addAllOperations(node.removeStyle(style));
      return batch;
    };

    if (model == null) {
      action.get();
    } else {
      model.batchNotifyListeners(action);
    }
    return batch;
  }

  @Override
  public void beforeChildAdded(DocumentNode child) {
    throw new UiException("DefaultDocumentTextSpanNode cannot have children");
  }

  @Override
  public void beforeChildRemoved(DocumentNode child) {
    throw new UiException("DefaultDocumentTextSpanNode cannot have children");
  }

  @Override
  AbstractDocumentNode split(int position) {
    // The style is rebuilt from a map of this node's style, so the new span gets its own style
    // object of the span style class.
    var style = getStyle() == null ? null
        : (DefaultDocumentTextSpanNodeStyle) DefaultDocumentNodeStyleFactory
            .create(ObjectMapperUtil.toMap(getStyle()), this.getClass());
    // The new span takes the text before position and this node keeps the rest; "abcdef" split at
    // 2 returns "ab" and leaves "cdef".
    var prev = new DefaultDocumentTextSpanNode(style, _text.substring(0, position));
    _text = _text.substring(position);
    return prev;
  }

  @Override
  int merge(AbstractDocumentNode node) {
    // The returned value is the old length, the offset where the appended text starts; "ab" merged
    // with "cd" returns 2. node must be a text span or the cast throws.
    var position = this._text.length();
    _text += ((DefaultDocumentTextSpanNode) node)._text;
    return position;
  }

}
