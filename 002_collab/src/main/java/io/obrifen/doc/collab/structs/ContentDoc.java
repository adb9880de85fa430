package io.obrifen.doc.collab.structs;

import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.DocOpts;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A sub-document. Only its guid and opts (gc, autoLoad, meta) are written; the other side gets a
 * new Doc with the same guid.
 */
public class ContentDoc extends AbstractContent {
    private Doc _doc;
    private Map<String, Object> _opts;

    public ContentDoc(Doc doc) {
        _doc = doc;
        _opts = new HashMap<>();
        if (!doc.isGc()) {
            _opts.put("gc", false);
        }
        if (doc.isAutoLoad()) {
            _opts.put("autoLoad", true);
        }
        if (doc.getMeta() != null) {
            _opts.put("meta", doc.getMeta());
        }
    }

    public Doc getDoc() {
        return _doc;
    }

    public void setDoc(Doc doc) {
        _doc = doc;
    }

    public Map<String, Object> getOpts() {
        return _opts;
    }

    public void setOpts(Map<String, Object> opts) {
        _opts = opts;
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public List<Object> getContent() {
        return Collections.singletonList(_doc);
    }

    @Override
    public boolean isCountable() {
        return true;
    }

    @Override
    public ContentDoc copy() {
        return new ContentDoc(createDocFromOpts(_doc.getGuid(), _opts));
    }

    @Override
    public ContentDoc splice(int offset) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public boolean mergeWith(AbstractContent right) {
        return false;
    }

    /**
     * Links the doc to its item and reports it as added, and as loaded when it should load.
     */
    @Override
    public void integrate(Transaction transaction, Item item) {
        _doc.setItem(item);
        transaction.getSubdocsAdded().add(_doc);
        if (_doc.isShouldLoad()) {
            transaction.getSubdocsLoaded().add(_doc);
        }
    }

    /**
     * A doc added in the same transaction is simply not reported; otherwise it is reported as
     * removed.
     */
    @Override
    public void delete(Transaction transaction) {
        if (transaction.getSubdocsAdded().contains(_doc)) {
            transaction.getSubdocsAdded().remove(_doc);
        } else {
            transaction.getSubdocsRemoved().add(_doc);
        }
    }

    @Override
    public void gc(StructStore store) {
    }

    @Override
    public void write(UpdateEncoder encoder, int offset) {
        encoder.writeString(_doc.getGuid());
        encoder.writeAny(_opts);
    }

    @Override
    public int getRef() {
        return 9;
    }

    /**
     * The new doc loads at once when the opts ask for shouldLoad or autoLoad.
     */
    private static Doc createDocFromOpts(String guid, Map<String, Object> opts) {
        DocOpts docOpts = new DocOpts();
        docOpts.setGuid(guid);
        docOpts.setGc(!Boolean.FALSE.equals(opts.get("gc")));
        docOpts.setAutoLoad(Boolean.TRUE.equals(opts.get("autoLoad")));
        docOpts.setMeta(opts.get("meta"));
        docOpts.setShouldLoad(Boolean.TRUE.equals(opts.get("shouldLoad")) || docOpts.isAutoLoad());
        return new Doc(docOpts);
    }

    @SuppressWarnings("unchecked")
    public static ContentDoc readContentDoc(UpdateDecoder decoder) {
        String guid = decoder.readString();
        Map<String, Object> opts = (Map<String, Object>) decoder.readAny();
        return new ContentDoc(createDocFromOpts(guid, opts));
    }
}
