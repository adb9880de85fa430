/*
 * Exposes the XmlBeans element that each wrapper reads and writes.
 */
package io.obrifen.doc.io.schema.docx;

import org.apache.xmlbeans.XmlObject;

public interface ICTElement {
    XmlObject getCT();
}
