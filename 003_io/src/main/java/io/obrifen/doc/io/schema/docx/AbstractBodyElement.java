package io.obrifen.doc.io.schema.docx;

/**
 * An abstract wrapper of docx body element, such as a paragraph or a table.
 *
 */
public abstract class AbstractBodyElement extends AbstractVisitable {
}
