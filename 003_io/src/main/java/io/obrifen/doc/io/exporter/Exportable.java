package io.obrifen.doc.io.exporter;

import io.obrifen.doc.api.DocumentModel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface that exportable should implement.
 */
interface Exportable {
  /**
   * Export the document model
   * @param model the document model to be exported
   * @param os output stream that the exportable will append the result on
   */
  void export(DocumentModel model, OutputStream os) throws IOException;
}
