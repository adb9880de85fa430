/*
 * Turns an operation's JSON map into the matching operation object. The "type" value picks one of
 * seven operation classes, and the other keys are read under the same names that class's toJSON
 * writes. Paths go through AbstractDocumentOperation.toPath and nodes through
 * DefaultDocumentNodeFactory.create.
 */
package io.obrifen.doc.api.impl.operation;

import io.obrifen.doc.api.DocumentOperation;
import io.obrifen.doc.api.impl.node.DefaultDocumentNodeFactory;

import java.util.Map;

/**
 * Builds operations from their JSON form (see each operation class), e.g. the operations the
 * client sends.
 */
public final class DefaultDocumentOperationFactory {

    /**
     * Private because the class has only static methods.
     */
    private DefaultDocumentOperationFactory() {
    }

    /**
     * @param json an operation's JSON
     * @return the operation
     * @throws IllegalArgumentException for an unknown type
     */
    public static DocumentOperation create(Map<?, ?> json) {
        String type = (String) json.get("type");
        // A missing type becomes the empty string, since a switch on a null String throws
        // NullPointerException; it then reaches the default and is reported as unknown.
        switch (type == null ? "" : type) {
            case InsertTextOperation.TYPE:
                return new InsertTextOperation(AbstractDocumentOperation.toPath(json.get("path")), intOf(json, "offset"),
                        (String) json.get("text"));
            case RemoveTextOperation.TYPE:
                return new RemoveTextOperation(AbstractDocumentOperation.toPath(json.get("path")), intOf(json, "offset"),
                        (String) json.get("text"));
            case InsertNodeOperation.TYPE:
                return new InsertNodeOperation(AbstractDocumentOperation.toPath(json.get("path")),
                        DefaultDocumentNodeFactory.create((Map<?, ?>) json.get("node")));
            case RemoveNodeOperation.TYPE:
                // The node is optional in the JSON; null is passed on, and applying the operation
                // records the node it actually removes.
                return new RemoveNodeOperation(AbstractDocumentOperation.toPath(json.get("path")),
                        json.get("node") == null ? null : DefaultDocumentNodeFactory.create((Map<?, ?>) json.get("node")));
            case SplitNodeOperation.TYPE:
                // properties may be null; applyProperties then gives the new sibling nothing.
                return new SplitNodeOperation(AbstractDocumentOperation.toPath(json.get("path")), intOf(json, "position"),
                        (Map<?, ?>) json.get("properties"));
            case MergeNodeOperation.TYPE:
                return new MergeNodeOperation(AbstractDocumentOperation.toPath(json.get("path")), intOf(json, "position"),
                        (Map<?, ?>) json.get("properties"));
            case SetNodeOperation.TYPE:
                return new SetNodeOperation(AbstractDocumentOperation.toPath(json.get("path")),
                        (Map<?, ?>) json.get("properties"), (Map<?, ?>) json.get("newProperties"));
            default:
                throw new IllegalArgumentException("Unknown operation type: " + type);
        }
    }

    /**
     * Any JSON number is truncated by intValue, e.g. 3.7 gives 3; a missing key fails with
     * NullPointerException.
     */
    private static int intOf(Map<?, ?> json, String key) {
        return ((Number) json.get(key)).intValue();
    }
}
