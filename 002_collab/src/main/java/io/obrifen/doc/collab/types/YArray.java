package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.lib0.TriConsumer;
import io.obrifen.doc.collab.lib0.TriFunction;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zkoss.json.JSONArray;

/**
 * Class that represents an array in YJS
 * Use {@link YXmlFragment} if you work with XML
 */
public class YArray<T> extends AbstractType<YArrayEvent> {
    /**
     * Content buffered while the array is not yet integrated into a Doc; set to null by integrate,
     * and length() treats null as "integrated".
     */
    private List<T> _prelimContent;

    /**
     * Create a YArray instance
     */
    public YArray() {
        super();
        _prelimContent = new ArrayList<>();
        _searchMarker = new ArrayList<>();
    }

    /**
     * Build a new YArray from a List<> of data
     * 
     * @param items
     *            A List of data
     * @return A new YArray instance with this data
     */
    public static <T> YArray<T> from(final List<T> items) {
        final YArray<T> a = new YArray<>();
        // A new instance has no Doc, so push only appends to the preliminary list.
        a.push(items);
        return a;
    }

    @Override
    public void integrate(final Doc y, final Item item) {
        super.integrate(y, item);
        // This runs after super.integrate and passes the preliminary list itself as content, so
        // the list must be read here before the field is cleared.
        insert(0, _prelimContent);
        _prelimContent = null;
    }

    @Override
    public YArray<T> copy() {
        // Returns an empty array of the same type; no content is carried over.
        return new YArray<>();
    }

    @Override
    public YArray<T> clone() {
        final YArray<T> arr = new YArray<>();
        final List<T> newData = new ArrayList<>();
        // Elements marked Cloneable are copied through their public clone() method found by
        // reflection. All other elements are shared by reference.
        forEach((obj, index, yarray) -> {
            Object newObj = obj;
            if (obj instanceof Cloneable) {
                try {
                    newObj = obj.getClass().getMethod("clone").invoke(obj);
                } catch (Exception e) {
                    // Any reflective failure, such as a Cloneable class without a public clone(),
                    // aborts the whole clone.
                    throw new RuntimeException(e);
                }
            }
            newData.add((T) newObj);
        });
        // The new array has no Doc yet, so this fills its preliminary list.
        arr.insert(0, newData);
        return arr;
    }

    /**
     * Number of elements
     * 
     * @return Length of the array
     */
    @Override
    public int length() {
        // Before integration the count comes from the preliminary list; afterwards it comes from
        // _length.
        return _prelimContent == null ? _length : _prelimContent.size();
    }

    @Override
    public void callObserver(final Transaction transaction, final Set<String> parentSubs) {
        super.callObserver(transaction, parentSubs);
        // Array observers are notified after the inherited observer handling has run.
        callTypeObservers(this, transaction, new YArrayEvent(this, transaction));
    }

    /**
     * Insert an array of objects at a specific index
     * 
     * @param index
     *            Index where the data will be inserted
     * @param content
     *            Array of object to insert
     */
    public void insert(final int index, final Object[] content) {
        // Arrays.asList gives a fixed-size view backed by the caller's array; it is only read from
        // here.
        final List contentList = Arrays.asList(content);
        insert(index, contentList);
    }

    /**
     * Insert a list of objects at a specific index
     * 
     * @param index
     *            Index where the data will be inserted
     * @param content
     *            List of object to insert
     */
    public void insert(final int index, final List<T> content) {
        // Without a Doc the edit goes to the preliminary list, where an index greater than its
        // size throws IndexOutOfBoundsException.
        if (_doc != null) {
            Transaction.transact(_doc, (transaction) -> {
                typeListInsertGenerics(transaction, this, index, content);
            });
        } else {
            _prelimContent.addAll(index, content);
        }
    }

    /**
     * Add data at the end of the array
     * 
     * @param content
     *            List of objects to add
     */
    public void push(final List<T> content) {
        if (_doc != null) {
            Transaction.transact(_doc, (transaction) -> {
                typeListPushGenerics(transaction, this, content);
            });
        } else {
            _prelimContent.addAll(content);
        }
    }

    /**
     * Insert data at the beginning of the array
     * 
     * @param content
     *            List of objects to add
     */
    public void unshift(final List<T> content) {
        insert(0, content);
    }

    /**
     * Delete given index
     * 
     * @param index
     *            Index to delete
     */
    public void delete(final int index) {
        delete(index, 1);
    }

    /**
     * Delete several successive indexes
     * 
     * @param index
     *            First index to delete
     * @param length
     *            Number of contiguous indexes to delete
     */
    public void delete(final int index, final int length) {
        if (_doc != null) {
            Transaction.transact(_doc, (transaction) -> {
                typeListDelete(transaction, this, index, length);
                return null;
            });
        } else {
            // Removes the range [index, index + length); for example, index 2 and length 3 clear
            // positions 2, 3 and 4. A range past the end throws, and a length of 0 is a no-op.
            _prelimContent.subList(index, index + length).clear();
        }
    }

    /**
     * Get element at index. Meant to be used outside of a transaction
     * 
     * @param index
     *            Index of the element
     * @return Element at index
     */
    public T get(final int index) {
        return (T) typeListGet(this, index);
    }

    /**
     * Transform the YArray to a list with entries
     * 
     * @return List of entries
     */
    public List<?> toList() {
        return typeListToArray(this);
    }

    /**
     * Transform the YArray to an array with entries
     * 
     * @return Array of entries
     */
    public Object[] toArray() {
        return toList().toArray();
    }

    /**
     * Get a sub list of the array
     * 
     * @param start
     *            start starting index
     * @return A sub list
     */
    public List<?> slice(final int start) {
        // The slice runs to the current length, for example slice(2) on 5 elements covers indexes
        // 2 to 4.
        return slice(start, this.length());
    }

    /**
     * Get a sub list of the array
     * 
     * @param start
     *            Start starting index
     * @param end
     *            Ending index
     * @return A sub list
     */
    public List<?> slice(final int start, final int end) {
        return typeListSlice(this, start, end);
    }

    @Override
    public JSONArray toJSON() {
        // Nested shared types are converted recursively; other values are added as they are.
        final List<Object> data = map((t, number, abstractType) -> {
            if (t instanceof AbstractType) {
                return ((AbstractType) t).toJSON();
            }
            return t;
        });
        final JSONArray jsonArray = new JSONArray();
        for (Object o : data) {
            jsonArray.add(o);
        }
        return jsonArray;
    }

    /**
     * Transform the YArray to a List with content follow the function
     * 
     * @param f
     *            Function that gets applied to all elements and their index
     */
    public <M> List<M> map(final TriFunction<T, Number, AbstractType, M> f) {
        return typeListMap(this, f);
    }

    /**
     * Execute a function on each element
     * 
     * @param f
     *            Function that gets applied to all elements and their index
     */
    public void forEach(final TriConsumer<Object, Integer, YArray> f) {
        typeListForEach(this, f);
    }

    /**
     * Return an iterator of the array
     * 
     * @return An iterator
     */
    public Iterator<?> iterator() {
        return typeListCreateIterator(this);
    }

    @Override
    public void write(final UpdateEncoder encoder) {
        // Only the type ref 0 is written, which is why readYArray reads nothing further from the
        // decoder.
        encoder.writeTypeRef(0);
    }

    public static YArray<?> readYArray(final UpdateDecoder decoder) {
        return new YArray<>();
    }
}
