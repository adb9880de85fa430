package io.obrifen.doc.io.importer;

import io.obrifen.doc.api.DocumentModel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Something that can import a {@link DocumentModel} from an input stream.
 *
 */
interface Importable {
    /**
     * Builds a DocumentModel from the given stream; read failures surface as IOException.
     */
    DocumentModel imports(InputStream is) throws IOException;
}
