/*
 * Holds the event names Doc uses to register listeners and to emit events, covering load, destroy,
 * sync, both update forms, the transaction stages and subdocument changes. Each name is a distinct
 * string, and the private constructor prevents instances.
 */
package io.obrifen.doc.collab.utils;

public class DocEvents {
    public static final String DESTROY = "docDestroy";
    public static final String LOAD = "docLoad";
    public static final String SYNC = "docSync";
    public static final String UPDATE = "docUpdate";
    public static final String UPDATE_V2 = "docUpdateV2";
    public static final String BEFORE_ALL_TRANSACTIONS = "docBeforeAllTransactions";
    public static final String BEFORE_TRANSACTION = "docBeforeTransaction";
    public static final String BEFORE_OBSERVER_CALLS = "docBeforeObserverCalls";
    public static final String AFTER_TRANSACTION = "docAfterTransaction";

    public static final String AFTER_TRANSACTION_CLEANUP = "docAfterTransactionCleanup";
    public static final String AFTER_ALL_TRANSACTIONS = "docAfterAllTransactions";
    public static final String SUBDOCS = "docSubdocs";
    private DocEvents() {
    }
}
