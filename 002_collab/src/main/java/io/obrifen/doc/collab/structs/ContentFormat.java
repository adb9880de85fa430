package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.types.YText;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.Collections;
import java.util.List;

/**
 * A formatting marker in a text: from here on, key has value; a null value ends the attribute.
 * It takes one clock but is not countable, so it adds nothing to the text length.
 */
public class ContentFormat extends AbstractContent {
    private String _key;
    private Object _value;

    public ContentFormat(String key, Object value) {
        _key = key;
        _value = value;
    }

    public String getKey() {
        return _key;
    }

    public void setKey(String key) {
        _key = key;
    }

    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public List<Object> getContent() {
        return Collections.emptyList();
    }

    @Override
    public boolean isCountable() {
        return false;
    }

    @Override
    public ContentFormat copy() {
        return new ContentFormat(_key, _value);
    }

    @Override
    public ContentFormat splice(int offset) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public boolean mergeWith(AbstractContent right) {
        return false;
    }

    /**
     * Marks the parent text as formatted and turns off its search markers, whose indexes do not
     * account for formats. A root text received before getText was called is still a plain
     * AbstractType; it has no such state.
     */
    @Override
    public void integrate(Transaction transaction, Item item) {
        if (item.getParent() instanceof YText) {
            YText p = (YText) item.getParent();
            p.setSearchMarker(null);
            p.setHasFormatting(true);
        }
    }

    @Override
    public void delete(Transaction transaction) {
    }

    @Override
    public void gc(StructStore store) {
    }

    @Override
    public void write(UpdateEncoder encoder, int offset) {
        encoder.writeKey(_key);
        encoder.writeJSON(_value);
    }

    @Override
    public int getRef() {
        return 6;
    }

    public static ContentFormat readContentFormat(UpdateDecoder decoder) {
        return new ContentFormat(decoder.readKey(), decoder.readJSON());
    }
}
