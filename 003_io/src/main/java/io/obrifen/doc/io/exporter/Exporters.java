package io.obrifen.doc.io.exporter;

public class Exporters {

  public enum Type {
    DOCX, PDF
  }

  /**
   * Get an exporter with the type you want.
   * @param type The target type to export
   * @return An exporter with which to export
   */
  public static Exporter getExporter(Type type) {
    // A null type throws NullPointerException here rather than falling back to DOCX.
    if (type.equals(Type.DOCX)) {
      return new DocxExporter();
    }

    if (type.equals(Type.PDF)) {
      return new PdfExporter();
    }

    // Reached only if Type gains a constant that has no branch above.
    throw new IllegalArgumentException("Unsupported type: " + type);
  }

  /**
   * Get an exporter. The Default type is docx.
   * @return An exporter with which to export
   */
  public static Exporter getExporter() {
    return getExporter(Type.DOCX);
  }

}
