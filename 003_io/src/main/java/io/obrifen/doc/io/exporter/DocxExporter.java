package io.obrifen.doc.io.exporter;

import io.obrifen.doc.api.DocumentModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of Docx exporter. This class is package-private, to retrieve the instance of
 * this class, consumers should invoke Exporters.
 */
class DocxExporter implements Exporter {

  private static final Logger log = LoggerFactory.getLogger(DocxExporter.class);

  @Override
  public void export(DocumentModel model, OutputStream os) throws IOException {
    new DocxExportVisitor().export(model, os);
  }

  @Override
  public void export(DocumentModel model, File file) throws IOException {
    // After an export that succeeds, os is closed in the try, so a failure to close reaches the
    // caller. After one that fails, close failures are only logged, so the exception from export
    // is never hidden by one from close. os stays null if the file cannot be opened, and then
    // nothing is closed.
    OutputStream os = null;
    try {
      os = new FileOutputStream(file);
      export(model, os);
      os.close();
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (Exception e) {
          log.error("Failed to close output stream", e);
        }
      }
    }
  }

}
