/*
 * Represents one change to a shared type within a transaction, and works out on demand what
 * changed: map keys through getKeys, the sequence delta plus added and deleted items through
 * getChanges, and the path from the current target down to the changed type through getPath. Each
 * result is computed on first call and cached. getKeys and getChanges throw if the document's
 * transaction cleanup list is empty. The adds and deletes checks decide every classification: adds
 * compares a struct's clock with the transaction's before-state, and deletes looks the struct up
 * in the transaction's delete set.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.types.AbstractType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YEvent {

    /**
     * Thrown by getKeys and getChanges when the document's transaction cleanup list is empty.
     */
    public static final String ERROR_COMPUTE_CHANGES = "You must not compute changes after the event-handler fired.";
    protected final AbstractType _target;
    /**
     * Used only by getPath. The path is cached on first use, so changing this value afterwards
     * does not alter an already computed path.
     */
    protected AbstractType _currentTarget;
    protected final Transaction _transaction;
    /**
     * Lazily filled caches; null until first requested or set.
     */
    private Map<String, Change> _keys;
    private List<Delta> _delta;
    private Changes _changes;
    private List<Object> _path;

    public YEvent(AbstractType target, Transaction transaction) {
        _target = target;
        _currentTarget = target;
        _transaction = transaction;
        _changes = null;
        _keys = null;
        _delta = null;
        _path = null;
    }

    public AbstractType getTarget() {
        return _target;
    }

    public void setCurrentTarget(AbstractType currentTarget) {
        _currentTarget = currentTarget;
    }

    public Transaction getTransaction() {
        return _transaction;
    }

    public List<Object> getPath() {
        if (_path == null) {
            _path = getPathTo(_currentTarget, _target);
        }
        return _path;
    }

    public void setPath(List<Object> path) {
        _path = path;
    }

    public boolean deletes(AbstractStruct struct) {
        return DeleteSet.isDeleted(_transaction.getDeleteSet(), struct.getId());
    }

    public boolean adds(AbstractStruct struct) {
        // A struct counts as added when its clock is at or past the clock its client had before
        // the transaction. A client missing from the before-state defaults to 0, so all of its
        // structs count as added. For example, with before-state client 5 at clock 10, clock 10 is
        // added and clock 9 is not.
        return (struct.getId().getClock() >= _transaction.getBeforeState().getOrDefault(struct.getId().getClient(), 0));
    }

    /**
     * Compute the changes in the associative array – where keys may have string values.
     */
    public Map<String, Change> getKeys() {
        if (_keys == null) {
            if (this._transaction.getDoc().getTransactionCleanups().isEmpty()) {
                throw new RuntimeException(ERROR_COMPUTE_CHANGES);
            }

            Map<String, Change> keys = new HashMap<>();
            Set<String> changedKeys = _transaction.getChanged().get(_target);
            // A null entry marks a change to the sequence part of the type; getChanges handles it,
            // so it is skipped here.
            for (String key : changedKeys) {
                if (key == null) {
                    continue;
                }
                Item item = (Item) _target.getMap().get(key);
                String action=null;
                Object oldValue = null;

                // Walk left past every value also added in this transaction to reach the value
                // that was current before it.
                if (adds(item)) {
                    Item prev = (Item) item.getLeft();
                    while (prev != null && adds(prev)) {
                        prev = (Item) prev.getLeft();
                    }
                    // Added and removed in the same transaction: report a delete only if the
                    // earlier value was removed too; otherwise there is no net change.
                    if (deletes(item)) {
                        if (prev != null && deletes(prev)) {
                            action = "delete";
                            // The old value is the last element of the earlier item's content
                            // list.
                            oldValue = prev.getContent().getContent().get(prev.getContent().getContent().size() - 1);
                        } else {
                            continue;
                        }
                    } else {
                        // A new value replacing a removed earlier one is an update; with no
                        // earlier value it is an add.
                        if (prev != null && deletes(prev)) {
                            action = "update";
                            oldValue = prev.getContent().getContent().get(prev.getContent().getContent().size() - 1);
                        } else {
                            action = "add";
                        }
                    }
                } else {
                    // The item already existed, so only its removal is reportable; otherwise the
                    // key has no net change.
                    if (deletes(item)) {
                        action = "delete";
                        oldValue = item.getContent().getContent().get(item.getContent().getContent().size() - 1);
                    } else {
                        continue;
                    }
                }

                keys.put(key, new Change(action, oldValue));
            }
            _keys = keys;
        }
        return _keys;
    }

    public Changes getChanges() {
        if (_changes == null) {
            if (this._transaction.getDoc().getTransactionCleanups().isEmpty()) {
                throw new RuntimeException(ERROR_COMPUTE_CHANGES);
            }
            Set<Item> added = new HashSet<>();
            Set<Item> deleted = new HashSet<>();
            List<Delta> delta = new ArrayList<>();
            // The sets and list are filled after construction, so the returned Changes sees the
            // filled contents; getKeys runs first and may throw.
            Changes changes = new Changes(added, deleted, delta, getKeys());
            Set<String> changed = _transaction.getChanged().get(_target);
            if (changed.contains(null)) {
                Delta lastOp = null;
                Item item = _target.getStart();
                // Adjacent items of the same kind merge into one op; a change of kind pushes the
                // pending op. Example: a kept item of length 2, an old item of length 3 deleted
                // here, then a new item holding [x] gives retain 2, delete 3, insert [x].
                while (item != null) {
                    if (item.isDeleted()) {
                        // Items both added and deleted in this transaction produce no op and stay
                        // out of both sets.
                        if (deletes(item) && !adds(item)) {
                            if (lastOp == null || !lastOp.isDelete()) {
                                if (lastOp != null) {
                                    delta.add(lastOp);
                                }
                                lastOp = new DeltaDelete(0);
                            }
                            ((DeltaDelete) lastOp).increaseDelete(item.length());
                            deleted.add(item);
                        }
                    } else {
                        if (adds(item)) {
                            if (lastOp == null || !lastOp.isInsert()) {
                                if (lastOp != null) {
                                    delta.add(lastOp);
                                }
                                lastOp = new DeltaInsert(new ArrayList<>());
                            }
                            ((List<Object>) ((DeltaInsert) lastOp).getInsert()).addAll(item.getContent().getContent());
                            added.add(item);
                        } else {
                            if (lastOp == null || !lastOp.isRetain()) {
                                if (lastOp != null) {
                                    delta.add(lastOp);
                                }
                                lastOp = new DeltaRetain(0);
                            }
                            ((DeltaRetain) lastOp).increaseRetain(item.length());
                        }
                    }
                    item = (Item) item.getRight();
                }
                // A pending insert or delete is flushed after the loop; a trailing retain is dropped.
                if (lastOp != null && !lastOp.isRetain()) {
                    delta.add(lastOp);
                }
            }
            _changes = changes;
        }
        return _changes;
    }

    /**
     * Compute the path from this type to the specified target.
     *
     * Note that the execution time here is `O(depth)` and the returned
     * path is a list of absolute positions starting from the top.
     * Therefore this is rather expensive.
     *
     * @param parent         This type
     * @param child          The target to describe. Has to be a child of this type.
     * @return - List of positions starting from the root.
     */
    private static List<Object> getPathTo(AbstractType parent, AbstractType child) {
        List<Object> path = new  ArrayList<>();
        // Climbs from the child toward the parent, prepending each step, and stops at the parent
        // or at a type with no item.
        while (child.getItem() != null && child != parent) {
            // A child stored under a map key is addressed by that key.
            if (child.getItem().getParentSub() != null) {
                path.add(0,child.getItem().getParentSub());
            } else {
                // A sequence child's index is the summed length of the visible, countable items
                // before it. For example, siblings of length 2 (visible) and 3 (deleted) give
                // index 2.
                int i = 0;
                Item c = ((AbstractType) child.getItem().getParent()).getStart();
                while (c != child.getItem() && c != null) {
                    if (!c.isDeleted() && c.isCountable()) {
                        i += c.length();
                    }
                    c = (Item) c.getRight();
                }
                path.add(0, i);
            }
            child = (AbstractType) child.getItem().getParent();
        }
        return path;
    }
}
