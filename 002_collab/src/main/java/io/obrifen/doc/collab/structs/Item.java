/*
 * Represents one run of inserted content in a replicated list or map. Each item is linked to its
 * live neighbours through left and right pointers, and it carries the causal data needed to place
 * it the same way on every replica: origin, right origin, parent and map key. A decoded item first
 * goes through getMissing, which reports a client whose operations are still absent or else
 * resolves those IDs into live structs. integrate then runs the conflict scan that picks the left
 * neighbour, splices the item into its parent and registers it in the store. Deletion, garbage
 * collection, merging, splitting, encoding and redo all work on the same link fields and the
 * packed flag word.
 */
package io.obrifen.doc.collab.structs;

import com.google.common.base.Function;

import io.obrifen.doc.collab.types.AbstractType;
import io.obrifen.doc.collab.types.ArraySearchMarker;
import io.obrifen.doc.collab.utils.DeleteSet;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.ID;
import io.obrifen.doc.collab.utils.StackItem;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UndoManager;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Item extends AbstractStruct {
    /**
     * ID of the last unit of the left neighbour when the item was created; the conflict scan
     * compares these IDs, so the field stays set after _left has been resolved.
     */
    private ID _origin;
    /**
     * Live left neighbour in the parent's linked list, or null when this is the first entry; after
     * getMissing it may be a GC struct.
     */
    private AbstractStruct _left;
    private AbstractStruct _right;
    /**
     * ID of the right neighbour when the item was created; together with _origin it shows whether
     * two inserts competed for the same gap.
     */
    private ID _rightOrigin;
    /**
     * An AbstractType once resolved, but before getMissing it may hold the ID of the parent item,
     * and write also accepts a String naming a root type; null makes integrate write a GC instead.
     */
    private Object _parent;
    /**
     * Map key when the item is an entry of a map-like parent; null for list entries.
     */
    private String _parentSub;
    /**
     * ID of the copy created when this item was redone, followed by followRedone and redoItem.
     */
    private ID _redone;
    private AbstractContent _content;
    /**
     * Bit flags: 0x1 keep, 0x2 countable, 0x4 deleted, 0x8 search marker.
     */
    private int _info;

    public Item(ID id, Item left, ID origin, Item right, ID rightOrigin, Object parent, String parentSub, AbstractContent content) {
        // The length comes from the content, so any splice of the content must be paired with a
        // matching setLength, as integrate and splitItem do.
        super(id, content.getLength());
        this._origin = origin;
        this._left = left;
        this._right = right;
        this._rightOrigin = rightOrigin;
        this._parent = parent;
        this._parentSub = parentSub;
        this._redone = null;
        this._content = content;
        // Only the countable bit can be set here; the deleted, keep and marker bits start cleared.
        this._info = _content.isCountable() ? 0x0002 : 0;
    }

    public ID getOrigin() {
        return _origin;
    }

    public AbstractStruct getLeft() {
        return _left;
    }

    public void setLeft(AbstractStruct left) {
        this._left = left;
    }

    public AbstractStruct getRight() {
        return _right;
    }

    public void setRight(AbstractStruct right) {
        this._right = right;
    }

    public ID getRightOrigin() {
        return _rightOrigin;
    }

    public Object getParent() {
        return _parent;
    }

    public void setParent(Object parent) {
        this._parent = parent;
    }

    public String getParentSub() {
        return _parentSub;
    }

    public void setParentSub(String parentSub) {
        this._parentSub = parentSub;
    }

    public ID getRedone() {
        return _redone;
    }

    public AbstractContent getContent() {
        return _content;
    }

    public int getInfo() {
        return _info;
    }

    public void setMarker(boolean isMarked) {
        // XOR flips the bit only when it differs from the requested state, so repeating a call
        // with the same value changes nothing.
        if ((this._info & 0x0008) > 0 != isMarked) {
            this._info ^= 0x0008;
        }
    }

    public boolean getMarker() {
        return (this._info & 0x0008) > 0;
    }

    public boolean isKeep() {
        return (_info & 0x0001) > 0;
    }

    public void setKeep(boolean doKeep) {
        if (isKeep() != doKeep) {
            this._info ^= 0x0001;
        }
    }

    public boolean isCountable() {
        return (_info & 0x0002) > 0;
    }

    @Override
    public boolean isDeleted() {
        return (_info & 0x0004) > 0;
    }

    public void setDeleted(boolean doDelete) {
        if (isDeleted() != doDelete) {
            this._info ^= 0x0004;
        }
    }

    /**
     * Sets the bit unconditionally, unlike setDeleted, which can also clear it.
     */
    public void markDeleted() {
        this._info |= 0x0004;
    }

    /**
     * Return the creator clientID of the missing op or define missing items and return null.
     */
    public Integer getMissing(Transaction transaction, StructStore store) {
        // A clock at or above the store's state for that client has not been received yet. For
        // example, origin (5,10) with state 10 for client 5 reports client 5. IDs from the item's
        // own client are not checked here.
        if (_origin != null && _origin.getClient() != getId().getClient()
                && _origin.getClock() >= StructStore.getState(store, _origin.getClient())) {
            return _origin.getClient();
        }
        if (_rightOrigin != null && _rightOrigin.getClient() != getId().getClient()
                && _rightOrigin.getClock() >= StructStore.getState(store, _rightOrigin.getClient())) {
            return _rightOrigin.getClient();
        }
        // The same test is applied to a parent that was encoded as an ID.
        if (_parent != null && _parent instanceof ID && getId().getClient() != ((ID) _parent).getClient()
                && ((ID) _parent).getClock() >= StructStore.getState(store, ((ID) _parent).getClient())) {
            return ((ID) _parent).getClient();
        }

        // We have all missing ids, now find the items

        if (_origin != null) {
            // The resolved struct becomes the left neighbour, and _origin is rewritten from its
            // last ID, or cleared when it is not an Item.
            _left = StructStore.getItemCleanEnd(transaction, store, _origin);
            _origin = _left instanceof Item ? ((Item) _left).getLastId() : null;
        }
        if (_rightOrigin != null) {
            _right = StructStore.getItemCleanStart(transaction, _rightOrigin);
            _rightOrigin = _right.getId();
        }
        // If either neighbour has been garbage collected, the parent is dropped so that integrate
        // stores a GC in place of this item.
        if ((_left != null && _left instanceof GC) || (_right != null && _right instanceof GC)) {
            _parent = null;
        }
        // only set parent if this shouldn't be garbage collected
        else if (_parent == null) {
            // When no parent was encoded, it is taken from a neighbour. If both neighbours exist,
            // the right one wins because it is assigned last.
            if (_left != null && _left instanceof Item) {
                _parent = ((Item) _left).getParent();
                _parentSub = ((Item) _left).getParentSub();
            }
            if (_right != null && _right instanceof Item) {
                _parent = ((Item) _right).getParent();
                _parentSub = ((Item) _right).getParentSub();
            }
        } else if (_parent instanceof ID) {
            // A parent ID is resolved to the type held in that item's ContentType; a GC, or
            // content that is not a type, leaves no parent.
            AbstractStruct parentItem = StructStore.getItem(store, (ID) _parent);
            if (parentItem instanceof GC) {
                _parent = null;
            } else {
                AbstractContent parentContent = ((Item) parentItem).getContent();
                _parent = parentContent instanceof ContentType ? ((ContentType) parentContent).getType() : null;
            }
        }
        // null tells the caller that every dependency is present and integrate may run.
        return null;
    }

    @Override
    public void integrate(Transaction transaction, int offset) {
        // A positive offset means the first offset units are already known. The ID moves forward,
        // the left neighbour becomes the unit just before the new start, and content and length
        // lose those units. Example: (3,10) of length 5 with offset 2 becomes (3,12) of length 3,
        // with left ending at (3,11).
        if (offset > 0) {
            getId().setClock(getId().getClock() + offset);
            _left = StructStore.getItemCleanEnd(transaction,
                    transaction.getDoc().getStore(),
                    ID.createID(getId().getClient(), getId().getClock() - 1));
            _origin = ((Item) _left).getLastId();
            _content = _content.splice(offset);
            setLength(length() - offset);
        }

        if (_parent != null) {
            AbstractType typeParent = (AbstractType) _parent;
            // The scan runs only when the recorded neighbours are no longer adjacent: with no
            // left, when the right is missing or is no longer the head; with a left, when the
            // left's right is no longer our right.
            if ((_left == null && (_right == null || ((Item) _right)._left != null))
                    || (_left != null && ((Item) _left)._right != _right)) {
                Item left = (Item) _left;
                Item o;

                // set o to the first conflicting item
                if (left != null) {
                    o = (Item) left._right;
                } else if (_parentSub != null) {
                    // For a map entry, the scan starts at the leftmost item of that key's chain,
                    // reached by walking left from the current value.
                    o = (Item) typeParent.getMap().get(_parentSub);
                    while (o != null && o._left != null) {
                        o = (Item) o._left;
                    }
                } else {
                    o = typeParent.getStart();
                }

                java.util.Set<Item> conflictingItems = new java.util.HashSet<>();
                java.util.Set<Item> itemsBeforeOrigin = new java.util.HashSet<>();
                // Let c in conflictingItems, b in itemsBeforeOrigin
                // ***{origin}bbbb{this}{c,b}{c,b}{o}***
                // Note that conflictingItems is a subset of itemsBeforeOrigin
                while (o != null && o != _right) {
                    itemsBeforeOrigin.add(o);
                    conflictingItems.add(o);
                    // For a shared origin, an item from a lower client ID goes left of this one.
                    // If the right origins also match and o's client is not lower, the scan stops
                    // and this item stays before o.
                    if (ID.compareIDs(_origin, o._origin)) {
                        // case 1
                        if (o.getId().getClient() < getId().getClient()) {
                            left = o;
                            conflictingItems.clear();
                        } else if (ID.compareIDs(_rightOrigin, o._rightOrigin)) {
                            // this and o are conflicting and point to the same integration
                            // points. The id decides which item comes first. Since this has smaller
                            // id, we are
                            // done.
                            break;
                        }
                    } else if (o._origin != null && itemsBeforeOrigin.contains(StructStore.getItem(transaction.getDoc().getStore(), o._origin))) {
                        // o's origin was already passed in this scan. o becomes the new left
                        // candidate only if that origin is not among the items still in conflict;
                        // otherwise o stays on the right.
                        if (!conflictingItems.contains(StructStore.getItem(transaction.getDoc().getStore(), o._origin))) {
                            left = o;
                            conflictingItems.clear();
                        }
                    } else {
                        // o's origin lies left of the scanned region, so no later item can compete
                        // for this position.
                        break;
                    }
                    o = (Item) o._right;
                }
                _left = left;
            }

            // reconnect left/right + update parent map/start if necessary
            if (_left != null) {
                // The item is inserted between the chosen left and whatever currently follows it.
                Item right = (Item) ((Item) _left)._right;
                this._right = right;
                ((Item) _left)._right = this;
            } else {
                // With no left, the item becomes the head: in a map the old leftmost entry of the
                // key becomes its right, and in a list the parent's start pointer moves to this
                // item.
                Item r;
                if (_parentSub != null) {
                    r = (Item) typeParent.getMap().get(_parentSub);
                    // r is supposed to be the first item
                    // Iterate over r with getLeft until reaching the start
                    while (r != null && r._left != null) {
                        r = (Item) r._left;
                    }
                } else {
                    r = typeParent.getStart();
                    typeParent.setStart(this);
                }
                this._right = r;
            }

            if (_right != null) {
                ((Item) _right)._left = this;
            } else if (_parentSub != null) {
                // An entry at the right end of a key's chain is that key's current value, so the
                // map now points here and the previous value is deleted.
                typeParent.getMap().put(_parentSub, this);
                if (_left != null) {
                    //delete it if not the first item in a map
                    ((Item) _left).delete(transaction);
                }
            }

            // adjust the length of parent
            if (_parentSub == null && isCountable() && !isDeleted()) {
                // Only countable, non-deleted list items add to the parent's visible length; map
                // entries never do.
                typeParent.setLength(typeParent.length() + length());
            }

            // adds the struct to the store
            StructStore.addStruct(transaction.getDoc().getStore(), this);
            _content.integrate(transaction, this);
            // writes change to _parent by transaction
            Transaction.addChangedTypeToTransaction(transaction,
                    (AbstractType) this._parent, _parentSub);
            // The item is deleted at once if the parent's owning item is deleted, or if it is a
            // map entry with something to its right that already supersedes it.
            if ((typeParent.getItem() != null && typeParent.getItem().isDeleted()) || (_parentSub != null && _right != null)) {
                // delete if parent is deleted or if this is not the current attribute value of
                // parent
                delete(transaction);
            }
        } else {
            // parent is not defined. Integrate GC struct instead
            new GC(getId(), length()).integrate(transaction, 0);
        }
    }

    /**
     * Skips deleted items and returns null past the end of the list.
     */
    public Item getNext() {
        Item n = (Item) _right;
        while (n != null && n.isDeleted()) {
            n = (Item) n._right;
        }
        return n;
    }

    /**
     * Skips deleted items and returns null before the start of the list.
     */
    public Item getPrev() {
        Item n = (Item) _left;
        while (n != null && n.isDeleted()) {
            n = (Item) n._left;
        }
        return n;
    }

    /**
     * Returns the last text ID of the item  (e.g. ('a').length = 1)
     */
    public ID getLastId() {
        // For example, ID (7,4) with length 3 gives (7,6); a length of 1 returns the same ID
        // object.
        return length() == 1 ? getId() : new ID(getId().getClient(), getId().getClock() + length() - 1);
    }

    @Override
    public boolean mergeWith(AbstractStruct right) {
        final Item rightItem = right instanceof Item ? (Item) right : null;
        final boolean isRightItem = rightItem != null;
        // The right item must continue this one exactly. It needs the same client and the next
        // clock, must originate from our last unit, sit directly to our right with the same right
        // origin, and share the deletion state. Neither item may be redone, and its content must
        // be of the same class and accept the merge. Example: (2,0) of length 3 and (2,3).
        if (isRightItem
                && ID.compareIDs(rightItem._origin, getLastId())
                && _right == right
                && ID.compareIDs(_rightOrigin, rightItem._rightOrigin)
                && getId().getClient() == rightItem.getId().getClient()
                && getId().getClock() + length() == rightItem.getId().getClock()
                && isDeleted() == rightItem.isDeleted()
                && _redone == null
                && rightItem._redone == null
                && _content.getClass() == rightItem._content.getClass()
                && _content.mergeWith(rightItem._content)) {
            // Search markers pointing at the absorbed item are moved here. For a visible countable
            // run, their index drops by this item's old length, so a marker at 8 becomes 5, the
            // start of the merged item.
            List<ArraySearchMarker> searchMarker =  ((AbstractType) _parent).getSearchMarker();
            if (searchMarker != null) {
                for (ArraySearchMarker marker : searchMarker) {
                    if (marker.getP() == right) {
                        // right is going to be "forgotten" so we need to update the marker
                        marker.setP(this);
                        // adjust marker index
                        if (!isDeleted() && isCountable()) {
                            marker.setIndex(marker.getIndex() - length());
                        }
                    }
                }
            }
            // A kept right part makes the merged item kept.
            if (rightItem.isKeep()) {
                this.setKeep(true);
            }
            _right = rightItem._right;
            if (_right != null) {
                ((Item) _right)._left = this;
            }
            // The merged length is the sum of both parts.
            setLength(length() + rightItem.length());
            return true;
        }
        return false;
    }

    public void delete(Transaction transaction) {
        // An item that is already deleted is left alone, so a second call neither subtracts the
        // parent length again nor records another range.
        if (!isDeleted()) {
            AbstractType parent = (AbstractType) _parent;
            // adjust the length of parent
            if (isCountable() && _parentSub == null) {
                parent.setLength(parent.length() - length());
            }
            markDeleted();
            // Records the clock range from clock to clock plus length in the transaction's delete
            // set.
            DeleteSet.addToDeleteSet(transaction.getDeleteSet(), getId().getClient(), getId().getClock(), length());
            Transaction.addChangedTypeToTransaction(transaction, parent, _parentSub);
            _content.delete(transaction);
        }
    }

    public void gc(StructStore store, boolean parentGCd) {
        if (!isDeleted()) {
            // Only deleted items may be collected.
            throw new RuntimeException("Unexpected case");
        }
        _content.gc(store);
        // If the parent was collected, the whole item is replaced by a GC in the store; otherwise
        // it keeps its place and links, and only its content shrinks to ContentDeleted of equal
        // length.
        if (parentGCd) {
            StructStore.replaceStruct(store, this, new GC(getId(), length()));
        } else {
            _content = new ContentDeleted(length());
        }
    }

    @Override
    public void write(UpdateEncoder encoder, int offset) {
        // With an offset, the encoded item starts offset units in, so its origin is the unit just
        // before that point: (4,10) with offset 2 gives origin (4,11).
        final ID origin = offset > 0 ? new ID(getId().getClient(), getId().getClock() + offset - 1) : _origin;
        final ID rightOrigin = _rightOrigin;
        final String parentSub = _parentSub;
        // The info byte packs the content ref into the low five bits and uses 0x80, 0x40 and 0x20
        // as presence flags; readItemContent uses the same low bits to choose a decoder.
        final int info = (_content.getRef() & 0x1f) |
                (origin == null ? 0 : 0x80) | // is left null
                (rightOrigin == null ? 0 : 0x40) | // is right null
                (parentSub == null ? 0 : 0x20); // is parentSub
        encoder.writeInfo(info);
        if (origin != null) {
            encoder.writeLeftID(origin);
        }
        if (rightOrigin != null) {
            encoder.writeRightID(rightOrigin);
        }
        // Parent data is written only when both origins are absent; otherwise getMissing derives
        // the parent from a neighbour.
        if (origin == null && rightOrigin == null) {
            if (AbstractType.class.isAssignableFrom(_parent.getClass())) {
                AbstractType typeParent = (AbstractType) _parent;
                Item parentItem = typeParent.getItem();
                // A type with no owning item is a root type and is written by key string with
                // parent info true; otherwise the owning item's ID is written with parent info
                // false.
                if (parentItem == null) {
                    // parent type on y._map
                    // find the correct key
                    String ykey = ID.findRootTypeKey(typeParent);
                    encoder.writeParentInfo(true);
                    encoder.writeString(ykey);
                } else {
                    encoder.writeParentInfo(false);
                    encoder.writeLeftID(parentItem.getId());
                }
            } else if (_parent instanceof String) {
                // String and ID parents cover items whose parent was never resolved to a type.
                encoder.writeParentInfo(true);
                encoder.writeString((String) _parent);
            } else if (_parent instanceof ID) {
                encoder.writeParentInfo(false);
                encoder.writeLeftID((ID) _parent);
            } else {
                throw new RuntimeException("Unexpected case");
            }
            if (parentSub != null) {
                encoder.writeString(parentSub);
            }
        }
        _content.write(encoder, offset);
    }


    /**
     * Decoders indexed by content ref number. Entry 0 and entry 10 throw, because those refs stand
     * for GC and Skip structs rather than item content. The list order has to match the getRef
     * values that write encodes.
     */
    static private final List<Function<UpdateDecoder, AbstractContent>> _contentRefs;
    static {
        _contentRefs = new ArrayList<>();
        _contentRefs.add((UpdateDecoder decoder) -> {
            throw new UnsupportedOperationException("GC is not ItemContent");
        });
        _contentRefs.add((UpdateDecoder decoder) -> ContentDeleted.readContentDeleted(decoder));
        _contentRefs.add((UpdateDecoder decoder) -> ContentJSON.readContentJSON(decoder));
        _contentRefs.add((UpdateDecoder decoder) -> ContentBinary.readContentBinary(decoder));
        _contentRefs.add((UpdateDecoder decoder) -> ContentString.readContentString(decoder));
        _contentRefs.add((UpdateDecoder decoder) -> ContentEmbed.readContentEmbed(decoder));
        _contentRefs.add((UpdateDecoder decoder) -> ContentFormat.readContentFormat(decoder));
        _contentRefs.add((UpdateDecoder decoder) -> ContentType.readContentType(decoder));
        _contentRefs.add((UpdateDecoder decoder) -> ContentAny.readContentAny(decoder));
        _contentRefs.add((UpdateDecoder decoder) -> ContentDoc.readContentDoc(decoder));
        _contentRefs.add((UpdateDecoder decoder) -> {throw new IllegalStateException("Unexpected case: Skip is not ItemContent");});
    }
    public static AbstractContent readItemContent(UpdateDecoder decoder, int info) {
        // A ref from 11 to 31 indexes past the list and throws IndexOutOfBoundsException.
        return _contentRefs.get(info & 0x1f).apply(decoder);
    }

    /**
     * Follow redone items to the last redone item.
     *
     */
    public static ItemResult followRedone(StructStore store, ID id) {
        // Each step finds the item holding the current ID, records how far into that item the ID
        // lies, and continues at that item's _redone ID moved forward by the same offset. Example:
        // (1,5) found in item (1,3) gives diff 2; if that item was redone to (9,20), the next
        // lookup is (9,22).
        ID nextID = id;
        int diff = 0;
        Item item;
        do {
            if (diff > 0) {
                nextID = new ID(nextID.getClient(), nextID.getClock() + diff);
            }
            item = (Item) StructStore.getItem(store, nextID);
            diff = nextID.getClock() - item.getId().getClock();
            nextID = item._redone;
        } while (nextID != null && item instanceof Item);
        return new ItemResult(item, diff);
    }

    public static void keepItem(Item item, boolean keep) {
        // Sets keep on the item and then on each owning item of its parent types, stopping at a
        // root type or at the first item already in the requested state.
        while (item != null && item.isKeep() != keep) {
            item.setKeep(keep);
            item = item._parent instanceof AbstractType ? ((AbstractType) item._parent).getItem() : null;
        }
    }

    /**
     * Split leftItem into two items.
     */
    public static Item splitItem(Transaction transaction, Item leftItem, int diff) {
        // create rightItem
        ID clientClock = leftItem.getId();
        // The right part starts diff units in and originates from the left part's last unit. It
        // takes over the old right neighbour, right origin, parent, key and the spliced-off
        // content. Example: splitting (5,0) of length 4 at diff 1 gives (5,0) of length 1 and
        // (5,1) of length 3 with origin (5,0).
        Item rightItem = new Item(new ID(clientClock.getClient(), clientClock.getClock() + diff),
                leftItem,
                new ID(clientClock.getClient(), clientClock.getClock() + diff - 1),
                (Item) leftItem._right,
                leftItem._rightOrigin,
                leftItem._parent,
                leftItem._parentSub,
                leftItem._content.splice(diff));
        if (leftItem.isDeleted()) {
            rightItem.markDeleted();
        }
        if (leftItem.isKeep()) {
            rightItem.setKeep(true);
        }
        if (leftItem._redone != null) {
            // The redone ID moves by the same diff, so each part points at the matching unit of
            // the redone copy.
            rightItem._redone = new ID(leftItem._redone.getClient(), leftItem._redone.getClock() + diff);
        }
        // update left
        leftItem._right = rightItem;
        // update right
        if (rightItem._right != null) {
            ((Item) rightItem._right)._left = rightItem;
        }
        // right is more specific.
        transaction.getMergeStructs().add(rightItem);
        // update parent._map
        if (rightItem._parentSub != null && rightItem._right == null) {
            ((AbstractType) rightItem._parent).getMap().put(rightItem._parentSub, rightItem);
        }
        // The left length is cut last, after its tail content has moved to the right part.
        leftItem.setLength(diff);
        return rightItem;
    }

    public static boolean isDeletedByUndoStack(List<StackItem> stack, ID id) {
        // True if the deletion set of any stack entry covers the ID.
        return stack.stream().anyMatch(s -> DeleteSet.isDeleted(s.getDeletions(), id));
    }

    public static Item redoItem(Transaction transaction, Item item, Set<Item> redoItems, DeleteSet itemsToDelete, boolean ignoreRemoteMapChanges, UndoManager undoManager) {
        Doc doc = transaction.getDoc();
        StructStore store = doc.getStore();
        int ownClientID = doc.getClientID();
        ID redone = item._redone;
        // An item that was already redone yields the item at its redone ID instead of a second
        // copy.
        if (redone != null) {
            return StructStore.getItemCleanStart(transaction, redone);
        }
        Item parentItem = item._parent instanceof AbstractType ?  ((AbstractType) item._parent).getItem() : null;
        Item left = null;
        Item right = null;

        // make sure that parent is redone
        if (parentItem != null && parentItem.isDeleted()) {
            // try to undo parent if it will be undone anyway
            if (parentItem._redone == null && (!redoItems.contains(parentItem) || redoItem(transaction, parentItem, redoItems, itemsToDelete, ignoreRemoteMapChanges, undoManager) == null)) {
                return null;
            }
            while (parentItem._redone != null) {
                parentItem = StructStore.getItemCleanStart(transaction, parentItem._redone);
            }
        }
        // The new parent type is read from the redone parent's ContentType, or taken as is for a
        // root-level item.
        AbstractType parentType = parentItem == null ? (AbstractType) item._parent : ((ContentType) parentItem._content).getType();
        if (item._parentSub == null) {
            // Is an array item. Insert at the old position
            left = (Item) item._left;
            right = item;
            // find next cloned_redo items
            while (left != null) {
                // TODO is the following really redoing?
                Item leftTrace = left;
                while (leftTrace != null && ((AbstractType) leftTrace._parent).getItem() != parentItem) {
                    leftTrace = leftTrace._redone == null ? null : StructStore.getItemCleanStart(transaction, leftTrace._redone);
                }
                if (leftTrace != null && ((AbstractType) leftTrace._parent).getItem() == parentItem) {
                    left = leftTrace;
                    break;
                }
                left = (Item) left._left;
            }
            while (right != null) {
                Item rightTrace = right;
                while (rightTrace != null && ((AbstractType) rightTrace._parent).getItem() != parentItem) {
                    rightTrace = rightTrace._redone == null ? null : StructStore.getItemCleanStart(transaction, rightTrace._redone);
                }
                if (rightTrace != null && ((AbstractType) rightTrace._parent).getItem() == parentItem) {
                    right = rightTrace;
                    break;
                }
                right = (Item) right._right;
            }
        } else {
            right = null;
            // For a map entry with later values to its right, the scan passes values that are
            // redone or due for deletion here, on the undo stack or on the redo stack. If a live
            // value still follows, a remote change wins and null is returned.
            if (item._right != null && !ignoreRemoteMapChanges) {
                left = item;
                // Iterate right while right is in itemsToDelete
                // If it is intended to delete right while item is redone, we can expect that item should replace right.
                while (left != null && left._right != null && (((Item) left._right)._redone != null || DeleteSet.isDeleted(itemsToDelete, ((Item) left._right).getId())
                        || isDeletedByUndoStack(undoManager.getUndoStack(), ((Item) left._right).getId())
                        || isDeletedByUndoStack(undoManager.getRedoStack(), ((Item) left._right).getId()))) {
                    left = (Item) left._right;
                    // follow redone
                    while (left._redone != null) {
                        left = StructStore.getItemCleanStart(transaction, left._redone);
                    }
                }
                // It is not possible to redo this item because it conflicts with a change from another client
                if (left != null && left._right != null) {
                    return null;
                }
            } else {
                // With no later values, or when remote map changes are ignored, the copy is placed
                // after the key's current value.
                left = (Item) parentType.getMap().get(item._parentSub);
            }
        }
        // The copy gets the next clock of the local client, so it counts as a fresh local
        // insertion.
        int nextClock = StructStore.getState(store, ownClientID);
        ID nextId = new ID(ownClientID, nextClock);
        Item redoneItem = new Item(nextId, left, left != null ? left.getLastId() : null, right, right != null ? right.getId() : null, parentType, item._parentSub, item._content.copy());
        // The link is recorded before integrating, so followRedone and later redo calls can find
        // the copy.
        item._redone = nextId;
        // Marks the copy and its ancestor items as kept.
        keepItem(redoneItem, true);
        redoneItem.integrate(transaction,0);

        return redoneItem;
    }
}
