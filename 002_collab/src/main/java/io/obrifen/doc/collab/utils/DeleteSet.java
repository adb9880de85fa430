/*
 * A DeleteSet maps each client to the clock ranges deleted by that client. Ranges come from
 * addToDeleteSet, from a whole struct store, from merging other sets, or from a decoder. Lookups
 * with isDeleted and the comparison in equalDeleteSets expect each list to have gone through
 * sortAndMergeDeleteSet first. writeDeleteSet and readDeleteSet share one layout: a client count,
 * then for each client its number, a range count and the ranges. readAndApplyDeleteSet reads that
 * same layout but deletes the matching structs at once, and returns the ranges it cannot apply yet
 * as a new update.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoding;
import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.Item;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Deleted clock ranges per client. addToDeleteSet only appends; sortAndMergeDeleteSet puts each
 * client's ranges in clock order and joins touching ones, which isDeleted relies on.
 */
public class DeleteSet {
    /**
     * The map is keyed by client number; each list holds that client's ranges as clock and length
     * pairs.
     */
    private final Map<Integer, List<DeleteItem>> _clients = new HashMap<>();

    public Map<Integer, List<DeleteItem>> getClients() {
        return _clients;
    }

    public static DeleteSet createDeleteSet() {
        return new DeleteSet();
    }

    public static void addToDeleteSet(DeleteSet ds, int client, int clock, int length) {
        // Overlaps and duplicates are not checked here; they are removed by a later
        // sortAndMergeDeleteSet.
        ds._clients.computeIfAbsent(client, k -> new ArrayList<>()).add(new DeleteItem(clock, length));
    }

    /**
     * Calls f on every struct of the doc that lies in a range of ds, splitting items at the range
     * edges.
     */
    public static void iterateDeletedStructs(Transaction transaction, DeleteSet ds, Consumer<AbstractStruct> f) {
        ds._clients.forEach((client, deletes) -> {
            List<AbstractStruct> structs = transaction.getDoc().getStore().getClients().get(client);
            // A client with no structs in the store has nothing to visit.
            if (structs == null) {
                return;
            }
            for (DeleteItem del : deletes) {
                StructStore.iterateStructs(transaction, structs, del.getClock(), del.getLen(), f);
            }
        });
    }

    /**
     * Binary search in sorted ranges; returns the index of the range holding clock, or -1.
     */
    private static int findIndexDS(List<DeleteItem> dis, int clock) {
        int left = 0;
        int right = dis.size() - 1;
        while (left <= right) {
            // The unsigned shift halves the sum without it turning negative on overflow.
            int midindex = (left + right) >>> 1;
            DeleteItem mid = dis.get(midindex);
            if (mid.getClock() <= clock) {
                // A range covers the clocks from clock up to clock plus len, excluding the end.
                // For example, clock 5 with len 3 holds clocks 5, 6 and 7 but not 8.
                if (clock < mid.getClock() + mid.getLen()) {
                    return midindex;
                }
                left = midindex + 1;
            } else {
                right = midindex - 1;
            }
        }
        return -1;
    }

    public static boolean isDeleted(DeleteSet ds, ID id) {
        List<DeleteItem> dis = ds._clients.get(id.getClient());
        // The lookup is only correct once the client's list is sorted and merged.
        return dis != null && findIndexDS(dis, id.getClock()) >= 0;
    }

    /**
     * Sorts each client's ranges by clock and merges overlapping or touching ranges, in place.
     */
    public static void sortAndMergeDeleteSet(DeleteSet ds) {
        ds._clients.forEach((client, dels) -> {
            dels.sort(Comparator.comparingInt(DeleteItem::getClock));
            // j counts the ranges kept so far, and index j - 1 is the range currently being
            // extended.
            int j = 1;
            for (int i = 1; i < dels.size(); i++) {
                DeleteItem left = dels.get(j - 1);
                DeleteItem right = dels.get(i);
                // Touching ranges merge too. For example, sorted ranges (0,2), (2,3), (5,1) become
                // (0,5) and then (0,6), leaving one entry.
                if (left.getClock() + left.getLen() >= right.getClock()) {
                    // The max keeps the left length when the right range lies fully inside it; for
                    // example, (0,10) with (2,3) stays (0,10).
                    left.setLen(Math.max(left.getLen(), right.getClock() + right.getLen() - left.getClock()));
                } else {
                    // A gap moves the next kept range forward to position j, compacting the list
                    // in place.
                    if (j < i) {
                        dels.set(j, right);
                    }
                    j++;
                }
            }
            if (dels.size() > j) {
                // Drops the leftover entries past the kept ranges.
                dels.subList(j, dels.size()).clear();
            }
        });
    }

    /**
     * A new delete set holding the union of all given sets, sorted and merged. The inputs are not
     * changed.
     */
    public static DeleteSet mergeDeleteSets(List<DeleteSet> dss) {
        DeleteSet merged = new DeleteSet();
        for (DeleteSet ds : dss) {
            ds._clients.forEach((client, dels) -> {
                List<DeleteItem> target = merged._clients.computeIfAbsent(client, k -> new ArrayList<>());
                for (DeleteItem del : dels) {
                    // New DeleteItem objects are added, because merging changes the lengths of
                    // kept items with setLen and must not alter the inputs.
                    target.add(new DeleteItem(del.getClock(), del.getLen()));
                }
            });
        }
        sortAndMergeDeleteSet(merged);
        return merged;
    }

    /**
     * Collects the deleted structs of the store; neighbouring deleted structs form one range.
     */
    public static DeleteSet createDeleteSetFromStructStore(StructStore ss) {
        DeleteSet ds = createDeleteSet();
        ss.getClients().forEach((client, structs) -> {
            List<DeleteItem> dsitems = new ArrayList<>();
            for (int i = 0; i < structs.size(); i++) {
                AbstractStruct struct = structs.get(i);
                if (struct.isDeleted()) {
                    int clock = struct.getId().getClock();
                    int len = struct.length();
                    // Neighbouring deleted structs are joined into a single range, and i skips
                    // past them.
                    while (i + 1 < structs.size() && structs.get(i + 1).isDeleted()) {
                        len += structs.get(++i).length();
                    }
                    dsitems.add(new DeleteItem(clock, len));
                }
            }
            // Clients with no deleted structs get no entry.
            if (!dsitems.isEmpty()) {
                ds._clients.put(client, dsitems);
            }
        });
        return ds;
    }

    /**
     * Layout: client count, then per client (highest first) the client, the range count and each
     * range's clock and length through the encoder's delete-set methods.
     */
    public static void writeDeleteSet(DSEncoder encoder, DeleteSet ds) {
        Encoding.writeVarUint(encoder.getRestEncoder(), ds._clients.size());
        List<Map.Entry<Integer, List<DeleteItem>>> entries = new ArrayList<>(ds._clients.entrySet());
        // Clients go highest number first. Each client's ranges are written in their list order,
        // so a sorted set produces sorted output.
        entries.sort((a, b) -> Integer.compare(b.getKey(), a.getKey()));
        for (Map.Entry<Integer, List<DeleteItem>> entry : entries) {
            // The reset clears any running per-client state of the encoder before each client's
            // ranges.
            encoder.resetDsCurVal();
            Encoding.writeVarUint(encoder.getRestEncoder(), entry.getKey());
            Encoding.writeVarUint(encoder.getRestEncoder(), entry.getValue().size());
            for (DeleteItem item : entry.getValue()) {
                encoder.writeDsClock(item.getClock());
                encoder.writeDsLen(item.getLen());
            }
        }
    }

    public static DeleteSet readDeleteSet(DSDecoder decoder) {
        DeleteSet ds = new DeleteSet();
        int numClients = Decoding.readRealVarUint(decoder.getRestDecoder());
        for (int i = 0; i < numClients; i++) {
            decoder.resetDsCurVal();
            int client = Decoding.readRealVarUint(decoder.getRestDecoder());
            int numberOfDeletes = Decoding.readRealVarUint(decoder.getRestDecoder());
            // A client with zero ranges gets no entry in the set.
            if (numberOfDeletes > 0) {
                List<DeleteItem> dsField = ds._clients.computeIfAbsent(client, k -> new ArrayList<>());
                for (int j = 0; j < numberOfDeletes; j++) {
                    int clock = decoder.readDsClock();
                    // The clock is read before the length, matching the order in which
                    // writeDeleteSet wrote them.
                    dsField.add(new DeleteItem(clock, decoder.readDsLen()));
                }
            }
        }
        return ds;
    }

    /**
     * Reads a delete set and deletes the structs it names. Ranges at or past the client's state
     * are not known yet; they are returned as a V2 update with no structs, or null when all
     * applied.
     */
    static Uint8Array readAndApplyDeleteSet(DSDecoder decoder, Transaction transaction, StructStore store) {
        DeleteSet unappliedDS = new DeleteSet();
        int numClients = Decoding.readRealVarUint(decoder.getRestDecoder());
        for (int i = 0; i < numClients; i++) {
            decoder.resetDsCurVal();
            int client = Decoding.readRealVarUint(decoder.getRestDecoder());
            int numberOfDeletes = Decoding.readRealVarUint(decoder.getRestDecoder());
            // An unknown client gets an empty list; together with its state, this decides which
            // ranges are applied now.
            List<AbstractStruct> structs = store.getClients().getOrDefault(client, new ArrayList<>());
            int state = StructStore.getState(store, client);
            for (int j = 0; j < numberOfDeletes; j++) {
                int clock = decoder.readDsClock();
                int clockEnd = clock + decoder.readDsLen();
                // For example, with state 10, the range clock 8 len 5 ends at 13. Clocks 10 to 12
                // go to the unapplied set as (10,3), and clocks 8 and 9 are deleted here.
                if (clock < state) {
                    if (state < clockEnd) {
                        addToDeleteSet(unappliedDS, client, state, clockEnd - state);
                    }
                    int index = StructStore.findIndexSS(structs, clock);
                    AbstractStruct struct = structs.get(index);
                    // split the first item if necessary
                    if (!struct.isDeleted() && struct.getId().getClock() < clock) {
                        // The right half starts at clock, so it is inserted after the left half
                        // and index moves onto it.
                        structs.add(index + 1, Item.splitItem(transaction, (Item) struct, clock - struct.getId().getClock()));
                        index++;
                    }
                    while (index < structs.size()) {
                        struct = structs.get(index++);
                        if (struct.getId().getClock() < clockEnd) {
                            if (!struct.isDeleted()) {
                                // An item that runs past clockEnd is split, and its tail is
                                // inserted next. That tail starts at clockEnd, so the loop stops
                                // when it reaches it.
                                if (clockEnd < struct.getId().getClock() + struct.length()) {
                                    structs.add(index, Item.splitItem(transaction, (Item) struct, clockEnd - struct.getId().getClock()));
                                }
                                ((Item) struct).delete(transaction);
                            }
                        } else {
                            // Structs are in clock order, so the first one starting at or past
                            // clockEnd ends this range.
                            break;
                        }
                    }
                } else {
                    addToDeleteSet(unappliedDS, client, clock, clockEnd - clock);
                }
            }
        }
        if (!unappliedDS._clients.isEmpty()) {
            // The unapplied ranges are encoded as a V2 update with a zero struct section, so they
            // can be applied later like any other update.
            UpdateEncoderV2 ds = new UpdateEncoderV2();
            // no structs, only deletions
            Encoding.writeVarUint(ds.getRestEncoder(), 0);
            writeDeleteSet(ds, unappliedDS);
            return ds.toUint8Array();
        }
        return null;
    }

    /**
     * The comparison goes range by range in list order, so two sets that hold the same clocks in a
     * different split or order compare unequal unless both are sorted and merged.
     */
    public static boolean equalDeleteSets(DeleteSet ds1, DeleteSet ds2) {
        if (ds1._clients.size() != ds2._clients.size()) {
            return false;
        }
        for (Map.Entry<Integer, List<DeleteItem>> entry : ds1._clients.entrySet()) {
            List<DeleteItem> deleteItems1 = entry.getValue();
            List<DeleteItem> deleteItems2 = ds2._clients.get(entry.getKey());
            if (deleteItems2 == null || deleteItems1.size() != deleteItems2.size()) {
                return false;
            }
            for (int i = 0; i < deleteItems1.size(); i++) {
                DeleteItem di1 = deleteItems1.get(i);
                DeleteItem di2 = deleteItems2.get(i);
                if (di1.getClock() != di2.getClock() || di1.getLen() != di2.getLen()) {
                    return false;
                }
            }
        }
        return true;
    }
}
