/*
 * A ContentBinary holds one byte array as a single clock unit, so it never merges with a
 * neighbour. It is written with writeBuf and read back with readBuf. It needs no work on
 * integrate, delete or gc.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.Collections;
import java.util.List;

/**
 * One binary value. It has length 1 whatever the number of bytes.
 */
public class ContentBinary extends AbstractContent {
    private Uint8Array _content;

    public ContentBinary(Uint8Array content) {
        _content = content;
    }

    public void setContent(Uint8Array content) {
        _content = content;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public List<Object> getContent() {
        return Collections.singletonList(_content);
    }

    @Override
    public boolean isCountable() {
        return true;
    }

    @Override
    public ContentBinary copy() {
        // The copy shares the same Uint8Array instance; the bytes are not duplicated.
        return new ContentBinary(_content);
    }

    @Override
    public ContentBinary splice(int offset) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public boolean mergeWith(AbstractContent right) {
        // Two binaries are never joined into one item, even when they are adjacent.
        return false;
    }

    @Override
    public void integrate(Transaction transaction, Item item) {
    }

    @Override
    public void delete(Transaction transaction) {
    }

    @Override
    public void gc(StructStore store) {
    }

    @Override
    public void write(UpdateEncoder encoder, int offset) {
        // The offset is not used: with length 1 there is nothing partial to skip.
        encoder.writeBuf(_content);
    }

    @Override
    public int getRef() {
        return 3;
    }

    public static ContentBinary readContentBinary(UpdateDecoder decoder) {
        return new ContentBinary(decoder.readBuf());
    }
}
