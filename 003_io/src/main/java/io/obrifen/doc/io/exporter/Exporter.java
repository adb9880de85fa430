package io.obrifen.doc.io.exporter;

import io.obrifen.doc.api.DocumentModel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface that represents exporter. Consumers can use this interface to make a document
 * model transform into an OutputStream. Consumers should call Exporters to retrieve the instance of
 * this interface, then the corresponding exporter will be returned.
 */
public interface Exporter {

  /**
   * Exports the passed document model into the passed output stream.
   * @param model the document model to be transformed
   * @param os the output stream that the exporter will use
   * @throws IOException If an error occurs during transformation
   */
  void export(DocumentModel model, OutputStream os) throws IOException;

  /**
   * Exports the passed document model into the passed file.
   * @param model the document model to be transformed
   * @param file the target file that the exporter will write the result into.
   * @throws IOException If an error occurs during transformation
   */
  void export(DocumentModel model, File file) throws IOException;
  
}
