package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.types.AbstractType;
import io.obrifen.doc.collab.types.YText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * State of one transaction on a doc. The before state is a snapshot taken at construction. The
 * after state stays empty until cleanup sets it.
 */
public class Transaction {
    static final Object LOCK = new Object();
    private final Doc _doc;
    private final DeleteSet _deleteSet;
    private final Map<Integer, Integer> _beforeState;
    private Map<Integer, Integer> _afterState;
    /**
     * Maps each type changed in the current transaction to the set of keys (parentSub) changed on it.
     */
    private final Map<AbstractType, Set<String>> _changed;
    private final Map<AbstractType, List<YEvent>> _changedParentTypes;
    private final List<AbstractStruct> _mergeStructs;
    private final Object _origin;
    private final Map<Object, Object> _meta;
    private boolean _local;
    private final Set<Doc> _subdocsAdded;
    private final Set<Doc> _subdocsRemoved;
    private final Set<Doc> _subdocsLoaded;
    private boolean _needFormattingCleanup;

    /**
     * Holds the state before the transaction started.
     *
     * @param doc    The document triggering the transaction
     * @param origin Origin of the transaction.
     * @param local  Whether the change originated locally.
     */
    public Transaction(Doc doc, Object origin, boolean local) {
        this._doc = doc;
        this._deleteSet = new DeleteSet();
        // Clocks at or above this snapshot mark structs created in this transaction, for both
        // change tracking and the merging done in cleanup.
        this._beforeState = StructStore.getStateVector(doc.getStore());
        this._afterState = new HashMap<>();
        this._changed = new HashMap<>();
        this._changedParentTypes = new HashMap<>();
        this._mergeStructs = new ArrayList<>();
        this._origin = origin;
        this._meta = new HashMap<>();
        this._local = local;
        this._subdocsAdded = new HashSet<>();
        this._subdocsRemoved = new HashSet<>();
        this._subdocsLoaded = new HashSet<>();
        this._needFormattingCleanup = false;
    }

    public Doc getDoc() {
        return _doc;
    }

    public Map<Integer, Integer> getBeforeState() {
        return _beforeState;
    }

    public Map<Integer, Integer> getAfterState() {
        return _afterState;
    }

    public void setAfterState(Map<Integer, Integer> afterState) {
        this._afterState = afterState;
    }

    public Map<AbstractType, Set<String>> getChanged() {
        return _changed;
    }

    public Map<AbstractType, List<YEvent>> getChangedParentTypes() {
        return _changedParentTypes;
    }

    public DeleteSet getDeleteSet() {
        return _deleteSet;
    }

    public Object getOrigin() {
        return _origin;
    }

    public Map<Object, Object> getMeta() {
        return _meta;
    }

    public List<AbstractStruct> getMergeStructs() {
        return _mergeStructs;
    }

    public boolean isLocal() {
        return _local;
    }

    public void setLocal(boolean local) {
        this._local = local;
    }

    public Set<Doc> getSubdocsAdded() {
        return _subdocsAdded;
    }

    public Set<Doc> getSubdocsRemoved() {
        return _subdocsRemoved;
    }

    public Set<Doc> getSubdocsLoaded() {
        return _subdocsLoaded;
    }

    public boolean isNeedFormattingCleanup() {
        return _needFormattingCleanup;
    }

    public void setNeedFormattingCleanup(boolean needFormattingCleanup) {
        this._needFormattingCleanup = needFormattingCleanup;
    }

    /**
     * Writes the structs and the delete set of the transaction to the encoder.
     *
     * @param encoder
     * @param transaction
     * @return false if the transaction changed nothing.
     */
    public static boolean writeUpdateMessageFromTransaction(UpdateEncoder encoder, Transaction transaction) {
        // There is nothing to send when no deletions were recorded and every client's after clock
        // equals its before clock.
        if (
                transaction.getDeleteSet().getClients().isEmpty()
                        && !transaction.getAfterState().entrySet().stream()
                        .anyMatch(e -> !Objects.equals(transaction.getBeforeState().get(e.getKey()), e.getValue()))
        ) {
            return false;
        }
        // Sorts and merges the delete set in place, so the transaction's own delete set is changed
        // too.
        DeleteSet.sortAndMergeDeleteSet(transaction.getDeleteSet());
        Encodings.writeStructsFromTransaction(encoder, transaction);
        DeleteSet.writeDeleteSet(encoder, transaction.getDeleteSet());
        return true;
    }

    public static ID nextID(Transaction transaction) {
        Doc doc = transaction.getDoc();
        // The next clock is this client's current state. For example, if clocks 0 to 9 are stored,
        // the new ID is (clientID, 10).
        return ID.createID(doc.getClientID(), StructStore.getState(doc.getStore(), doc.getClientID()));
    }

    /**
     * Records the changed key of a type, unless the type was created or deleted in this transaction.
     *
     * @param transaction
     * @param type
     * @param parentSub
     */
    public static void addChangedTypeToTransaction(Transaction transaction, AbstractType type, String parentSub) {
        Item item = type.getItem();
        // Root types (no item) are always recorded. A type created in this transaction (clock not
        // below the before state) is skipped, and so is a deleted one. For example, with a before
        // state of 10, an item at clock 12 is not recorded.
        if (item == null || (item.getId().getClock() < transaction.getBeforeState().getOrDefault(item.getId().getClient(), 0) && !item.isDeleted())) {
            transaction.getChanged().computeIfAbsent(type, k -> new HashSet<>()).add(parentSub);
        }
    }

    /**
     * Tries to merge the struct at pos with the structs on its left.
     *
     * @param structs
     * @param pos
     * @return The number of structs merged.
     */
    private static int tryToMergeWithLefts(List<AbstractStruct> structs, int pos) {
        // Needs a left neighbour, so pos must be at least 1.
        AbstractStruct right = structs.get(pos);
        AbstractStruct left = structs.get(pos - 1);
        int i = pos;
        // Only neighbours of the same class with the same deleted flag are tried. The first failed
        // merge stops the walk.
        while (i > 0 && left != null && left.isDeleted() == right.isDeleted() && left.getClass() == right.getClass()) {
            if (left.mergeWith(right)) {
                // Right is absorbed into left. If the parent map pointed at right for this key, it
                // must now point at left.
                if (
                        right instanceof Item
                                && ((Item) right).getParentSub() != null
                                && ((AbstractType) ((Item) right).getParent()).getMap().get(((Item) right).getParentSub()) == right
                ) {
                    ((AbstractType) ((Item) right).getParent()).getMap().put(((Item) right).getParentSub(), (Item) left);
                }
                right = left;
                // Left becomes null at index 0, which ends the loop.
                left = --i > 0 ? structs.get(i - 1) : null;
            } else {
                break;
            }
        }
        int merged = pos - i;
        // The absorbed structs follow the survivor. For example, with pos 5 and merged 2, the
        // survivor is at 3 and index 4 is removed twice.
        for (int deleteCount = merged; deleteCount > 0; deleteCount--) {
            structs.remove(pos + 1 - merged);
        }
        return merged;
    }

    public static void tryGc(DeleteSet ds, StructStore store, Function<Item, Boolean> gcFilter) {
        tryGcDeleteSet(ds, store, gcFilter);
        tryMergeDeleteSet(ds, store);
    }

    private static void tryGcDeleteSet(DeleteSet ds, StructStore store, Function<Item, Boolean> gcFilter) {
        for (Map.Entry<Integer, List<DeleteItem>> entry : ds.getClients().entrySet()) {
            int client = entry.getKey();
            List<AbstractStruct> structs = store.getClients().get(client);
            // Walks delete items last to first and visits each struct that overlaps [clock, clock
            // + len).
            for (int di = entry.getValue().size() - 1; di >= 0; di--) {
                DeleteItem deleteItem = entry.getValue().get(di);
                final int endDeleteItemClock = deleteItem.getClock() + deleteItem.getLen();
                int si = StructStore.findIndexSS(structs, deleteItem.getClock());
                for (
                        AbstractStruct struct = structs.get(si);
                        si < structs.size() && struct.getId().getClock() < endDeleteItemClock && deleteItem.getClock() + deleteItem.getLen() > struct.getId().getClock();
                ) {
                    // Only deleted items that are not marked keep, and that the filter accepts,
                    // are collected.
                    if (struct instanceof Item && struct.isDeleted() && !((Item) struct).isKeep() && gcFilter.apply((Item) struct)) {
                        ((Item) struct).gc(store , false);
                    }
                    si++;
                    if (si >= structs.size()) {
                        break;
                    }
                    struct = structs.get(si);
                }
            }
        }
    }

    private static void tryMergeDeleteSet(DeleteSet ds, StructStore store) {
        // try to merge deleted / gc'd items
        // merge from right to left for better efficiency and so we don't miss any merge targets
        ds.getClients().forEach((client, deleteItems) -> {
            List<AbstractStruct> structs = store.getClients().get(client);
            for (int di = deleteItems.size() - 1; di >= 0; di--) {
                DeleteItem deleteItem = deleteItems.get(di);
                // Starts one past the struct holding the last deleted clock, so a right neighbour
                // can merge in, clamped to the last index. For example, with clock 10 and len 5,
                // clock 14 at index 7 gives a start of 8.
                int mostRightIndexToCheck = Math.min(structs.size() - 1, 1 + StructStore.findIndexSS(structs, deleteItem.getClock() + deleteItem.getLen() - 1));
                for (int si = mostRightIndexToCheck; si > 0 && structs.get(si).getId().getClock() >= deleteItem.getClock(); ) {
                    // Steps past this struct and every struct just merged into it.
                    si -= 1 + tryToMergeWithLefts(structs, si);
                }
            }
        });
    }

    /**
     * Cleans transaction i and then, from its finally block, the next one. Observer or listener
     * exceptions therefore do not skip GC, merging, update events or later transactions.
     * Transactions opened by observers are appended to this same list and get cleaned by this
     * recursion.
     */
    private static void cleanupTransactions(List<Transaction> transactionCleanups, int i) {
        if (i < transactionCleanups.size()) {
            Transaction transaction = transactionCleanups.get(i);
            Doc doc = transaction.getDoc();
            StructStore store = doc.getStore();
            DeleteSet ds = transaction.getDeleteSet();
            List<AbstractStruct> mergeStructs = transaction.getMergeStructs();
            try {
                // The delete set is sorted and the after state fixed before any observer runs.
                DeleteSet.sortAndMergeDeleteSet(ds);
                transaction.setAfterState(StructStore.getStateVector(doc.getStore()));
                doc.emit(DocEvents.BEFORE_OBSERVER_CALLS, transaction, doc);

                // Order: the shallow observers of each changed type, then the deep observers, then
                // docAfterTransaction.
                List<Runnable> fs = new ArrayList<>();
                transaction.getChanged().forEach((itemtype, subs) -> fs.add(() -> {
                    // Types deleted in this transaction get no observer call.
                    if (itemtype.getItem() == null || !itemtype.getItem().isDeleted()) {
                        itemtype.callObserver(transaction, subs);
                    }
                }));
                fs.add(() -> {
                    // deep observe events
                    transaction.getChangedParentTypes().forEach((type, events) -> {
                            EventHandler deepEventHandler = type.getDeepEventHandler();
                            if (deepEventHandler.getList().size() > 0 && (type.getItem() == null || !type.getItem().isDeleted())) {
                                // Events whose target was deleted are dropped before listeners see
                                // them.
                                events.removeIf(event -> event.getTarget().getItem() != null && event.getTarget().getItem().isDeleted());
                                events.forEach(event -> {
                                    event.setCurrentTarget(type);
                                    // The path is cleared after the current target changes. The
                                    // sort below reads getPath() again.
                                    event.setPath(null);
                                });
                                // sort events by path length
                                events.sort(Comparator.comparingInt(e -> e.getPath().size()));
                                EventHandler.callEventHandlerListeners(deepEventHandler, events, transaction);
                            }
                        }
                    );
                    });

                fs.add(() -> doc.emit(DocEvents.AFTER_TRANSACTION, transaction, doc));

                for (Runnable r : fs) {
                    r.run();
                }

                if (transaction.isNeedFormattingCleanup()) {
                    YText.cleanupYTextAfterTransaction(transaction);
                }
            } finally {
                // GC runs only when the doc enables it. Merging always runs.
                if (doc.isGc()) {
                    tryGcDeleteSet(ds, store, doc.getGcFilter());
                }
                tryMergeDeleteSet(ds, store);

                // For each client whose clock advanced, merges the new structs right to left. The
                // floor of 1 keeps a left neighbour available for tryToMergeWithLefts.
                transaction.getAfterState().forEach((client, clock) -> {
                    int beforeClock = transaction.getBeforeState().getOrDefault(client, 0);
                    if (beforeClock != clock) {
                        List<AbstractStruct> structs = store.getClients().get(client);
                        int firstChangePos = Math.max(StructStore.findIndexSS(structs, beforeClock), 1);
                        for (int idx = structs.size() - 1; idx >= firstChangePos;) {
                            idx -= 1 + tryToMergeWithLefts(structs, idx);
                        }
                    }
                });
                // try to merge mergeStructs
                for (int j = mergeStructs.size() - 1; j >= 0; j--) {
                    AbstractStruct struct = mergeStructs.get(j);
                    int replacedStructPos = StructStore.findIndexSS(store.getClients().get(struct.getId().getClient()), struct.getId().getClock());
                    if (replacedStructPos + 1 < store.getClients().get(struct.getId().getClient()).size()) {
                        if (tryToMergeWithLefts(store.getClients().get(struct.getId().getClient()), replacedStructPos + 1) > 1) {
                            continue; // no need to perform next check, both are already merged
                        }
                    }
                    if (replacedStructPos > 0) {
                        tryToMergeWithLefts(store.getClients().get(struct.getId().getClient()), replacedStructPos);
                    }
                }
                // A remote transaction added structs under this doc's own client ID, so the ID is
                // in use elsewhere. Switch to a fresh one.
                if (!transaction.isLocal() && !Objects.equals(transaction.getAfterState().get(doc.getClientID()), transaction.getBeforeState().get(doc.getClientID())) ) {
                    doc.setClientID(Doc.generateNewClientId());
                }
                doc.emit(DocEvents.AFTER_TRANSACTION_CLEANUP, transaction, doc);
                // Updates are encoded only when someone listens, once per format. Transactions
                // that change nothing emit no update.
                if (doc.hasObserver(DocEvents.UPDATE)) {
                    UpdateEncoderV1 encoder = new UpdateEncoderV1();
                    boolean hasContent = writeUpdateMessageFromTransaction(encoder, transaction);
                    if (hasContent) {
                        doc.emit(DocEvents.UPDATE, encoder.toUint8Array(), transaction.getOrigin(), doc, transaction);
                    }
                }
                if (doc.hasObserver(DocEvents.UPDATE_V2)) {
                    UpdateEncoderV2 encoder = new UpdateEncoderV2();
                    boolean hasContent = writeUpdateMessageFromTransaction(encoder, transaction);
                    if (hasContent) {
                        doc.emit(DocEvents.UPDATE_V2, encoder.toUint8Array(), transaction.getOrigin(), doc, transaction);
                    }
                }
                Set<Doc> subdocsAdded = transaction.getSubdocsAdded();
                Set<Doc> subdocsRemoved = transaction.getSubdocsRemoved();
                Set<Doc> subdocsLoaded = transaction.getSubdocsLoaded();
                if (!subdocsAdded.isEmpty() || !subdocsRemoved.isEmpty() || !subdocsLoaded.isEmpty()){
                    subdocsAdded.forEach(subdoc -> {
                        // Added subdocs take the parent's client ID, and take its collection ID
                        // only when they have none.
                        subdoc.setClientID(doc.getClientID());
                        if (subdoc.getCollectionID() == null) {
                            subdoc.setCollectionID(doc.getCollectionID());
                        }
                        doc.getSubdocs().add(subdoc);
                    });
                    subdocsRemoved.forEach(subdoc -> doc.getSubdocs().remove(subdoc));
                    doc.emit(DocEvents.SUBDOCS, new DocSubdoc(subdocsLoaded, subdocsAdded, subdocsRemoved), doc, transaction);
                    // Removed subdocs are destroyed only after docSubdocs is emitted, so listeners
                    // still get them undestroyed.
                    subdocsRemoved.forEach(subdoc -> subdoc.destroy());
                }
                // After the last transaction, the doc gets a fresh list before
                // docAfterAllTransactions, which receives the finished list.
                if (transactionCleanups.size() <= i + 1) {
                    doc.setTransactionCleanups(new ArrayList<>());
                    doc.emit(DocEvents.AFTER_ALL_TRANSACTIONS, doc, transactionCleanups);
                } else {
                    cleanupTransactions(transactionCleanups, i + 1);
                }
            }
        }
    }

    /**
     * Opens a transaction only when none is active. Nested calls join the active one and return
     * false, so only the outermost call ends it. docBeforeAllTransactions fires only when the
     * queue was empty.
     */
    private static boolean processBeforeTransaction(Doc doc, Object origin, boolean local) {
        boolean initialCall = false;
        if (doc.getTransaction() == null) {
            List<Transaction> transactionCleanups = doc.getTransactionCleanups();
            initialCall = true;
            doc.setTransaction(new Transaction(doc, origin, local));
            transactionCleanups.add(doc.getTransaction());
            if (transactionCleanups.size() == 1) {
                doc.emit(DocEvents.BEFORE_ALL_TRANSACTIONS, doc);
            }
            doc.emit(DocEvents.BEFORE_TRANSACTION, doc.getTransaction(), doc);
        }
        return initialCall;
    }

    private static void processAfterTransaction(Doc doc, List<Transaction> transactionCleanups) {
        // Cleanup starts only when the ending transaction heads the queue. One opened during a
        // running cleanup is left for that cleanup's recursion.
        boolean finishCleanup = doc.getTransaction() == transactionCleanups.get(0);
        doc.setTransaction(null);
        if (finishCleanup) {
            cleanupTransactions(transactionCleanups, 0);
        }
    }

    /**
     * Implements the functionality of `y.transact(()=>{..})`
     *
     * @param doc    The doc for the transaction to run on
     * @param f      The function encompassing this transaction
     */
    public static void transact(Doc doc, Runnable f) {
        // Defaults: no origin, local.
        transact(doc, f, null, true);
    }

    /**
     * Implements the functionality of `y.transact(()=>{..})`
     *
     * @param doc    The doc for the transaction to run on
     * @param f      The function encompassing this transaction
     */
    public static void transact(Doc doc, Consumer<Transaction> f) {
        transact(doc, f, null, true);
    }

    /**
     * Implements the functionality of `y.transact(()=>{..})`
     *
     * @param doc    The doc for the transaction to run on
     * @param f      The function encompassing this transaction
     */
    public static <T> T transact(Doc doc, Function<Transaction, T> f) {
        return transact(doc, f, null, true);
    }

    /**
     * Implements the functionality of `y.transact(()=>{..})`
     *
     * @param doc    The doc for the transaction to run on
     * @param f      The function encompassing this transaction
     * @param origin Optional property to identify what type of transaction this is
     */
    public static void transact(Doc doc, Runnable f, Object origin) {
        transact(doc, f, origin, true);
    }

    /**
     * Implements the functionality of `y.transact(()=>{..})`
     *
     * @param doc    The doc for the transaction to run on
     * @param f      The function encompassing this transaction
     * @param origin Optional property to identify what type of transaction this is
     */
    public static void transact(Doc doc, Consumer<Transaction> f, Object origin) {
        transact(doc, f, origin, true);
    }

    /**
     * Implements the functionality of `y.transact(()=>{..})`
     *
     * @param doc    The doc for the transaction to run on
     * @param f      The function encompassing this transaction
     * @param origin Optional property to identify what type of transaction this is
     */
    public static <T> T transact(Doc doc, Function<Transaction, T> f, Object origin) {
        return transact(doc, f, origin, true);
    }

    /**
     * Implements the functionality of `y.transact(()=>{..})`
     *
     * @param doc    The doc for the transaction to run on
     * @param f      The function encompassing this transaction
     * @param origin Optional property to identify what type of transaction this is
     * @param local  Whether this is a local or a remote transaction
     */
    public static void transact(Doc doc, Runnable f, Object origin, boolean local) {
        // One transaction at a time over all Docs: PermanentUserData writes from its timer threads, and a
        // Doc's update event may apply the update to another Doc, so one lock keeps threads from waiting
        // on each other.
        synchronized (LOCK) {
            // Captured before f runs. This is the queue that processBeforeTransaction appends to.
            List<Transaction> transactionCleanups = doc.getTransactionCleanups();
            boolean initialCall = processBeforeTransaction(doc, origin, local);
            try {
                f.run();
            } finally {
                // The outermost call ends the transaction even if f throws. The exception still
                // propagates afterwards.
                if (initialCall) {
                    processAfterTransaction(doc, transactionCleanups);
                }
            }
        }
    }

    /**
     * Implements the functionality of `y.transact(()=>{..})`
     *
     * @param doc    The doc for the transaction to run on
     * @param f      The function encompassing this transaction
     * @param origin Optional property to identify what type of transaction this is
     * @param local  Whether this is a local or a remote transaction
     */
    public static void transact(Doc doc, Consumer<Transaction> f, Object origin, boolean local) {
        synchronized (LOCK) {
            List<Transaction> transactionCleanups = doc.getTransactionCleanups();
            boolean initialCall = processBeforeTransaction(doc, origin, local);
            try {
                // Nested calls receive the outer transaction, not a new one.
                f.accept(doc.getTransaction());
            } finally {
                if (initialCall) {
                    processAfterTransaction(doc, transactionCleanups);
                }
            }
        }
    }

    /**
     * Implements the functionality of `y.transact(()=>{..})`
     *
     * @param doc    The doc for the transaction to run on
     * @param f      The function encompassing this transaction
     * @param origin Optional property to identify what type of transaction this is
     * @param local  Whether this is a local or a remote transaction
     */
    public static <T> T transact(Doc doc, Function<Transaction, T> f, Object origin, boolean local) {
        synchronized (LOCK) {
            List<Transaction> transactionCleanups = doc.getTransactionCleanups();
            boolean initialCall = processBeforeTransaction(doc, origin, local);
            T result = null;
            try {
                // If f throws, no value is returned. The exception propagates after cleanup.
                result = f.apply(doc.getTransaction());
            } finally {
                if (initialCall) {
                    processAfterTransaction(doc, transactionCleanups);
                }
            }
            return result;
        }
    }
}
