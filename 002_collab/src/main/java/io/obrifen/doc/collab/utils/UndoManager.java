/*
 * Records undo and redo history for a set of shared types in one Doc. After each transaction the
 * Doc reports, afterTransactionHandler turns the transaction's delete set and newly created clock
 * ranges into a StackItem, or merges them into the previous item when changes arrive within the
 * capture timeout. undo and redo set a flag and call popStackItem, which reverts one stack item
 * inside a transaction whose origin is the manager itself. Since initProperties adds the manager
 * to the tracked origins, the handler accepts that origin, and while _undoing is set it pushes
 * onto the redo stack. Deleted items referenced by stack items are kept from garbage collection
 * until the stacks are cleared.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.ObservableV2;
import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.structs.ItemResult;
import io.obrifen.doc.collab.types.AbstractType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Fires 'stack-item-added' event when a stack item was added to either the undo- or
 * the redo-stack, and 'stack-item-updated' when a change was merged into the last stack item.
 * Fires 'stack-item-popped' event when a stack item was popped from either the undo- or
 * the redo-stack.</p>
 */
public class UndoManager extends ObservableV2 {
    private static final Logger log = LoggerFactory.getLogger(UndoManager.class);
    /**
     * Types whose changes are recorded; a transaction is captured only if it changed at least one
     * of them, and keep, redo and delete decisions only touch items whose parent chain reaches one
     * of them.
     */
    private List<AbstractType> _scope = new ArrayList<>(1);
    private Doc _doc;
    private Function<Object, Boolean> _deleteFilter;
    private Set<Object> _trackedOrigins;
    private Function<Object, Boolean> _captureTransaction;
    /**
     * The last element of each list is the most recent entry; undo pops from _undoStack and its
     * effect is recorded on _redoStack, and redo does the reverse.
     */
    private List<StackItem> _undoStack;
    private List<StackItem> _redoStack;
    /**
     * Set only while undo or redo runs, telling afterTransactionHandler which stack to push to and
     * that the redo stack must not be cleared.
     */
    private boolean _undoing;
    private boolean _redoing;
    /**
     * Set by popStackItem to the item that actually changed the document, which also ends its
     * loop; reset to null once the popped event has been emitted.
     */
    private StackItem _currStackItem;
    /**
     * Time in milliseconds of the last captured local change; 0 blocks merging, which is what
     * stopCapturing sets.
     */
    private long _lastChange;
    private boolean _ignoreRemoteMapChanges;
    private int _captureTimeout;
    /**
     * Kept in a field so destroy can pass the same instance to off.
     */
    private BiConsumer<Transaction, Doc> _afterTransactionHandler;

    public UndoManager(AbstractType typeScope) {
        this(typeScope, null);
    }

    public UndoManager(AbstractType typeScope, UndoManagerOptions options) {
        initProperties(typeScope != null ? typeScope.getDoc() : null, options);
        addToScope(typeScope);
    }

    public UndoManager(List<AbstractType> typeScopes) {
        this(typeScopes, null);
    }

    /**
     * @param typeScopes a list of types that the UndoManager will observe.
     */
    public UndoManager(List<AbstractType> typeScopes, UndoManagerOptions options) {
        // The Doc is taken from the first type, so the list must not be empty.
        initProperties(typeScopes.get(0).getDoc(), options);
        addToScope(typeScopes);
    }

    private void initProperties(Doc doc, UndoManagerOptions options) {
        if (options == null) {
            // Defaults built from the given doc: a 500 ms capture timeout, capture and delete
            // filters that accept everything, and tracked origins {null}.
            options = new UndoManagerOptions(doc);
        }
        _doc = options.getDoc();
        _deleteFilter = options.getDeleteFilter();
        _trackedOrigins = options.getTrackedOrigins();
        // The set from the options is stored and modified in place; adding the manager lets the
        // transactions opened by popStackItem, whose origin is the manager, pass the origin check.
        _trackedOrigins.add(this);
        _captureTransaction = options.getCaptureTransaction();
        _undoStack = new ArrayList<>();
        _redoStack = new ArrayList<>();
        _undoing = false;
        _redoing = false;
        _currStackItem = null;
        _lastChange = 0;
        _ignoreRemoteMapChanges = options.isIgnoreRemoteMapChanges();
        _captureTimeout = options.getCaptureTimeout();
        _afterTransactionHandler = (transact, transactionDoc) -> afterTransactionHandler(transact);
        _doc.onAfterTransaction(_afterTransactionHandler);
        // Destroying the document also detaches this manager.
        _doc.onDestroy(empty -> this.destroy());
    }

    public List<AbstractType> getScope() {
        return _scope;
    }

    public Doc getDoc() {
        return _doc;
    }

    public Function<Object, Boolean> getDeleteFilter() {
        return _deleteFilter;
    }

    public Set<Object> getTrackedOrigins() {
        return _trackedOrigins;
    }

    public Function<Object, Boolean> getCaptureTransaction() {
        return _captureTransaction;
    }

    public List<StackItem> getUndoStack() {
        return _undoStack;
    }

    public List<StackItem> getRedoStack() {
        return _redoStack;
    }

    public boolean isUndoing() {
        return _undoing;
    }

    public boolean isRedoing() {
        return _redoing;
    }

    public StackItem getCurrStackItem() {
        return _currStackItem;
    }

    public void setCurrStackItem(StackItem currStackItem) {
        this._currStackItem = currStackItem;
    }

    public long getLastChange() {
        return _lastChange;
    }

    public boolean isIgnoreRemoteMapChanges() {
        return _ignoreRemoteMapChanges;
    }

    public int getCaptureTimeout() {
        return _captureTimeout;
    }

    private void afterTransactionHandler(Transaction transaction) {
        // Java groups the last two tests with &&, so the transaction is skipped when capture is
        // refused, when no scoped type changed, or when neither the origin nor the origin's class
        // is tracked; a null origin passes with the default {null} set.
        if (!_captureTransaction.apply(transaction)
                || !_scope.stream().anyMatch(type -> transaction.getChangedParentTypes().containsKey(type))
                || !_trackedOrigins.contains(transaction.getOrigin())
                && (transaction.getOrigin() == null || !_trackedOrigins.contains(transaction.getOrigin().getClass())))
            return;
        boolean undoing = _undoing;
        boolean redoing = _redoing;
        // While undoing, the change is recorded as a redo entry; during redo or ordinary edits it
        // goes to the undo stack.
        List<StackItem> stack = undoing ? _redoStack : _undoStack;
        if (undoing) {
            // next undo should not be appended to last stack item
            stopCapturing();
        } else if (!redoing) {
            // neither undoing nor redoing: delete redoStack
            clear(false, true);
        }
        // Insertions are stored as a DeleteSet of clock ranges per client: a before clock of 10
        // and an after clock of 15 give start 10, length 5; a client missing from the before state
        // starts at 0.
        DeleteSet insertions = new DeleteSet();
        transaction.getAfterState().forEach((client, endClock) -> {
            int startClock = transaction.getBeforeState().getOrDefault(client, 0);
            int len = endClock - startClock;
            if (len > 0) {
              DeleteSet.addToDeleteSet(insertions, client, startClock, len);
            }
        });
        // Milliseconds, compared directly with _captureTimeout.
        long now = System.currentTimeMillis();
        boolean didAdd = false;
        // Merging needs a prior change, a gap below the timeout and a non-empty stack, and never
        // happens during undo or redo; with the 500 ms default, changes at 1000 and 1300 merge,
        // while 1000 and 1600 give a new item.
        if (_lastChange > 0 && now - _lastChange < _captureTimeout && !stack.isEmpty()
                && !undoing && !redoing) {
            // append change to last stack op
            StackItem lastOp = stack.get(stack.size() - 1);
            List<DeleteSet> newDeletions = new ArrayList<>();
            newDeletions.add(lastOp.getDeletions());
            newDeletions.add(transaction.getDeleteSet());
            lastOp.setDeletions(DeleteSet.mergeDeleteSets(newDeletions));
            List<DeleteSet> newInsertions = new ArrayList<>();
            newInsertions.add(lastOp.getInsertions());
            newInsertions.add(insertions);
            lastOp.setInsertions(DeleteSet.mergeDeleteSets(newInsertions));
        } else {
            // create a new stack op
            stack.add(new StackItem(transaction.getDeleteSet(), insertions));
            didAdd = true;
        }
        // Only ordinary edits advance the capture window.
        if (!undoing && !redoing) {
            _lastChange = now;
        }
        // make sure that deleted structs are not gc'd
        DeleteSet.iterateDeletedStructs(transaction, transaction.getDeleteSet(), item -> {
            if (item instanceof Item && _scope.stream().anyMatch(type -> AbstractType.isParentOf(type, (Item) item)))
                Item.keepItem((Item) item, true);
            });
        // The event refers to the stack top, which is either the new item or the one just merged
        // into; its type names the stack that received it.
        StackItemEvent changeEvent = new StackItemEvent(
                stack.get(stack.size() - 1),
                transaction.getOrigin(),
                undoing ? "redo" : "undo",
                transaction.getChangedParentTypes()
            );
        if (didAdd) {
            emit(StackItemEvent.STACK_ITEM_ADDED, changeEvent, this);
        } else {
            emit(StackItemEvent.STACK_ITEM_UPDATED, changeEvent, this);
        }
    }

    /**
     * Extends the scope
     *
     * @param yType
     */
    public void addToScope(AbstractType yType) {
        if (!_scope.contains(yType)) {
            // A type from another document only triggers a warning and is still added.
            if (yType != null && yType.getDoc() != _doc)
                log.warn("[obrifen-doc-collab] Not the same YDoc");
            _scope.add(yType);
        }
    }

    /**
     * Extends the scope
     *
     * @param yTypes a list of types
     */
    public void addToScope(List<AbstractType> yTypes) {
        yTypes.forEach(yType -> addToScope(yType));
    }

    public void addTrackedOrigin(Object origin) {
        _trackedOrigins.add(origin);
    }

    public void removeTrackedOrigin(Object origin) {
        _trackedOrigins.remove(origin);
    }

    public void clear(boolean clearUndoStack, boolean clearRedoStack) {
        // The transaction is opened only when a requested stack has entries, so the call made
        // after each ordinary edit does nothing while the redo stack is empty.
        if ((clearUndoStack && canUndo()) || (clearRedoStack && canRedo())) {
            _doc.transact(tr -> {
                if (clearUndoStack) {
                    // Each item releases the keep mark on its deleted items before the stack is
                    // emptied.
                    _undoStack.forEach(item -> {
                        clearUndoManagerStackItem(tr, this, item);
                    });
                    _undoStack.clear();
                }
                if (clearRedoStack) {
                    _redoStack.forEach(item -> {
                        clearUndoManagerStackItem(tr, this, item);
                    });
                    _redoStack.clear();
                }
                // Emitted inside the transaction, reporting which stacks were requested even if
                // one of them was already empty.
                emit(StackItemEvent.STACK_CLEARED, new StackClearedStatus(clearUndoStack, clearRedoStack), this);
            });
        }
    }

    /**
     * UndoManager merges Undo-StackItem if they are created within time-gap
     * smaller than `options.captureTimeout`. Call `um.stopCapturing()` so that the next
     * StackItem won't be merged.
     *
     *
     * @example
     *     // without stopCapturing
     *     ytext.insert(0, 'a')
     *     ytext.insert(1, 'b')
     *     um.undo()
     *     ytext.toString() // => '' (note that 'ab' was removed)
     *     // with stopCapturing
     *     ytext.insert(0, 'a')
     *     um.stopCapturing()
     *     ytext.insert(0, 'b')
     *     um.undo()
     *     ytext.toString() // => 'a' (note that only 'b' was removed)
     *
     */
    public void stopCapturing() {
        _lastChange = 0;
    }

    /**
     * Undo last changes on type.
     *
     * @return StackItem if a change was applied
     */
    public StackItem undo() {
        // The flag stays set for the whole pop, including the transaction it opens, and the
        // finally clears it even if popping throws.
        _undoing = true;
        StackItem res = null;
        try {
            res = popStackItem(this, _undoStack, "undo");
        } finally {
            _undoing = false;
        }
        return res;
    }

    /**
     * Redo last undo operation.
     *
     * @return StackItem if a change was applied
     */
    public StackItem redo() {
        _redoing = true;
        StackItem res = null;
       try {
           res = popStackItem(this, _redoStack, "redo");
       } finally {
           _redoing = false;
       }
       return res;
    }

    public boolean canUndo() {
        return !_undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !_redoStack.isEmpty();
    }

    @Override
    public void destroy() {
        // Removing itself from the tracked origins and detaching the after-transaction handler
        // stops recording; the origin set can be the same object the options hold.
        _trackedOrigins.remove(this);
        _doc.off(DocEvents.AFTER_TRANSACTION, _afterTransactionHandler);
        super.destroy();
    }

    /**
     * Reverses the keep step of afterTransactionHandler: deleted items of this stack item that lie
     * under a scoped type may be garbage collected again.
     */
    public static void clearUndoManagerStackItem(Transaction tr, UndoManager um, StackItem stackItem) {
        DeleteSet.iterateDeletedStructs(tr, stackItem.getDeletions(), item -> {
            if (item instanceof Item  && um.getScope().stream().anyMatch(type -> AbstractType.isParentOf(type, (Item) item))) {
                Item.keepItem((Item) item, false);
            }
        });
    }

    /**
     * Pops and reverts stack items inside one transaction with the manager as origin, returning
     * the first item that changed something, or null if none did.
     */
    public static StackItem popStackItem(UndoManager undoManager, List<StackItem> stack, String eventType) {
        // Holds the transaction so its changed parent types can be read after transact returns.
        AtomicReference<Transaction> tr = new AtomicReference();
        Doc doc = undoManager.getDoc();
        List<AbstractType> scope = undoManager.getScope();
        Transaction.transact(doc, transaction -> {
            // Items that neither delete nor restore anything are popped and dropped, and the loop
            // tries the next one; it stops once an item sets currStackItem or the stack runs out.
            while (!stack.isEmpty() && undoManager.getCurrStackItem() == null) {
                StructStore store = doc.getStore();
              StackItem stackItem = stack.remove(stack.size() - 1);
                Set<Item> itemsToRedo = new HashSet<>();
                List<Item> itemsToDelete = new ArrayList<>();
                boolean performedChange = false;
                // Reverting an insertion means deleting it; an inserted item may since have been
                // redone into another item, so the redone chain is followed to the current one.
                DeleteSet.iterateDeletedStructs(transaction, stackItem.getInsertions(), struct -> {
                    if (struct instanceof Item) {
                        Item itemStruct = (Item) struct;
                        if (itemStruct.getRedone() != null) {
                            ItemResult result = Item.followRedone(store, itemStruct.getId());
                            Item item = result.getItem();
                            // A positive diff means the target starts inside the found item, so it
                            // is split there: an item at clock 20 with diff 3 yields the item
                            // starting at clock 23.
                            if (result.getDiff() > 0) {
                                item = StructStore.getItemCleanStart(transaction,
                                        ID.createID(result.getItem().getId().getClient(), result.getItem().getId().getClock() + result.getDiff()));
                            }
                            struct = item;
                        }
                        AbstractStruct finalStruct = struct;
                        // Items already deleted or outside the scope are left alone.
                        if (!struct.isDeleted() && scope.stream().anyMatch(type -> AbstractType.isParentOf(type, (Item) finalStruct))) {
                            itemsToDelete.add((Item) struct);
                        }
                    }
                });
                // Reverting a deletion means restoring the deleted item under a scoped type.
                DeleteSet.iterateDeletedStructs(transaction, stackItem.getDeletions(), struct -> {
                    if (
                            struct instanceof Item &&
                                    scope.stream().anyMatch(type -> AbstractType.isParentOf(type, (Item) struct)) &&
                                    // Never redo structs in stackItem.insertions because they were created and deleted in the same capture interval.
                                    !DeleteSet.isDeleted(stackItem.getInsertions(), struct.getId())
                    ) {
                        itemsToRedo.add((Item) struct);
                    }
                });
              for (Item struct : itemsToRedo) {
                  // A non-null result from redoItem counts as a change, and the trailing || keeps
                  // performedChange true once it is set.
                  performedChange = Item.redoItem(transaction, struct, itemsToRedo, stackItem.getInsertions(), undoManager.isIgnoreRemoteMapChanges(), undoManager) != null || performedChange;
              }
              // delete in reverse order of collection
              for (int i = itemsToDelete.size() - 1; i >= 0; i--) {
                  Item item = itemsToDelete.get(i);
                  // Items the delete filter rejects stay in place and do not count as a change.
                  if (undoManager._deleteFilter.apply(item)) {
                      item.delete(transaction);
                      performedChange = true;
                  }
              }
              // Null keeps the loop going with the next stack item.
              undoManager.setCurrStackItem(performedChange ? stackItem : null);
            }
            // For each changed type with an entry under the null key, its search marker is
            // cleared.
            transaction.getChanged().forEach((type, subProps) -> {
                // destroy search marker if necessary
                if (subProps.contains(null) && type.getSearchMarker() != null) {
                    type.getSearchMarker().clear();
                }

            });
            tr.set(transaction);
        }, undoManager);
        // The popped event is emitted after the transaction has finished, and currStackItem is
        // reset so the next pop starts its loop afresh.
        StackItem res = undoManager.getCurrStackItem();
        if (res != null) {
            Map<AbstractType, List<YEvent>> changedParentTypes = tr.get().getChangedParentTypes();
            undoManager.emit(StackItemEvent.STACK_ITEM_POPPED, new StackItemEvent(res, undoManager, eventType, changedParentTypes), undoManager);
            undoManager.setCurrStackItem(null);
        }
        return res;
    }

    public void onStackItemAdded(Consumer<StackItemEvent> eventListener) {
        on(StackItemEvent.STACK_ITEM_ADDED, eventListener);
    }
    public void onStackItemAdded(BiConsumer<StackItemEvent, UndoManager> eventListener) {
        on(StackItemEvent.STACK_ITEM_ADDED, eventListener);
    }
    public void onStackItemPopped(Consumer<StackItemEvent> eventListener) {
        on(StackItemEvent.STACK_ITEM_POPPED, eventListener);
    }
    public void onStackItemPopped(BiConsumer<StackItemEvent, UndoManager> eventListener) {
        on(StackItemEvent.STACK_ITEM_POPPED, eventListener);
    }
    public static class StackClearedStatus {
        private boolean _undoStackCleared;
        private boolean _redoStackCleared;
        public StackClearedStatus(boolean undoStackCleared, boolean redoStackCleared) {
            _undoStackCleared = undoStackCleared;
            _redoStackCleared = redoStackCleared;
        }

        public boolean isUndoStackCleared() {
            return _undoStackCleared;
        }

        public boolean isRedoStackCleared() {
            return _redoStackCleared;
        }
    }
    public void onStackCleared(Consumer<StackClearedStatus> eventListener) {
        on(StackItemEvent.STACK_CLEARED, eventListener);
    }
    public void onStackItemUpdated(Consumer<StackItemEvent> eventListener) {
        on(StackItemEvent.STACK_ITEM_UPDATED, eventListener);
    }
    public void onStackItemUpdated(BiConsumer<StackItemEvent, UndoManager> eventListener) {
        on(StackItemEvent.STACK_ITEM_UPDATED, eventListener);
    }

}
