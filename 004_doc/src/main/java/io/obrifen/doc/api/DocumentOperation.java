package io.obrifen.doc.api;

import org.zkoss.json.JSONObject;

/**
 * One change of a document tree (the Slate operation set). An operation applies itself to a model
 * and gives the operation that reverses it.
 */
public interface DocumentOperation {
    /**
     * @return the operation type, e.g. {@code INSERT_TEXT}
     */
    String getType();

    /**
     * @return the path of the node the operation changes
     */
    Path getPath();

    /**
     * Applies this operation to the tree of the model.
     *
     * @param model the model whose nodes change
     */
    void apply(DocumentModel model);

    /**
     * @return the operation that undoes this one once it has been applied
     */
    DocumentOperation reverse();

    /**
     * @return the JSON form, e.g. {@code {"type":"INSERT_TEXT","path":[0,0,0],"offset":1,"text":"a"}}
     */
    JSONObject toJSON();
}
