package io.obrifen.doc.io.importer;

import io.obrifen.doc.api.DocumentModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A utility to import word file source to {@link DocumentModel}, which
 * also defines the common interface to import different types of word file source to document model.
 *
 * @see Importers
 */
public interface Importer {
    /**
     * Import word data from given input stream.
     * @param is input stream to read from.
     * @return imported DocumentModel
     * @throws IOException if reading fails
     */
    DocumentModel imports(InputStream is) throws IOException;
    /**
     * Import word data from the given file.
     */
    DocumentModel imports(File file) throws IOException;
    /**
     * Import word data from the content at the given URL.
     */
    DocumentModel imports(URL url) throws IOException;
}
