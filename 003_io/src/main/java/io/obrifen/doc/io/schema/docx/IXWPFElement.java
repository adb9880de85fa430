/*
 * Adds access to a wrapped XWPF object and its parent element on top of ICTElement.
 */
package io.obrifen.doc.io.schema.docx;

public interface IXWPFElement extends ICTElement {
    Object getXWPF();
    IXWPFElement getParent();
}
