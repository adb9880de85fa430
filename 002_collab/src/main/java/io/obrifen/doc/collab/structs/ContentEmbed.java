/*
 * Content holding a single embedded map, which takes up one unit and is countable. It cannot be
 * split or merged and is serialized as JSON.
 */
package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ContentEmbed extends AbstractContent {
    private Map<String, Object> _embed;

    public ContentEmbed(Map<String, Object> embed) {
        _embed = embed;
    }

    public Map<String, Object> getEmbed() {
        return _embed;
    }

    public void setEmbed(Map<String, Object> embed) {
        _embed = embed;
    }

    @Override
    public int getLength() {
        return 1;
    }
    public List<Object> getContent() {
        return Collections.singletonList(_embed);
    }

    public boolean isCountable(){ return true; }
    /**
     * The copy shares the same map instance, so changes to the map show in both.
     */
    public ContentEmbed copy(){ return new ContentEmbed(_embed); }
    public ContentEmbed splice(int offset) {
        throw new UnsupportedOperationException("Method not implemented");
    }
    public boolean mergeWith(AbstractContent right){ return false; }

    /**
     * Integrate, delete and gc do nothing for an embed.
     */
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
        // The offset is not used; the whole map is always written.
        encoder.writeJSON(_embed);
    }

    @Override
    public int getRef() {
        return 5;
    }

    @SuppressWarnings("unchecked")
    public static ContentEmbed readContentEmbed(UpdateDecoder decoder) {
        // The cast checks only that the decoded value is a Map; its key and value types are not
        // checked.
        return new ContentEmbed((Map<String, Object>) decoder.readJSON());
    }
}
