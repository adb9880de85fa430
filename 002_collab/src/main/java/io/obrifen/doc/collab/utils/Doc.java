package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.ObservableV2;
import io.obrifen.doc.collab.lib0.Random;
import io.obrifen.doc.collab.lib0.TriConsumer;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.structs.ContentDoc;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.types.AbstractType;
import io.obrifen.doc.collab.types.YArray;
import io.obrifen.doc.collab.types.YMap;
import io.obrifen.doc.collab.types.YText;
import io.obrifen.doc.collab.types.YXmlElement;
import io.obrifen.doc.collab.types.YXmlFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A Yjs instance handles the state of shared data.
 */
public class Doc extends ObservableV2 {
    /**
     * These settings are copied from DocOpts at construction, so later changes to the options
     * object do not reach this doc.
     */
    private boolean _gc;
    private Function<Item, Boolean> _gcFilter;
    private int _clientID;

    private String _guid;
    private String _collectionId;
    private Map<String, AbstractType> _share;
    private StructStore _store;
    private Transaction _transaction;
    private List<Transaction> _transactionCleanups;
    private Set<Doc> _subdocs;
    private Item _item;
    private boolean _shouldLoad;
    private boolean _autoLoad;
    private Object _meta;
    private boolean _isLoaded;
    private boolean _isSynced;
    private CompletableFuture<Doc> _whenLoaded;
    private CompletableFuture<Void> _whenSynced;

    /**
     * Construct a new empty doc.
     */
    public Doc() {
        this(null);
    }

    /**
     * A null opts means the defaults: gc on, a filter that accepts every item, a fresh guid,
     * shouldLoad true and autoLoad false.
     */
    public Doc(DocOpts opts) {
        super();
        if (opts == null) {
            opts = new DocOpts();
        }
        _gc = opts.isGc();
        _gcFilter = opts.getGcFilter();
        _clientID = generateNewClientId(); // generate an unique client id
        // A null guid in opts still gets a fresh UUID here, so a new doc always starts with a
        // guid.
        _guid = opts.getGuid() != null ? opts.getGuid() : Random.uuidv4();
        _collectionId = opts.getCollectionId();
        _share = new HashMap<>(); // share that all share access is going through
        _store = new StructStore(); // store of the doc
        _transaction = null;
        _transactionCleanups = new ArrayList<>();
        _subdocs = new HashSet<>();
        _item = null; // If this document is a subdocument - a document integrated into another document - then _item is defined.
        this._shouldLoad = opts.isShouldLoad();
        this._autoLoad = opts.isAutoLoad();
        this._meta = opts.getMeta();
        this._isLoaded = false;
        this._isSynced = false;
        this._whenLoaded = new CompletableFuture<>();
        // This is registered before the sync handler below, which emits LOAD on the first sync
        // while the doc is not loaded. This listener then marks the doc loaded and completes the
        // loaded future.
        onLoad(doc -> {
            this._isLoaded = true;
            this._whenLoaded.complete(doc);
        });
        this._whenSynced = createProvideSyncedFuture();
        // A sync event carrying null counts as synced. When a synced doc reports FALSE, a new
        // future replaces the completed one, so getWhenSynced waits for the next sync. Callers
        // holding the old future keep the completed one.
        onSync((isSynced, doc) -> {
            if (isSynced == Boolean.FALSE && this._isSynced) {
                this._whenSynced = createProvideSyncedFuture();
            }
            this._isSynced = isSynced == null || isSynced == Boolean.TRUE;
            if (this._isSynced && !this._isLoaded) {
                emit(DocEvents.LOAD, this);
            }
        });
    }

    public boolean isGc() {
        return _gc;
    }

    public void setGc(boolean gc) {
        this._gc = gc;
    }

    public Function<Item, Boolean> getGcFilter() {
        return _gcFilter;
    }

    public int getClientID() {
        return _clientID;
    }

    public void setClientID(int clientID) {
        this._clientID = clientID;
    }

    public String getGuid() {
        return _guid;
    }

    public void setGuid(String guid) {
        this._guid = guid;
    }

    public String getCollectionID() {
        return _collectionId;
    }

    public void setCollectionID(String collectionID) {
        this._collectionId = collectionID;
    }

    public Map<String, AbstractType> getShare() {
        return _share;
    }

    public StructStore getStore() {
        return _store;
    }

    public Transaction getTransaction() {
        return _transaction;
    }

    public void setTransaction(Transaction transaction) {
        this._transaction = transaction;
    }

    public List<Transaction> getTransactionCleanups() {
        return _transactionCleanups;
    }

    public void setTransactionCleanups(List<Transaction> transactionCleanups) {
        this._transactionCleanups = transactionCleanups;
    }

    public Item getItem() {
        return _item;
    }

    public void setItem(Item item) {
        this._item = item;
    }

    public boolean isShouldLoad() {
        return _shouldLoad;
    }

    public boolean isAutoLoad() {
        return _autoLoad;
    }

    public Object getMeta() {
        return _meta;
    }

    public boolean isLoaded() {
        return _isLoaded;
    }

    public boolean isSynced() {
        return _isSynced;
    }

    public CompletableFuture<Doc> getWhenLoaded() {
        return _whenLoaded;
    }

    public CompletableFuture<Void> getWhenSynced() {
        return _whenSynced;
    }

    // callbacks

    static int generateNewClientId() {
        return Random.uint32();
    }

    public void onLoad(Consumer<Doc> f) {
        super.on(DocEvents.LOAD, f);
    }

    public void onDestroy(Consumer<Doc> f) {
        super.on(DocEvents.DESTROY, f);
    }

    public void onSync(BiConsumer<Boolean, Doc> f) {
        super.on(DocEvents.SYNC, f);
    }

    public void onUpdate(Consumer<Uint8Array> f) {
        super.on(DocEvents.UPDATE, f);
    }

    public void onUpdate(QuadConsumer<Uint8Array, Object, Doc, Transaction> f) {
        super.on(DocEvents.UPDATE, f);
    }

    public void onUpdateV2(QuadConsumer<Uint8Array, Object, Doc, Transaction> f) {
        super.on(DocEvents.UPDATE_V2, f);
    }

    public void onBeforeAllTransactions(Consumer<Doc> f) {
        super.on(DocEvents.BEFORE_ALL_TRANSACTIONS, f);
    }

    public void onBeforeTransaction(BiConsumer<Transaction, Doc> f) {
        super.on(DocEvents.BEFORE_TRANSACTION, f);
    }

    public void onBeforeObserverCalls(BiConsumer<Transaction, Doc> f) {
        super.on(DocEvents.BEFORE_OBSERVER_CALLS, f);
    }

    public void onAfterTransaction(BiConsumer<Transaction, Doc> f) {
        super.on(DocEvents.AFTER_TRANSACTION, f);
    }

    public void onAfterTransactionCleanupCalls(BiConsumer<Transaction, Doc> f) {
        super.on(DocEvents.AFTER_TRANSACTION_CLEANUP, f);
    }

    public void onAfterAllTransactions(BiConsumer<Doc, List<Transaction>> f) {
        super.on(DocEvents.AFTER_ALL_TRANSACTIONS, f);
    }

    public void onSubdocs(TriConsumer<DocSubdoc, Doc, Transaction> f) {
        super.on(DocEvents.SUBDOCS, f);
    }

    /**
     * For a subdocument, the first load request is recorded as a loaded subdoc in a transaction on
     * the parent's doc. Later calls only keep shouldLoad true. A top-level doc just sets the flag.
     */
    public void load() {
        Item item = this._item;
        if (item != null && !this._shouldLoad) {
            Transaction.transact(((AbstractType) item.getParent()).getDoc(), transaction -> {
                transaction.getSubdocsLoaded().add(this);
            }, null, true);
        }
        this._shouldLoad = true;
    }

    public Set<Doc> getSubdocs() {
        return _subdocs;
    }

    /**
     * A new set is built on every call, so changing it does not touch the subdocs.
     */
    public Set<String> getSubdocGuids() {
        Set<String> guids = new HashSet<>();
        this._subdocs.forEach(doc -> {
            guids.add(doc._guid);
        });
        return guids;
    }

    /**
     * Changes that happen inside of a transaction are bundled. This means that the observer fires _after_ the transaction
     * is finished and that all changes that happened inside of a transaction are sent as one message
     *
     * @param f The function that should be executed as a transaction
     */
    public void transact(Runnable f) {
        Transaction.transact(this, f, null);
    }

    /**
     * Changes that happen inside of a transaction are bundled. This means that the observer fires _after_ the transaction
     * is finished and that all changes that happened inside of a transaction are sent as one message
     *
     * @param f The function that should be executed as a transaction
     */
    public void transact(Consumer<Transaction> f) {
        Transaction.transact(this, f, null);
    }

    /**
     * Changes that happen inside of a transaction are bundled. This means that the observer fires _after_ the transaction
     * is finished and that all changes that happened inside of a transaction are sent as one message
     *
     * @param f The function that should be executed as a transaction
     */
    public <T> T transact(Function<Transaction, T> f) {
        return Transaction.transact(this, f, null);
    }

    /**
     * Changes that happen inside of a transaction are bundled. This means that the observer fires _after_ the transaction
     * is finished and that all changes that happened inside of a transaction are sent as one message
     *
     * @param f      The function that should be executed as a transaction
     * @param origin Origin of who started the transaction.
     */
    public void transact(Runnable f, Object origin) {
        Transaction.transact(this, f, origin);
    }

    /**
     * Changes that happen inside of a transaction are bundled. This means that the observer fires _after_ the transaction
     * is finished and that all changes that happened inside of a transaction are sent as one message
     *
     * @param f      The function that should be executed as a transaction
     * @param origin Origin of who started the transaction.
     */
    public void transact(Consumer<Transaction> f, Object origin) {
        Transaction.transact(this, f, origin);
    }

    /**
     * Changes that happen inside of a transaction are bundled. This means that the observer fires _after_ the transaction
     * is finished and that all changes that happened inside of a transaction are sent as one message
     *
     * @param f      The function that should be executed as a transaction
     * @param origin Origin of who started the transaction.
     */
    public <T> T transact(Function<Transaction, T> f, Object origin) {
        return Transaction.transact(this, f, origin);
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractType> T get(String name, Class<? extends AbstractType> typeClz) {
        if (typeClz == null) {
            typeClz = AbstractType.class;
        }
        Class<?> finalTypeClz = typeClz;
        AbstractType type = _share.computeIfAbsent(name, k -> {
            try {
                AbstractType t = (AbstractType) finalTypeClz.getDeclaredConstructor().newInstance();
                t.integrate(this, null);
                return t;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // TODO: if this method is used in multi-threading, the following code is potential risk
        if (typeClz != AbstractType.class && type.getClass() != typeClz) {
            // A plain AbstractType placeholder is upgraded: its keyed items and list items move to
            // an instance of the requested class, which replaces it in the share.
            if (type.getClass() == AbstractType.class) {
                // oldtype was created from an abstract type. Now we have the proper constructor.
                try {
                    AbstractType t = (AbstractType) typeClz.getDeclaredConstructor().newInstance();
                    t.setMap(type.getMap()); // remap all pointers to our new t
                    // Each map entry heads a chain linked through left, and every item in that
                    // chain is reparented, not only the head.
                    ((Map<String, Item>) type.getMap()).forEach((key, value) -> {
                        while (value != null) {
                            value.setParent(t);
                            value = (Item) value.getLeft();
                        }
                    });
                    t.setStart(type.getStart());
                    for (Item n = t.getStart(); n != null; n = (Item) n.getRight()) {
                        n.setParent(t);
                    }
                    // The length is copied over rather than recounted from the moved items.
                    t.setLength(type.length());
                    _share.put(name, t);
                    t.integrate(this, null);
                    return (T) t;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else  {
                throw new RuntimeException("Type with the name " + name +
                    " has already been defined with a different constructor");
            }
        }
        return (T) type;
    }

    /**
     * The no-argument getters all use the empty string as the name, so they share one slot. Asking
     * for two different concrete types that way throws.
     */
    public YArray getArray() {
        return getArray("");
    }

    public YArray getArray(String name) {
        return get(name, YArray.class);
    }

    public YText getText() {
        return get("", YText.class);
    }

    public YText getText(String name) {
        return get(name, YText.class);
    }

    public YMap getMap() {
        return getMap("");
    }

    public YMap getMap(String name) {
        return get(name, YMap.class);
    }

    public YXmlElement getXmlElement() {
        return getXmlElement("");
    }

    public YXmlElement getXmlElement(String name) {
        return get(name, YXmlElement.class);
    }

    public YXmlFragment getXmlFragment() {
        return getXmlFragment("");
    }

    public YXmlFragment getXmlFragment(String name) {
        return get(name, YXmlFragment.class);
    }

    /**
     * Converts the entire document into a map of shared type names to their JSON values.
     */
    public Map<String, Object> toJSON() {
        // The HashMap gives no order to the keys in the result.
        Map<String, Object> doc = new HashMap<>();
        this._share.forEach((key, value) -> {
            doc.put(key, value.toJSON());
        });
        return doc;
    }

    @Override
    public void destroy() {
        // This iterates a copy so the subdoc set may change while its members are destroyed.
        new ArrayList<>(_subdocs).forEach(Doc::destroy);
        Item item = this._item;
        // A subdocument leaves a new Doc in its content, with the same guid, the content's opts as
        // meta and shouldLoad false. The item is then linked to that new Doc. A collected item no
        // longer holds the ContentDoc, so there is nothing to replace.
        if (item != null && item.getContent() instanceof ContentDoc) {
            this._item = null;
            ContentDoc content = (ContentDoc) item.getContent();
            content.setDoc(new Doc(new DocOpts(this._guid, content.getOpts(), false)));
            content.getDoc()._item = item;
            // The parent's transaction reports this doc as removed and, unless the item is
            // deleted, the replacement as added.
            Transaction.transact(((AbstractType) item.getParent()).getDoc(), transaction -> {
                if (!item.isDeleted()) {
                    transaction.getSubdocsAdded().add(content.getDoc());
                }
                transaction.getSubdocsRemoved().add(this);
            }, null, true);
        }
        // Both events fire before the base class teardown runs.
        emit("destroyed", true);
        emit(DocEvents.DESTROY, this);
        super.destroy();
    }

    private CompletableFuture<Void> createProvideSyncedFuture() {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The future completes with the first sync event that carries null or TRUE; the listener
        // then removes itself.
        super.on(DocEvents.SYNC, new BiConsumer<Boolean, Doc>() {
            @Override
            public void accept(Boolean isSynced, Doc doc) {
                if (isSynced == null || Boolean.TRUE == isSynced) {
                    future.complete(null);
                    off(DocEvents.SYNC, this);
                }
            }
        });
        return future;
    }
}
