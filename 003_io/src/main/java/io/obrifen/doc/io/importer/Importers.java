package io.obrifen.doc.io.importer;

/**
 * A utility to deal with supported {@link Importer}s.
 */
public class Importers {
    public enum Type {DOCX}

    /**
     * Get an {@link Importer} instance by given type.
     * @param type the importer type
     * @return an importer for the given type
     */
    public static Importer getImporter(Type type) {
        // A null type throws NullPointerException here, not IllegalArgumentException.
        if (type.equals(Type.DOCX))
            return new DocxImporter();

        // Reached only by a Type constant without a branch above, so each new Type needs its own
        // branch.
        throw new IllegalArgumentException("Unsupported type: " + type);
    }
    /**
     * Get the default {@link Importer} instance, which imports DOCX documents.
     * @return a DOCX importer
     */
    public static Importer getImporter() {
        return getImporter(Type.DOCX);
    }
}
