package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoder;
import io.obrifen.doc.collab.lib0.Decoding;
import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.GC;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.structs.Skip;
import io.obrifen.doc.collab.types.AbstractType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes a Doc's state as updates: the structs per client, then the delete set. The
 * same layout is used in V1 and V2; only the encoder and decoder differ.
 */
public class Encodings {
    private Encodings() {
    }

    /**
     * Writes the client's structs from clock on (the first one cut at clock) as one section:
     * struct count, client, first clock, structs.
     */
    private static void writeStructs(UpdateEncoder encoder, List<AbstractStruct> structs, int client, int clock) {
        clock = Math.max(clock, structs.get(0).getId().getClock());
        int startNewStructs = StructStore.findIndexSS(structs, clock);
        Encoding.writeVarUint(encoder.getRestEncoder(), structs.size() - startNewStructs);
        encoder.writeClient(client);
        Encoding.writeVarUint(encoder.getRestEncoder(), clock);
        AbstractStruct firstStruct = structs.get(startNewStructs);
        firstStruct.write(encoder, clock - firstStruct.getId().getClock());
        for (int i = startNewStructs + 1; i < structs.size(); i++) {
            structs.get(i).write(encoder, 0);
        }
    }

    /**
     * Writes every struct of the store that the state vector sv does not cover; clients missing
     * from sv are written from clock 0. Sections go out highest client first.
     */
    private static void writeClientsStructs(UpdateEncoder encoder, StructStore store, Map<Integer, Integer> sv) {
        Map<Integer, Integer> sm = new HashMap<>();
        sv.forEach((client, clock) -> {
            if (StructStore.getState(store, client) > clock) {
                sm.put(client, clock);
            }
        });
        StructStore.getStateVector(store).forEach((client, clock) -> {
            if (!sv.containsKey(client)) {
                sm.put(client, 0);
            }
        });
        Encoding.writeVarUint(encoder.getRestEncoder(), sm.size());
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(sm.entrySet());
        entries.sort((a, b) -> Integer.compare(b.getKey(), a.getKey()));
        for (Map.Entry<Integer, Integer> entry : entries) {
            writeStructs(encoder, store.getClients().get(entry.getKey()), entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the structs a transaction created: for each client, those from its before state on.
     */
    public static void writeStructsFromTransaction(UpdateEncoder encoder, Transaction transaction) {
        writeClientsStructs(encoder, transaction.getDoc().getStore(), transaction.getBeforeState());
    }

    /**
     * Reads the struct sections of an update into per-client lists with a read index.
     */
    private static Map<Integer, StructRef> readClientsStructRefs(UpdateDecoder decoder, Doc doc) {
        Map<Integer, StructRef> clientRefs = new HashMap<>();
        int numOfStateUpdates = Decoding.readRealVarUint(decoder.getRestDecoder());
        for (int i = 0; i < numOfStateUpdates; i++) {
            int numberOfStructs = Decoding.readRealVarUint(decoder.getRestDecoder());
            List<AbstractStruct> refs = new ArrayList<>(numberOfStructs);
            int client = decoder.readClient();
            int clock = Decoding.readRealVarUint(decoder.getRestDecoder());
            clientRefs.put(client, new StructRef(0, refs));
            for (int j = 0; j < numberOfStructs; j++) {
                int info = decoder.readInfo();
                switch (info & 0x1f) {
                    case 0: {
                        int len = decoder.readLen();
                        refs.add(new GC(ID.createID(client, clock), len));
                        clock += len;
                        break;
                    }
                    case 10: {
                        int len = Decoding.readRealVarUint(decoder.getRestDecoder());
                        refs.add(new Skip(ID.createID(client, clock), len));
                        clock += len;
                        break;
                    }
                    default: {
                        // Without origins the parent is written: a root key (resolved to the
                        // doc's type here) or the id of the parent's item.
                        boolean cantCopyParentInfo = (info & 0xc0) == 0;
                        Item struct = new Item(
                                ID.createID(client, clock),
                                null,
                                (info & 0x80) == 0x80 ? decoder.readLeftID() : null,
                                null,
                                (info & 0x40) == 0x40 ? decoder.readRightID() : null,
                                cantCopyParentInfo ? (decoder.readParentInfo() ? doc.get(decoder.readString(), null) : decoder.readLeftID()) : null,
                                cantCopyParentInfo && (info & 0x20) == 0x20 ? decoder.readString() : null,
                                Item.readItemContent(decoder, info));
                        refs.add(struct);
                        clock += struct.length();
                    }
                }
            }
        }
        return clientRefs;
    }

    /**
     * Integrates the read structs in an order that respects their dependencies. Structs whose
     * dependencies are missing are returned, encoded as a V2 update with the lowest missing clock
     * per client, or null when everything was integrated.
     */
    private static StructResult integrateStructs(Transaction transaction, StructStore store, Map<Integer, StructRef> clientsStructRefs) {
        List<AbstractStruct> stack = new ArrayList<>();
        List<Integer> clientsStructRefsIds = new ArrayList<>(clientsStructRefs.keySet());
        clientsStructRefsIds.sort(Integer::compare);
        if (clientsStructRefsIds.isEmpty()) {
            return null;
        }
        StructRef curStructsTarget = nextStructTarget(clientsStructRefs, clientsStructRefsIds);
        if (curStructsTarget == null) {
            return null;
        }
        StructStore restStructs = new StructStore();
        Map<Integer, Integer> missingSV = new HashMap<>();
        AbstractStruct stackHead = curStructsTarget.getRefs().get(curStructsTarget.getI());
        curStructsTarget.setI(curStructsTarget.getI() + 1);
        Map<Integer, Integer> state = new HashMap<>();
        while (true) {
            if (!(stackHead instanceof Skip)) {
                final AbstractStruct head = stackHead;
                int localClock = state.computeIfAbsent(head.getId().getClient(), c -> StructStore.getState(store, c));
                int offset = localClock - stackHead.getId().getClock();
                if (offset < 0) {
                    // an update from the same client is missing
                    stack.add(stackHead);
                    updateMissingSv(missingSV, stackHead.getId().getClient(), stackHead.getId().getClock() - 1);
                    addStackToRestSS(stack, clientsStructRefs, clientsStructRefsIds, restStructs);
                } else {
                    Integer missing = getMissing(stackHead, transaction, store);
                    if (missing != null) {
                        stack.add(stackHead);
                        StructRef structRefs = clientsStructRefs.getOrDefault(missing, new StructRef(0, new ArrayList<>()));
                        if (structRefs.getRefs().size() == structRefs.getI()) {
                            // depends on an update that has not arrived yet
                            updateMissingSv(missingSV, missing, StructStore.getState(store, missing));
                            addStackToRestSS(stack, clientsStructRefs, clientsStructRefsIds, restStructs);
                        } else {
                            stackHead = structRefs.getRefs().get(structRefs.getI());
                            structRefs.setI(structRefs.getI() + 1);
                            continue;
                        }
                    } else if (offset == 0 || offset < stackHead.length()) {
                        stackHead.integrate(transaction, offset);
                        state.put(stackHead.getId().getClient(), stackHead.getId().getClock() + stackHead.length());
                    }
                }
            }
            if (!stack.isEmpty()) {
                stackHead = stack.remove(stack.size() - 1);
            } else if (curStructsTarget != null && curStructsTarget.getI() < curStructsTarget.getRefs().size()) {
                stackHead = curStructsTarget.getRefs().get(curStructsTarget.getI());
                curStructsTarget.setI(curStructsTarget.getI() + 1);
            } else {
                curStructsTarget = nextStructTarget(clientsStructRefs, clientsStructRefsIds);
                if (curStructsTarget == null) {
                    break;
                }
                stackHead = curStructsTarget.getRefs().get(curStructsTarget.getI());
                curStructsTarget.setI(curStructsTarget.getI() + 1);
            }
        }
        if (!restStructs.getClients().isEmpty()) {
            UpdateEncoderV2 encoder = new UpdateEncoderV2();
            writeClientsStructs(encoder, restStructs, new HashMap<>());
            // no deletions
            Encoding.writeVarUint(encoder.getRestEncoder(), 0);
            return new StructResult(encoder.toUint8Array(), missingSV);
        }
        return null;
    }

    private static Integer getMissing(AbstractStruct struct, Transaction transaction, StructStore store) {
        if (struct instanceof Item) {
            return ((Item) struct).getMissing(transaction, store);
        }
        return null;
    }

    private static void updateMissingSv(Map<Integer, Integer> missingSV, int client, int clock) {
        Integer mclock = missingSV.get(client);
        if (mclock == null || mclock > clock) {
            missingSV.put(client, clock);
        }
    }

    /**
     * The refs of the highest client that still has structs to read, or null when all are read.
     */
    private static StructRef nextStructTarget(Map<Integer, StructRef> clientsStructRefs, List<Integer> ids) {
        while (!ids.isEmpty()) {
            StructRef target = clientsStructRefs.get(ids.get(ids.size() - 1));
            if (target != null && target.getI() < target.getRefs().size()) {
                return target;
            }
            ids.remove(ids.size() - 1);
        }
        return null;
    }

    /**
     * Moves the structs on the stack, and everything after them from their clients, to the rest
     * store: they cannot be applied until missing structs arrive.
     */
    private static void addStackToRestSS(List<AbstractStruct> stack, Map<Integer, StructRef> clientsStructRefs, List<Integer> ids, StructStore restStructs) {
        for (AbstractStruct item : stack) {
            int client = item.getId().getClient();
            StructRef unapplicableItems = clientsStructRefs.get(client);
            if (unapplicableItems != null) {
                // the struct that failed was already taken, so step back to include it
                unapplicableItems.setI(unapplicableItems.getI() - 1);
                restStructs.getClients().put(client, new ArrayList<>(unapplicableItems.getRefs().subList(unapplicableItems.getI(), unapplicableItems.getRefs().size())));
                clientsStructRefs.remove(client);
                unapplicableItems.setI(0);
                unapplicableItems.setRefs(new ArrayList<>());
            } else {
                restStructs.getClients().put(client, new ArrayList<>(Arrays.asList(item)));
            }
            ids.removeIf(c -> c == client);
        }
        stack.clear();
    }

    /**
     * Applies an update read by structDecoder in a remote transaction. Structs and deletions that
     * depend on content not received yet are kept in the store and applied once it arrives.
     */
    private static void readUpdateV2(Doc ydoc, Object transactionOrigin, UpdateDecoder structDecoder) {
        Transaction.transact(ydoc, transaction -> {
            transaction.setLocal(false);
            boolean retry = false;
            Doc doc = transaction.getDoc();
            StructStore store = doc.getStore();
            Map<Integer, StructRef> ss = readClientsStructRefs(structDecoder, doc);
            StructResult restStructs = integrateStructs(transaction, store, ss);
            StructResult pending = store.getPendingStructs();
            if (pending != null) {
                // check whether something pending can be applied now
                for (Map.Entry<Integer, Integer> entry : pending.getMissing().entrySet()) {
                    if (entry.getValue() < StructStore.getState(store, entry.getKey())) {
                        retry = true;
                        break;
                    }
                }
                if (restStructs != null) {
                    restStructs.getMissing().forEach((client, clock) -> updateMissingSv(pending.getMissing(), client, clock));
                    pending.setUpdate(Updates.mergeUpdatesV2(Arrays.asList(pending.getUpdate(), restStructs.getUpdate())));
                }
            } else {
                store.setPendingStructs(restStructs);
            }
            Uint8Array dsRest = DeleteSet.readAndApplyDeleteSet(structDecoder, transaction, store);
            if (store.getPendingDs() != null) {
                UpdateDecoderV2 pendingDSUpdate = new UpdateDecoderV2(Decoding.createDecoder(store.getPendingDs()));
                // no structs, only deletions
                Decoding.readRealVarUint(pendingDSUpdate.getRestDecoder());
                Uint8Array pendingDsRest = DeleteSet.readAndApplyDeleteSet(pendingDSUpdate, transaction, store);
                if (dsRest != null && pendingDsRest != null) {
                    store.setPendingDs(Updates.mergeUpdatesV2(Arrays.asList(dsRest, pendingDsRest)));
                } else {
                    store.setPendingDs(dsRest != null ? dsRest : pendingDsRest);
                }
            } else {
                store.setPendingDs(dsRest);
            }
            if (retry) {
                Uint8Array update = store.getPendingStructs().getUpdate();
                store.setPendingStructs(null);
                applyUpdateV2(transaction.getDoc(), update, null, null);
            }
        }, transactionOrigin, false);
    }

    /**
     * Applies a V2 update (or, with decoderClass UpdateDecoderV1, a V1 update) to the doc. A null
     * decoderClass means V2.
     */
    public static void applyUpdateV2(Doc ydoc, Uint8Array update, Object transactionOrigin, Class<? extends UpdateDecoder> decoderClass) {
        Class<? extends UpdateDecoder> clz = decoderClass != null ? decoderClass : UpdateDecoderV2.class;
        UpdateDecoder structDecoder;
        try {
            structDecoder = clz.getConstructor(Decoder.class).newInstance(Decoding.createDecoder(update));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        readUpdateV2(ydoc, transactionOrigin, structDecoder);
    }

    /**
     * Reads a state vector: a count, then (client, clock) var uint pairs.
     */
    public static Map<Integer, Integer> readStateVector(DSDecoder decoder) {
        Map<Integer, Integer> ss = new HashMap<>();
        int ssLength = Decoding.readRealVarUint(decoder.getRestDecoder());
        for (int i = 0; i < ssLength; i++) {
            int client = Decoding.readRealVarUint(decoder.getRestDecoder());
            int clock = Decoding.readRealVarUint(decoder.getRestDecoder());
            ss.put(client, clock);
        }
        return ss;
    }

    public static Map<Integer, Integer> decodeStateVector(Uint8Array decodedState) {
        return readStateVector(new DSDecoderV1(Decoding.createDecoder(decodedState)));
    }

    /**
     * Writes a state vector, highest client first.
     */
    public static void writeStateVector(DSEncoder encoder, Map<Integer, Integer> sv) {
        Encoding.writeVarUint(encoder.getRestEncoder(), sv.size());
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(sv.entrySet());
        entries.sort((a, b) -> Integer.compare(b.getKey(), a.getKey()));
        for (Map.Entry<Integer, Integer> entry : entries) {
            Encoding.writeVarUint(encoder.getRestEncoder(), entry.getKey());
            Encoding.writeVarUint(encoder.getRestEncoder(), entry.getValue());
        }
    }
}
