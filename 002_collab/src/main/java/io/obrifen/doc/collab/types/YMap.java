/*
 * Key-value map whose mutations either go to a local buffer or, once the map belongs to a
 * document, run as transactions. Before integration, set, delete and clear only touch
 * _prelimContent; integrate replays that buffer through set and then drops it. Afterwards, writes
 * go through typeMapSet and typeMapDelete inside Transaction.transact. Reads walk the inherited
 * _map of keys to Items, skip deleted items and take the last element of each item's content list
 * as the current value. callObserver reports the changed keys to observers through a YMapEvent.
 */
package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zkoss.json.JSONObject;

public class YMap<T> extends AbstractType<YMapEvent> implements Iterable<Map.Entry<String, Item>> {
    /**
     * Pending pairs kept until integrate runs; integrate sets it to null.
     */
    private Map<String, Object> _prelimContent;

    public YMap() {
        this(null);
    }

    /**
     * A null iterable gives an empty map; a repeated key keeps its last value, because put
     * replaces earlier entries.
     */
    public YMap(final Iterable<Map.Entry<String, Object>> entries) {
        super();
        _prelimContent = new HashMap<>();
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries) {
                _prelimContent.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public void integrate(final Doc y, final Item item) {
        super.integrate(y, item);
        // Each buffered pair goes through set, so it becomes a document change; replay follows
        // HashMap order, not the order the pairs were added.
        for (Map.Entry<String, Object> entry : _prelimContent.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
        _prelimContent = null;
    }

    @Override
    public YMap<T> copy() {
        return new YMap<>();
    }

    @Override
    public YMap<T> clone() {
        final YMap<T> map = new YMap<>();
        // forEach skips deleted entries; nested AbstractType values are cloned recursively, while
        // other values are shared by reference.
        forEach((value, key, ymap) -> {
            map.set(key, value instanceof AbstractType ? ((AbstractType) value)
                    .clone() : value);
        });
        return map;
    }

    @Override
    public void callObserver(final Transaction transaction, final Set<String> parentSubs) {
        super.callObserver(transaction, parentSubs);
        callTypeObservers(this, transaction, new YMapEvent(this, transaction, parentSubs));
    }

    @Override
    public JSONObject toJSON() {
        final JSONObject map = new JSONObject();
        _map.forEach((key, item) -> {
            if (!item.isDeleted()) {
                // An item can hold several values; the last one, at index length() - 1, is the
                // current value. For example, a length of 3 reads index 2.
                final Object value = item.getContent().getContent().get(item.length() - 1);
                map.put(key, value instanceof AbstractType ? ((AbstractType) value)
                        .toJSON() : value);
            }
        });
        return map;
    }

    public int size() {
        // Only items not marked deleted are counted, so size can be smaller than the number of
        // keys in _map.
        return (int) _map.entrySet().stream().filter((entry) -> !entry.getValue().isDeleted()).count();
    }

    public Iterator<String> keys() {
        return _map.keySet().stream().filter((key) -> !_map.get(key).isDeleted()).iterator();
    }

    public Iterator<T> values() {
        return _map.values().stream().filter((value) -> !value.isDeleted()).map((item) -> (T) item.getContent().getContent().get(item.length() - 1)).iterator();
    }

    public Iterator<Map.Entry<String, Item>> entries() {
        return createMapIterator(_map);
    }

    @Override
    public Iterator<Map.Entry<String, Item>> iterator() {
        return entries();
    }

    public void forEach(final YMapConsumer f) {
        _map.forEach((key, item) -> {
            if (!item.isDeleted()) {
                f.accept(item.getContent().getContent().get(item.length() - 1), key, this);
            }
        });
    }

    public void delete(final String key) {
        if (_doc != null) {
            Transaction.transact(_doc, (transaction) -> {
                typeMapDelete(transaction, this, key);
                return null;
            });
        } else {
            _prelimContent.remove(key);
        }
    }

    /**
     * The given value is returned on both paths, whether it is buffered or written in a
     * transaction.
     */
    public <E> E set(final String key, final E value) {
        if (_doc != null) {
            Transaction.transact(_doc, (transaction) -> {
                typeMapSet(transaction, this, key, value);
            });
        } else {
            _prelimContent.put(key, value);
        }

        return value;
    }

    public T get(final String key) {
        return (T) typeMapGet(this, key);
    }

    public boolean has(final String key) {
        return typeMapHas(this, key);
    }

    public void clear() {
        if (_doc != null) {
            Transaction.transact(_doc, (transaction) -> {
                // All live keys are deleted inside one transaction instead of one transaction per
                // key.
                forEach((value, key, ymap) -> {
                    typeMapDelete(transaction, ymap, key);
                });
                return null;
            });
        } else {
            _prelimContent.clear();
        }
    }

    @Override
    public void write(final UpdateEncoder encoder) {
        // Type ref 1 marks a map in the encoded form; readYMap reads nothing more and returns an
        // empty map.
        encoder.writeTypeRef(1);
    }

    public static YMap<?> readYMap(final UpdateDecoder decoder) {
        return new YMap<>();
    }
}
