/*
 * Base of the shared types: it holds a chain of Items starting at _start for list content, a
 * key-to-Item map for map content, the owning Doc and Item, a cached length and two event
 * handlers. The static helpers walk the chain through getRight and count only countable,
 * non-deleted items, which turns a visible index into an item and an offset. Writes build new
 * Items whose ID uses the local client id and the store's current clock for it, then integrate
 * them into the transaction. Index-based reads and edits first ask ArraySearchMarker.findMarker
 * for a cached position to start nearer the target, and edits report their shift through
 * updateMarkerChanges. callTypeObservers records each event for the type and every ancestor in the
 * transaction before firing the type's own listeners.
 */
package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.lib0.TriConsumer;
import io.obrifen.doc.collab.lib0.TriFunction;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.structs.AbstractContent;
import io.obrifen.doc.collab.structs.ContentAny;
import io.obrifen.doc.collab.structs.ContentBinary;
import io.obrifen.doc.collab.structs.ContentDoc;
import io.obrifen.doc.collab.structs.ContentType;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.EventHandler;
import io.obrifen.doc.collab.utils.ID;
import io.obrifen.doc.collab.utils.Snapshot;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateEncoder;
import io.obrifen.doc.collab.utils.YEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Base class of the shared types, with static helpers for list and map operations.
 */
public class AbstractType<E extends YEvent> {

    /**
     * Item that holds this type inside its parent; null for a root type, and that null is where
     * getParent, callTypeObservers and isParentOf stop climbing.
     */
    private Item _item = null;
    /**
     * Newest Item per key; deleted Items stay in the map, so every reader checks isDeleted, and
     * earlier values for a key are reached through getLeft.
     */
    protected Map<String, Item> _map = new HashMap<>();
    /**
     * Head of the item chain, including deleted and non-countable items.
     */
    private Item _start = null;
    protected Doc _doc = null;

    /**
     * Visible element count kept through setLength; typeListSlice resolves negative indices with
     * it and typeListInsertGenerics uses it as the upper bound.
     */
    protected int _length = 0;
    /**
     * Listeners for events raised on this type itself, fired by callTypeObservers.
     */
    private final EventHandler<E> _eH = new EventHandler<>();
    /**
     * Listeners that take a list of events from this type and its descendants; nothing in this
     * class fires them.
     */
    private final EventHandler<List<E>> _dEH = new EventHandler<>();
    /**
     * Null turns markers off: findMarker then returns null and walks start at _start.
     */
    protected List<ArraySearchMarker> _searchMarker = null;
    public Item getItem() {
        return _item;
    }

    public Map<String, Item> getMap() {
        return _map;
    }

    public void setMap(Map<String, Item> map) {
        _map = map;
    }

    public Item getStart() {
        return _start;
    }

    public void setStart(Item start) {
        _start = start;
    }

    public Doc getDoc() {
        return _doc;
    }

    public int length() {
        return _length;
    }

    public void setLength(int length) {
        _length = length;
    }


    public EventHandler<List<E>> getDeepEventHandler() {
        return _dEH;
    }

    public List<ArraySearchMarker> getSearchMarker() {
        return _searchMarker;
    }

    /**
     * Returns the parent type, or null if this type has no item.
     */
    public AbstractType getParent() {
        // The cast assumes an item's parent is always an AbstractType.
        return _item != null ? (AbstractType) _item.getParent() : null;
    }

    /**
     * Integrate this type into the Yjs instance.
     * @param y
     * @param item
     */
    public void integrate(Doc y, Item item) {
        this._doc = y;
        this._item = item;
    }

    /**
     * Should return a deep copy of this type.
     */
    public AbstractType copy() {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public AbstractType clone() {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public void write(UpdateEncoder encoder) { }

    /**
     *
     * @return Returns the first non-deleted item
     */
    public Item getFirst() {
        // Skips deleted items only, so a non-countable item can be returned.
        Item n = this._start;
        while (n != null && n.isDeleted()) {
            n = (Item) n.getRight();
        }
        return n;
    }

    /**
     * Creates YEvent and calls all type observers.
     * Must be implemented by each type.
     * @param transaction
     * @param parentSubs
     */
    public void callObserver(Transaction transaction, Set<String> parentSubs) {
        // Remote transactions drop all cached markers, so later lookups rebuild them from _start;
        // the local helpers below adjust markers themselves through updateMarkerChanges.
        if (!transaction.isLocal() && this._searchMarker != null) {
            this._searchMarker.clear();
        }
    }

    /**
     * Observe all events that are created on this type.
     *
     * @param f
     */
    public void observe(Consumer<E> f) {
        // Both observe overloads add to the same handler _eH.
        EventHandler.addEventHandlerListener(this._eH, f);
    }




    /**
     * Observe all events that are created on this type.
     *
     * @param f
     */
    public void observe(BiConsumer<E, Transaction> f) {
        EventHandler.addEventHandlerListener(this._eH, f);
    }

    /**
     * Observe all events that are created by this type and its children.
     *
     * @param f
     */
    public void observeDeep(BiConsumer<List<E>, Transaction> f) {
        EventHandler.addEventHandlerListener(this._dEH, f);
    }

    /**
     * Unregister an observer function
     * @param f
     */
    public void unobserve(BiConsumer<E, Transaction> f) {
        // Removal matches the registered function object, so pass the same instance given to
        // observe.
        EventHandler.removeEventHandlerListener(this._eH, f);
    }

    /**
     * Unregister an observer function
     * @param f
     */
    public void unobserveDeep(BiConsumer<List<E>, Transaction> f) {
        EventHandler.removeEventHandlerListener(this._dEH, f);
    }

    public Object toJSON() {
        return null;
    }

    /**
     * Helper for retrieving the children.
     * @param t
     * @return All child items, including deleted ones
     */
    public static List<Item> getTypeChildren(AbstractType t) {
        // Lists every item in chain order, deleted and non-countable ones too, unlike the typeList
        // readers.
        List<Item> arr = new ArrayList<>();
		for (Item s = t._start; Objects.nonNull(s); s = (Item) s.getRight()) {
		    arr.add(s);
        }
		return arr;
    }

    /**
     *  Call event listeners with an event. This will also add an event to all
     *  parents (for `.observeDeep` handlers).
     *
     * @param type the type which observers will be called
     * @param transaction
     * @param event
     */
    public static <T extends  YEvent> void callTypeObservers(AbstractType type, Transaction transaction, T event) {
        // The loop below reassigns type, so the originating type is kept here for the final
        // listener call.
        AbstractType changedType = type;
        Map<AbstractType, List<YEvent>> changedParentTypes = transaction.getChangedParentTypes();
        while (true) {

            // The event is appended to the list for this type and for each ancestor up to the
            // root, creating a list on first use; deep listeners are not called here.
            changedParentTypes.computeIfAbsent(type, k -> new ArrayList<>()).add(event);
            if (type._item == null) {
                break;
            }
            type = (AbstractType) type._item.getParent();


        }

        EventHandler.callEventHandlerListeners(changedType._eH, event, transaction);
    }

    public static List<Object> typeListSlice(AbstractType type, int start, int end) {
        // Negative bounds count back from the end: with length 10, start -3 becomes 7 and end -1
        // becomes 9, so len is 2.
        if (start < 0) {
            start = type._length + start;
        }
        if (end < 0) {
            end = type._length + end;
        }
        // If end is not past start, len is at most 0 and the result is empty.
        int len = end - start;
        List<Object> cs = new ArrayList<>();
        Item n = type._start;
        while (n != null && len > 0) {
            if (n.isCountable() && !n.isDeleted()) {
                List<Object> c = n.getContent().getContent();
                // An item lying wholly before start is skipped by reducing start; with content
                // sizes 3 and 4, start 5 and end 7 (len 2), the first item turns start into 2 and
                // the second yields its elements 2 and 3.
                if (c.size() <= start) {
                    start -= c.size();
                } else {
                    for (int i = start; i < c.size() && len > 0; len--, i++) {
                        cs.add(c.get(i));
                    }
                    // Later items are copied from their first element.
                    start = 0;
                }
            }
            n = (Item) n.getRight();
        }
        return cs;
    }

    public static List<Object> typeListToArray(AbstractType type) {
        List<Object> cs = new ArrayList<>();
        Item n = type._start;
        while (n != null) {
            if (n.isCountable() && !n.isDeleted()) {
                List<Object> c = n.getContent().getContent();
                cs.addAll(c);
            }
            n = (Item) n.getRight();
        }
        return cs;
    }

    public static List<Object> typeListToArraySnapshot(AbstractType type, Snapshot snapshot) {
        List<Object> cs = new ArrayList<>();
        Item n = type._start;
        while (n != null) {
            // Visibility is judged against the snapshot rather than current deletion, so items
            // deleted after the snapshot still appear.
            if (n.isCountable() && Snapshot.isVisible(n, snapshot)) {
                List<Object> c = n.getContent().getContent();
                cs.addAll(c);
            }
            n = (Item) n.getRight();
        }
        return cs;
    }

    public static <T extends AbstractType> void typeListForEach(T type, TriConsumer<Object, Integer, T> f) {
        // index counts single elements across items, not items, so an item with 3 elements passes
        // indices 0, 1 and 2.
        int index = 0;
        Item n = type.getStart();

        while (n != null) {
            if (n.isCountable() && !n.isDeleted()) {
                List<Object> c = n.getContent().getContent();
                for (int i = 0; i < c.size(); i++) {
                    f.accept(c.get(i), index++, type);
                }
            }
            n = (Item) n.getRight();
        }
    }

    public static <C, R> List<R> typeListMap(AbstractType type, TriFunction<C, Number, AbstractType, R> f) {
        List<R> result = new ArrayList<>();
        // The element is cast unchecked to C and the index is handed over as a Number.
        typeListForEach(type, (c, i, t) -> result.add(f.apply((C) c, i, type)));
        return result;
    }

    public static Iterator<?> typeListCreateIterator(AbstractType type) {
        // Lazy iterator: n is the next item to load and currentContent the elements of the loaded
        // item, read through currentContentIndex.
        return new Iterator<Object>() {
            Item n = type._start;
            List<Object> currentContent = null;
            int currentContentIndex = 0;

            @Override
            public boolean hasNext() {
                // Skips only deleted items, so an item with no remaining elements can still make
                // this return true.
                while (n != null && n.isDeleted()) {
                    n = (Item) n.getRight();
                }
                return n != null || (currentContent != null && currentContentIndex < currentContent.size());
            }

            @Override
            public Object next() {
                // Loads the next non-deleted item once the current content is used up and moves n
                // past it.
                while (n != null && (currentContent == null || currentContentIndex >= currentContent.size())) {
                    while (n != null && n.isDeleted()) {
                        n = (Item) n.getRight();
                    }
                    if (n == null) {
                        // When the chain ends, null is returned instead of a
                        // NoSuchElementException.
                        return null;
                    }
                    currentContent = n.getContent().getContent();
                    currentContentIndex = 0;
                    n = (Item) n.getRight();
                }
                return currentContent != null ? currentContent.get(currentContentIndex++) : null;
            }
        };
    }

    public static void typeListForEachSnapshot(AbstractType type, TriConsumer<Object, Integer, AbstractType> f, Snapshot snapshot) {
        int index = 0;
        Item n = type._start;

        while (n != null) {
            if (n.isCountable() && Snapshot.isVisible(n, snapshot)) {
                List<Object> c = n.getContent().getContent();
                for (int i = 0; i < c.size(); i++) {
                    f.accept(c.get(i), index++, type);
                }
            }
            n = (Item) n.getRight();
        }
    }

    public static Object typeListGet(AbstractType type, int index) {
        // A marker gives an item and its visible index, so the walk starts there with a relative
        // index: a marker at index 10 and a request for 13 leave index 3.
        ArraySearchMarker marker = ArraySearchMarker.findMarker(type, index);
        Item n = type._start;
        if (marker != null) {
            n = marker.getP();
            index -= marker.getIndex();
        }
        for (; n != null; n = (Item) n.getRight()) {
            if (!n.isDeleted() && n.isCountable()) {
                // The target lies inside this item; otherwise the whole item is skipped.
                if (index < n.length()) {
                    return n.getContent().getContent().get(index);
                }
                index -= n.length();
            }
        }
        // Null when index is at or beyond the visible length.
        return null;
    }

    public static void typeListInsertGenericsAfter(Transaction transaction, AbstractType parent, Item referenceItem, List<?> content) {
        // AtomicReference lets the packJsonContent lambda move left forward as each new item is
        // integrated.
        AtomicReference<Item> left = new AtomicReference<>(referenceItem);
        Doc doc = transaction.getDoc();
        int ownClientId = doc.getClientID();
        StructStore store = doc.getStore();
        // right is fixed for the whole call, so every new item goes between the growing left and
        // the same right, keeping content order.
        Item right = referenceItem == null ? parent._start : (Item) referenceItem.getRight();
        // Consecutive JSON-like values collect here and become one ContentAny item.
        AtomicReference<List<Object>> jsonContent = new AtomicReference<>(new ArrayList<>());

        // Flushes the collected JSON values into a single ContentAny item
        Runnable packJsonContent = () -> {
            if (!jsonContent.get().isEmpty()) {
                left.set(new Item(
                        ID.createID(ownClientId, StructStore.getState(store, ownClientId)),
                        left.get(),
                        left.get() != null ? left.get().getLastId() : null,
                        right,
                        right != null ? right.getId() : null,
                        parent, null,
                        new ContentAny(jsonContent.get())
                ));
                left.get().integrate(transaction, 0);
                // A new buffer is needed because the old list now belongs to the ContentAny just
                // integrated.
                jsonContent.set(new ArrayList<>());
            }
        };

        // Order is kept by runs: [1, 2, doc, "a"] becomes ContentAny[1, 2], then ContentDoc, then
        // ContentAny["a"].
        for (Object c : content) {
            // Null is stored as a JSON value, in the same run as its neighbours.
            if (c == null) {
                jsonContent.get().add(c);
            } else if (c instanceof Number || c instanceof Map || c instanceof Boolean || c instanceof Collection
                    || c instanceof String || c.getClass().isArray()) {
                jsonContent.get().add(c);
            } else {
                // The pending JSON run is integrated first so it lands before this value.
                packJsonContent.run();

                if (c instanceof Uint8Array) {
                    Item leftItem = left.get();
                    left.set(new Item(
                            ID.createID(ownClientId, StructStore.getState(store, ownClientId)),
                            leftItem,
                            leftItem != null ? leftItem.getLastId() : null,
                            right,
                            right != null ? right.getId() : null,
                            parent, null,
                            new ContentBinary((Uint8Array) c)
                    ));
                    left.get().integrate(transaction, 0);
                } else if (c instanceof Doc) {
                    Item leftItem = left.get();
                    left.set(new Item(
                            ID.createID(ownClientId, StructStore.getState(store, ownClientId)),
                            leftItem,
                            leftItem != null ? leftItem.getLastId() : null,
                            right,
                            right != null ? right.getId() : null,
                            parent, null,
                            new ContentDoc((Doc) c)
                    ));
                    left.get().integrate(transaction, 0);
                } else if (c instanceof AbstractType) {
                    Item leftItem = left.get();
                    left.set(new Item(
                            ID.createID(ownClientId, StructStore.getState(store, ownClientId)),
                            leftItem,
                            leftItem != null ? leftItem.getLastId() : null,
                            right,
                            right != null ? right.getId() : null,
                            parent, null,
                            new ContentType((AbstractType) c)
                    ));
                    left.get().integrate(transaction, 0);
                } else {
                    // Items already integrated earlier in the loop stay in place when this throws.
                    throw new IllegalArgumentException("Unexpected content type in insert operation");
                }
            }
        }
        // Integrates the trailing JSON run, if any.
        packJsonContent.run();
    }

    public static void typeListInsertGenerics(Transaction transaction, AbstractType parent, int index, List<?> content) {
        // index may equal _length, which appends; negative indices are not checked here.
        if (index > parent._length) {
            throw new IllegalArgumentException("Length exceeded!");
        }
        // Index 0 inserts before the head with no walk.
        if (index == 0) {
            if (parent._searchMarker != null) {
                ArraySearchMarker.updateMarkerChanges(parent._searchMarker, index, content.size());
            }
            typeListInsertGenericsAfter(transaction, parent, null, content);
            return;
        }
        // The original index is kept for the marker update, since index turns relative to the
        // marker below.
        int startIndex = index;
        ArraySearchMarker marker = ArraySearchMarker.findMarker(parent, index);
        Item n = parent._start;
        if (marker != null) {
            n = marker.getP();
            index -= marker.getIndex();

            // A marker exactly at the target steps back to the previous item and sets index to
            // that item's visible length, so the walk stops on it and inserts after its end; with
            // no previous item, n is null and the content goes to the head.
            if (index == 0) {
                n = n.getPrev();
                index += (n != null && !n.isDeleted() && n.isCountable()) ? n.length() : 0;
            }
        }
        for (; n != null; n = (Item) n.getRight()) {
            if (!n.isDeleted() && n.isCountable()) {
                // The position falls inside n or at its end.
                if (index <= n.length()) {
                    if (index < n.length()) {
                        // Splits n at that clock so the new content goes after the first index
                        // elements of n; with 5 elements at clocks 10 to 14 and index 2, the split
                        // is at clock 12.
                        StructStore.getItemCleanStart(transaction, ID.createID(n.getId().getClient(), n.getId().getClock() + index));
                    }
                    break;
                }
                index -= n.length();
            }
        }
        if (parent._searchMarker != null) {
            // Markers at or after startIndex shift by the inserted count before the new items are
            // integrated.
            ArraySearchMarker.updateMarkerChanges(parent._searchMarker, startIndex, content.size());
        }
        typeListInsertGenericsAfter(transaction, parent, n, content);
    }

    public static void typeListPushGenerics(Transaction transaction, AbstractType parent, List<?> content) {
        List<ArraySearchMarker> searchMarker = parent._searchMarker;
        ArraySearchMarker marker = null;
        if (searchMarker != null) {
            // Starts from the marker with the largest index to shorten the walk to the end.
            marker = searchMarker.stream().reduce((currMarker, maxMarker) -> currMarker.getIndex() > maxMarker.getIndex() ? currMarker : maxMarker).orElse(null);
        }
        if (marker == null) {
            // With no markers a temporary one at the head is used; it is never added to the list.
            marker = new ArraySearchMarker();
            marker.setP(parent._start);
            marker.setIndex(0);
        }
        Item n = marker.getP();
        // Goes to the very last item, deleted ones included; on an empty list n stays null and the
        // content goes to the head.
        while (n != null && n.getRight() != null) {
            n = (Item) n.getRight();
        }
        typeListInsertGenericsAfter(transaction, parent, n, content);
    }

    public static void typeListDelete(Transaction transaction, AbstractType parent, int index, int length) {
        // Zero length returns before markers are touched.
        if (length == 0) {
            return;
        }
        int startIndex = index;
        int startLength = length;
        ArraySearchMarker marker = ArraySearchMarker.findMarker(parent, index);
        Item n = parent._start;
        if (marker != null) {
            n = marker.getP();
            index -= marker.getIndex();
        }

        // Moves to the first element to delete; a split here lets the walk stop at the exact
        // element instead of partway into an item.
        for (; n != null && index > 0; n = (Item) n.getRight()) {
            if (!n.isDeleted() && n.isCountable()) {
                if (index < n.length()) {
                    StructStore.getItemCleanStart(transaction, ID.createID(n.getId().getClient(), n.getId().getClock() + index));
                }
                index -= n.length();
            }
        }

        while (length > 0 && n != null) {
            if (!n.isDeleted()) {
                // Splits off the part of n past the range so only length elements are deleted.
                if (length < n.length()) {
                    StructStore.getItemCleanStart(transaction, ID.createID(n.getId().getClient(), n.getId().getClock() + length));
                }
                n.delete(transaction);
                // Already-deleted items are skipped and do not reduce length.
                length -= n.length();
            }
            n = (Item) n.getRight();
        }

        // Items deleted above stay deleted when this throws.
        if  (length > 0) {
            throw new IllegalArgumentException("Length exceeded!");
        }

        if  (parent._searchMarker != null) {
            // length is at most 0 here, so markers shift back by startLength plus any overshoot.
            ArraySearchMarker.updateMarkerChanges(parent._searchMarker, startIndex, -startLength + length);
        }
    }

    public static void typeMapDelete(Transaction transaction, AbstractType parent, String key) {
        // A missing key does nothing; a deleted Item remains in the map.
        Item c = (Item) parent._map.get(key);
        if (c != null) {
            c.delete(transaction);
        }
    }

    public static void typeMapSet(Transaction transaction, AbstractType parent, String key, Object value) {
        // The current Item for the key becomes the left origin and right stays null, so the new
        // value sits after every earlier value for that key.
        Item left = (Item) parent._map.get(key);
        Doc doc = transaction.getDoc();
        int ownClientId = doc.getClientID();
        AbstractContent content;

        if (value == null) {
            // Null needs its own branch because List.of rejects null elements.
            content = new ContentAny(Collections.singletonList(value));
        } else if (value instanceof Number || value instanceof Map || value instanceof Boolean
                || value instanceof Collection || value instanceof String || value.getClass().isArray()) {
            content = new ContentAny(new ArrayList<>(List.of(value)));
        } else if (value instanceof Uint8Array) {
            content = new ContentBinary((Uint8Array) value);
        } else if (value instanceof Doc) {
            content = new ContentDoc((Doc) value);
        } else if (value instanceof AbstractType) {
            content = new ContentType((AbstractType) value);
        } else {
            throw new IllegalArgumentException("Unexpected content type");
        }

        // The key is passed as the item's parent sub, which ties it to this map entry.
        Item newItem = new Item(
                ID.createID(ownClientId, StructStore.getState(doc.getStore(), ownClientId)),
                left,
                left != null ? left.getLastId() : null,
                null,
                null,
                parent,
                key,
                content
        );
        newItem.integrate(transaction, 0);
    }

    public static Object typeMapGet(AbstractType parent, String key) {
        Item val = (Item) parent._map.get(key);
        // The value is the last element of the newest Item's content.
        return val != null && !val.isDeleted() ? val.getContent().getContent().get(val.length() - 1) : null;
    }

    public static Map<String, Object> typeMapGetAll(AbstractType parent) {
        Map<String, Object> res = new HashMap<>();
        ((Map<String, Item>) parent._map).forEach((key, item) -> {
            if (!item.isDeleted()) {
                res.put(key, item.getContent().getContent().get(item.length() - 1));
            }
        });
        return res;
    }

    public static boolean typeMapHas(AbstractType parent, String key) {
        Item val = (Item) parent._map.get(key);
        return val != null && !val.isDeleted();
    }

    public static Object typeMapGetSnapshot(AbstractType parent, String key, Snapshot snapshot) {
        Item v = (Item) parent._map.get(key);
        // Walks back through earlier values until one was created before the snapshot: if the
        // state map holds client 1 at 5, an item from client 1 at clock 7 is too new, and a client
        // missing from the map means every item of that client is too new.
        while (v != null && (!snapshot.getStateMap().containsKey(v.getId().getClient()) || v.getId().getClock() >= snapshot.getStateMap().get(v.getId().getClient()))) {
            v = (Item) v.getLeft();
        }
        // The item that was found must also not be deleted as of the snapshot.
        return v != null && Snapshot.isVisible(v, snapshot) ? v.getContent().getContent().get(v.length() - 1) : null;
    }

    public static Map<String, Object> typeMapGetAllSnapshot(AbstractType parent, Snapshot snapshot) {
        Map<String, Object> res = new HashMap<>();

        for (Map.Entry<String, Item> entry : ((Map<String, Item>) parent._map).entrySet()) {
            Item v = entry.getValue();
            // Same rewind per key as typeMapGetSnapshot; keys with no value visible at the
            // snapshot are left out.
            while (v != null && (!snapshot.getStateMap().containsKey(v.getId().getClient()) || v.getId().getClock() >= snapshot.getStateMap().get(v.getId().getClient()))) {
                v = (Item) v.getLeft();
            }
            if (v != null && Snapshot.isVisible(v, snapshot)) {
                res.put(entry.getKey(), v.getContent().getContent().get(v.length() - 1));
            }
        }

        return res;
    }

    public static Iterator<Map.Entry<String, Item>> createMapIterator(Map<String, Item> map) {
        // Filters lazily, so deletion state is read during iteration, not when the iterator is
        // made.
        return map.entrySet().stream()
                .filter(entry -> !entry.getValue().isDeleted())
                .iterator();
    }


    /**
     * Tests whether the given type is an ancestor of the item.
     * @param parent
     * @param child
     */
    public static boolean isParentOf(AbstractType parent, Item child) {
        while (child != null) {
            // Compares with Objects.equals, so the parent's equals decides the match.
            if (Objects.equals(child.getParent(), parent)) {
                return true;
            }
            // Climbs through the parent's own item; a root parent has no item, which ends the loop
            // with false.
            child = ((AbstractType) child.getParent()).getItem();
        }
        return false;
    }

}
