package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.DocumentNodeVisitor;
import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.DocumentOperationBatch;
import io.obrifen.doc.api.impl.model.DefaultDocumentModel;
import io.obrifen.doc.api.impl.operation.AbstractDocumentOperation;
import io.obrifen.doc.api.impl.operation.DefaultDocumentOperationFactory;
import io.obrifen.doc.api.impl.util.ObjectMapperUtil;

import java.util.Arrays;
import java.util.Collection;

/**
 * Represents an abstract base class for the top and bottom margins of a page in a document. A change
 * made inside one margin is replayed on every other margin of the same kind in the model.
 */
public abstract class AbstractDocumentPageMarginNode extends AbstractDocumentNode {

  protected AbstractDocumentPageMarginNode() {
    super();
  }

  protected AbstractDocumentPageMarginNode(Collection<DocumentNode> children) {
    super(children);
  }

  @Override
  public void onDescendantChange(DocumentOperationBatch batch) {
    super.onDescendantChange(batch);
    DefaultDocumentModel model = getModel();
    if (model == null) return;
    AbstractDocumentPageMarginNode thisMargin = this;
    // Every operation of the batch is replayed on the other margins, in order.
    for (DocumentOperation batchOperation : batch.getOperations()) {
      AbstractDocumentOperation operation = (AbstractDocumentOperation) batchOperation;
      // The operation is turned into a map once, and each copy overwrites only its "path" entry
      // before the factory rebuilds it.
      var map = ObjectMapperUtil.toMap(operation);
      model.getRoot().accept(new DocumentNodeVisitor<Void>() {
        @Override
        public Void visit(DocumentNode node) {
          if (node instanceof AbstractDocumentPageMarginNode margin) {
            // Margins of another class, such as a header when this is a footer, are skipped, as is
            // this margin. Returning without visiting children also keeps the walk out of every
            // margin's subtree.
            if (!(margin.getClass().equals(thisMargin.getClass())) || margin == thisMargin) {
              return null;
            }
            // rebase the operation's path onto the other margin: the part below this margin goes
            // after the other margin's path. For example, path [0,2,1,3] with this margin at [0,2]
            // and the other at [5,0,1] gives [5,0,1,1,3].
            int[] marginPath = model.getPath(margin);
            int depth = model.getPath(thisMargin).length;
            int[] path = Arrays.copyOf(marginPath, marginPath.length + operation.getPath().length - depth);
            System.arraycopy(operation.getPath(), depth, path, marginPath.length, path.length - marginPath.length);
            map.put("path", path);
            DocumentOperation newOperation = DefaultDocumentOperationFactory.create(map);
            // If the factory cannot rebuild the operation, that margin is left unchanged.
            if (newOperation == null) {
              return null;
            }
            newOperation.apply(model);
            return null;
          }
          node.visitChildren(this);
          return null;
        }
      });
    }
  }
}
