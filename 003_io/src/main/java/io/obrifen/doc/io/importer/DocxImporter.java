/*
 * Builds a DocumentModel from DOCX data by passing an input stream to a new DocxImportVisitor on
 * every call. The File and URL overloads open the stream themselves and close it once the import
 * returns or throws. The InputStream overload leaves closing to its caller.
 */
package io.obrifen.doc.io.importer;

import io.obrifen.doc.api.DocumentModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DOCX importer which implements {@link Importer}.
 *
 */
class DocxImporter implements Importer {
    private static final Logger log = LoggerFactory.getLogger(DocxImporter.class);

    @Override
    public DocumentModel imports(InputStream is) throws IOException {
        return new DocxImportVisitor().imports(is);
    }

    @Override
    public DocumentModel imports(File file) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return new DocxImportVisitor().imports(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // A close failure is only logged, so it neither hides an exception thrown by
                    // the import nor discards a model that was already returned.
                    log.error("Failed to close input stream", e);
                }
            }
        }
    }

    @Override
    public DocumentModel imports(URL url) throws IOException {
        InputStream is = null;
        try {
            is = url.openStream();
            return new DocxImportVisitor().imports(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    log.error("Failed to close input stream", e);
                }
            }
        }
    }
}
