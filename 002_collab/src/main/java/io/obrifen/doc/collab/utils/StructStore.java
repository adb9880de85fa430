package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.GC;
import io.obrifen.doc.collab.structs.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * All structs of a doc, per client, ordered by clock and without gaps. Also holds what an applied
 * update could not integrate yet: structs waiting for missing ones, and deletions of unknown
 * structs.
 */
public class StructStore {
    private final Map<Integer, List<AbstractStruct>> _clients = new HashMap<>();
    private StructResult _pendingStructs = null;
    private Uint8Array _pendingDs = null;

    public Map<Integer, List<AbstractStruct>> getClients() {
        return _clients;
    }

    /**
     * Structs that wait for missing structs, as an encoded V2 update plus, per client, the lowest
     * clock that is missing; null when nothing waits.
     */
    public StructResult getPendingStructs() {
        return _pendingStructs;
    }

    public void setPendingStructs(StructResult pendingStructs) {
        _pendingStructs = pendingStructs;
    }

    /**
     * Deletions of structs not received yet, as an encoded V2 update; null when there are none.
     */
    public Uint8Array getPendingDs() {
        return _pendingDs;
    }

    public void setPendingDs(Uint8Array pendingDs) {
        _pendingDs = pendingDs;
    }

    /**
     * Maps every client to its next free clock.
     */
    public static Map<Integer, Integer> getStateVector(StructStore store) {
        Map<Integer, Integer> sm = new HashMap<>();
        store._clients.forEach((client, structs) -> {
            AbstractStruct struct = structs.get(structs.size() - 1);
            sm.put(client, struct.getId().getClock() + struct.length());
        });
        return sm;
    }

    /**
     * The next free clock of the client, 0 for an unknown client.
     */
    public static int getState(StructStore store, int client) {
        List<AbstractStruct> structs = store._clients.get(client);
        if (structs == null || structs.isEmpty()) {
            return 0;
        }
        AbstractStruct lastStruct = structs.get(structs.size() - 1);
        return lastStruct.getId().getClock() + lastStruct.length();
    }

    /**
     * Appends the struct to its client's list; it must start where the last struct ends.
     */
    public static void addStruct(StructStore store, AbstractStruct struct) {
        List<AbstractStruct> structs = store._clients.get(struct.getId().getClient());
        if (structs == null) {
            structs = new ArrayList<>();
            store._clients.put(struct.getId().getClient(), structs);
        } else {
            AbstractStruct lastStruct = structs.get(structs.size() - 1);
            if (lastStruct.getId().getClock() + lastStruct.length() != struct.getId().getClock()) {
                throw new IllegalStateException("Unexpected case: struct does not follow the last struct of its client");
            }
        }
        structs.add(struct);
    }

    /**
     * Binary search for the index of the struct that contains the clock.
     */
    public static int findIndexSS(List<AbstractStruct> structs, int clock) {
        int left = 0;
        int right = structs.size() - 1;
        while (left <= right) {
            int midindex = (left + right) >>> 1;
            AbstractStruct mid = structs.get(midindex);
            int midclock = mid.getId().getClock();
            if (midclock <= clock) {
                if (clock < midclock + mid.length()) {
                    return midindex;
                }
                left = midindex + 1;
            } else {
                right = midindex - 1;
            }
        }
        throw new IllegalStateException("Unexpected case: clock " + clock + " is not in the store");
    }

    /**
     * The struct that contains the id.
     */
    public static AbstractStruct getItem(StructStore store, ID id) {
        List<AbstractStruct> structs = store._clients.get(id.getClient());
        return structs.get(findIndexSS(structs, id.getClock()));
    }

    /**
     * Like findIndexSS, but an item that contains the clock past its start is split, and the
     * index of the part that starts at the clock is returned.
     */
    static int findIndexCleanStart(Transaction transaction, List<AbstractStruct> structs, int clock) {
        int index = findIndexSS(structs, clock);
        AbstractStruct struct = structs.get(index);
        if (struct.getId().getClock() < clock && struct instanceof Item) {
            structs.add(index + 1, Item.splitItem(transaction, (Item) struct, clock - struct.getId().getClock()));
            return index + 1;
        }
        return index;
    }

    /**
     * The struct that starts exactly at the id, splitting an item if needed. The result is typed
     * by the caller: Item where the struct is known to be an item.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractStruct> T getItemCleanStart(Transaction transaction, ID id) {
        List<AbstractStruct> structs = transaction.getDoc().getStore()._clients.get(id.getClient());
        return (T) structs.get(findIndexCleanStart(transaction, structs, id.getClock()));
    }

    /**
     * The struct that ends exactly at the id, splitting an item if needed.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractStruct> T getItemCleanEnd(Transaction transaction, StructStore store, ID id) {
        List<AbstractStruct> structs = store._clients.get(id.getClient());
        int index = findIndexSS(structs, id.getClock());
        AbstractStruct struct = structs.get(index);
        if (id.getClock() != struct.getId().getClock() + struct.length() - 1 && !(struct instanceof GC)) {
            structs.add(index + 1, Item.splitItem(transaction, (Item) struct, id.getClock() - struct.getId().getClock() + 1));
        }
        return (T) struct;
    }

    /**
     * Puts newStruct where struct was; both must start at the same clock.
     */
    public static void replaceStruct(StructStore store, AbstractStruct struct, AbstractStruct newStruct) {
        List<AbstractStruct> structs = store._clients.get(struct.getId().getClient());
        structs.set(findIndexSS(structs, struct.getId().getClock()), newStruct);
    }

    /**
     * Calls f on every struct in [clockStart, clockStart + len), after splitting items at both
     * ends so that the visited structs lie exactly inside the range.
     */
    public static void iterateStructs(Transaction transaction, List<AbstractStruct> structs, int clockStart, int len, Consumer<AbstractStruct> f) {
        if (len == 0) {
            return;
        }
        int clockEnd = clockStart + len;
        int index = findIndexCleanStart(transaction, structs, clockStart);
        AbstractStruct struct;
        do {
            struct = structs.get(index++);
            if (clockEnd < struct.getId().getClock() + struct.length()) {
                findIndexCleanStart(transaction, structs, clockEnd);
            }
            f.accept(struct);
        } while (index < structs.size() && structs.get(index).getId().getClock() < clockEnd);
    }
}
