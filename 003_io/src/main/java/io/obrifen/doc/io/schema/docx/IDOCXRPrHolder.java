/*
 * Declares no members, so implementing it adds only a shared type.
 */
package io.obrifen.doc.io.schema.docx;

public interface IDOCXRPrHolder {
}
