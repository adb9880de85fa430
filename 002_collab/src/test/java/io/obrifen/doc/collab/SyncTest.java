/*
 * Tests the exchange of updates between Docs, and update processing without a Doc. Docs get fixed
 * client ids from a helper, and their update events are either collected in lists or applied
 * straight to another Doc. applyUpdateV2 is always given the decoder class that matches the
 * format: V1 for onUpdate events and V2 for onUpdateV2 events. The cases cover out-of-order
 * delivery with pending structs, merging, diffing, state vectors and format conversion,
 * subdocuments, sync events, garbage collection, malformed input and a few lib0 helpers.
 */
package io.obrifen.doc.collab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obrifen.doc.collab.lib0.Diff;
import io.obrifen.doc.collab.lib0.IncUintOptRleDecoder;
import io.obrifen.doc.collab.lib0.IncUintOptRleEncoder;
import io.obrifen.doc.collab.lib0.Number;
import io.obrifen.doc.collab.lib0.PRNG;
import io.obrifen.doc.collab.lib0.Random;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.GC;
import io.obrifen.doc.collab.types.YArray;
import io.obrifen.doc.collab.types.YMap;
import io.obrifen.doc.collab.types.YText;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.DocEvents;
import io.obrifen.doc.collab.utils.DocOpts;
import io.obrifen.doc.collab.utils.DocSubdoc;
import io.obrifen.doc.collab.utils.Encodings;
import io.obrifen.doc.collab.utils.Snapshot;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.UpdateDecoderV1;
import io.obrifen.doc.collab.utils.UpdateDecoderV2;
import io.obrifen.doc.collab.utils.Updates;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Exchanging updates between Docs and processing them without a Doc.
 */
class SyncTest {

    /**
     * Fixed client ids make the clocks and state vectors below predictable, and gc decides whether
     * deleted content is kept.
     */
    private static Doc doc(int clientId, boolean gc) {
        DocOpts opts = new DocOpts();
        opts.setGc(gc);
        Doc doc = new Doc(opts);
        doc.setClientID(clientId);
        return doc;
    }

    /** V1 and V2 updates from the update events, applied in different orders, converge. */
    @Test
    void docsExchangingUpdatesConverge() {
        Doc a = doc(1, true);
        Doc b = doc(2, true);
        List<Uint8Array> fromA = new ArrayList<>();
        List<Uint8Array> fromB = new ArrayList<>();
        a.onUpdate((update, origin, d, t) -> fromA.add(update));
        b.onUpdateV2((update, origin, d, t) -> fromB.add(update));
        a.getText("t").insert(0, "abc");
        // b starts from a's "abc" before both sides edit concurrently.
        Encodings.applyUpdateV2(b, fromA.get(0), "net", UpdateDecoderV1.class);
        // concurrent edits on both sides
        a.getText("t").insert(1, "XY", Map.of("bold", true));
        // On a, inserting at 1 gives "aXYbc", and deleting index 0 gives "XYbc".
        a.getText("t").delete(0, 1);
        // On b, "abc!" loses index 2, the "c", and becomes "ab!".
        b.getText("t").insert(3, "!");
        b.getText("t").delete(2, 1);
        b.getArray("l").push(List.of(1, 2));
        for (int i = fromA.size() - 1; i >= 1; i--) {
            // reversed: the delete arrives before the insert it depends on and waits
            Encodings.applyUpdateV2(b, fromA.get(i), "net", UpdateDecoderV1.class);
        }
        // The combined result is "XYb!": "a" and "c" are gone, "XY" keeps its place, and "!"
        // follows "b".
        fromB.forEach(u -> Encodings.applyUpdateV2(a, u, "net", UpdateDecoderV2.class));
        assertEquals(a.getText("t").toDeltaMap(), b.getText("t").toDeltaMap());
        assertEquals("XYb!", a.getText("t").toString());
        assertEquals(List.of(1, 2), a.getArray("l").toList());
        // Equal state vectors mean both docs hold the same number of clocks for each client.
        assertEquals(StructStore.getStateVector(a.getStore()), StructStore.getStateVector(b.getStore()));
    }

    /** An update that depends on a missing one is held until that one arrives. */
    @Test
    void updateWaitsForMissingDependency() {
        Doc a = doc(1, true);
        List<Uint8Array> updates = new ArrayList<>();
        a.onUpdateV2((update, origin, d, t) -> updates.add(update));
        // Update 0 inserts "x", update 1 inserts "y" next to it, and update 2 deletes "x". b
        // receives them in the order 2, 1, 0.
        a.getArray("l").push(List.of("x"));
        a.getArray("l").push(List.of("y"));
        a.getArray("l").delete(0, 1);
        Doc b = doc(2, true);
        Encodings.applyUpdateV2(b, updates.get(2), null, UpdateDecoderV2.class);
        Encodings.applyUpdateV2(b, updates.get(1), null, UpdateDecoderV2.class);
        // Without "x", neither the insert of "y" nor the delete can be integrated, so both wait as
        // pending structs and pending deletions.
        assertEquals(List.of(), b.getArray("l").toList());
        assertNotNull(b.getStore().getPendingStructs());
        assertNotNull(b.getStore().getPendingDs());
        // The missing update unblocks both: "y" appears, "x" is deleted, and the pending fields go
        // back to null.
        Encodings.applyUpdateV2(b, updates.get(0), null, UpdateDecoderV2.class);
        assertEquals(List.of("y"), b.getArray("l").toList());
        assertNull(b.getStore().getPendingStructs());
        assertNull(b.getStore().getPendingDs());
        // a doc edited on its own catches up from a's merged updates and sends its own
        Doc c = doc(3, true);
        List<Uint8Array> fromC = new ArrayList<>();
        c.onUpdate((update, origin, d, t) -> fromC.add(update));
        c.getMap("m").set("k", "v");
        // c's set came before it received anything, so its first update event holds only that set,
        // which a then applies.
        Encodings.applyUpdateV2(c, Updates.mergeUpdatesV2(updates), null, UpdateDecoderV2.class);
        Encodings.applyUpdateV2(a, fromC.get(0), null, UpdateDecoderV1.class);
        assertEquals(List.of("y"), c.getArray("l").toList());
        assertEquals("v", a.getMap("m").get("k"));
    }

    /** Merge, diff, state vector, meta, format conversion and obfuscation without a Doc. */
    @Test
    void updatesWithoutDoc() {
        Doc a = doc(7, true);
        List<Uint8Array> v1 = new ArrayList<>();
        a.onUpdate((update, origin, d, t) -> v1.add(update));
        a.getText("t").insert(0, "secret");
        a.getText("t").format(0, 2, Map.of("bold", true));
        a.getMap("m").set("key", "value");
        a.getText("t").delete(5, 1);
        Uint8Array merged = Updates.mergeUpdates(v1);
        Uint8Array v2 = Updates.convertUpdateFormatV1ToV2(merged);
        // Converting to V2, merging the single update and converting back must give the same bytes
        // as the V1 merge.
        assertEquals(merged.toString(), Updates.convertUpdateFormatV2ToV1(Updates.mergeUpdatesV2(List.of(v2))).toString());
        // Clocks for client 7: the six characters take 0 to 5, the format adds two items at 6 and
        // 7, the map entry takes 8, and the delete takes none. So the update spans 0 up to 9.
        Map<String, Map<Integer, Integer>> meta = Updates.parseUpdateMeta(merged);
        assertEquals(Map.of(7, 0), meta.get("from"));
        assertEquals(Map.of(7, 9), meta.get("to"));
        assertEquals(StructStore.getStateVector(a.getStore()), Encodings.decodeStateVector(Updates.encodeStateVectorFromUpdate(merged)));
        assertEquals(StructStore.getStateVector(a.getStore()), Encodings.decodeStateVector(Updates.encodeStateVectorFromUpdateV2(v2)));
        // The V2 decode yields the structs in clock order, starting at 0, and the V1 decode of the
        // same content yields the same count.
        List<?> decoded = (List<?>) Updates.decodeUpdateV2(v2, UpdateDecoderV2.class).get("structs");
        assertEquals(0, ((AbstractStruct) decoded.get(0)).getId().getClock());
        assertEquals(decoded.size(), ((List<?>) Updates.decodeUpdate(merged).get("structs")).size());

        Doc b = doc(8, true);
        // b gets the insert and the format. diffUpdate against the state vector of that part
        // leaves only the map entry and the delete.
        Uint8Array first = Updates.mergeUpdates(v1.subList(0, 2));
        Encodings.applyUpdateV2(b, first, null, UpdateDecoderV1.class);
        Uint8Array rest = Updates.diffUpdate(merged, Updates.encodeStateVectorFromUpdate(first));
        Encodings.applyUpdateV2(b, Updates.convertUpdateFormatV1ToV2(rest), null, UpdateDecoderV2.class);
        assertEquals(a.getText("t").toDeltaMap(), b.getText("t").toDeltaMap());
        assertEquals("value", b.getMap("m").get("key"));

        Doc c = doc(9, true);
        // The update is rewritten before c applies it. The text keeps its length, 5 after the
        // delete, but not its original characters, and the map key is gone.
        Encodings.applyUpdateV2(c, Updates.obfuscateUpdateV2(v2, null), null, UpdateDecoderV2.class);
        assertEquals(5, c.getText("t").length());
        assertFalse(c.getText("t").toString().contains("secret".substring(0, 5)));
        assertFalse(c.getMap("m").has("key"));
    }

    /** A Doc put into a YMap shows in onSubdocs and is loaded on the other side. */
    @Test
    void subdocumentsAreAnnouncedAndLoaded() {
        Doc a = doc(1, true);
        Doc b = doc(2, true);
        List<DocSubdoc> seenA = new ArrayList<>();
        List<DocSubdoc> seenB = new ArrayList<>();
        a.onSubdocs((s, d, t) -> seenA.add(s));
        b.onSubdocs((s, d, t) -> seenB.add(s));
        a.onUpdate((u, o, d, t) -> Encodings.applyUpdateV2(b, u, "a", UpdateDecoderV1.class));
        Doc sub = new Doc();
        // Setting a Doc as a map value makes it a subdocument. On the local side it is reported as
        // added and loaded in the same event.
        a.getMap("m").set("sub", sub);
        assertEquals(1, seenA.get(0).getAdded().size());
        assertTrue(seenA.get(0).getLoaded().contains(sub));
        Doc remoteSub = (Doc) b.getMap("m").get("sub");
        assertEquals(sub.getGuid(), remoteSub.getGuid());
        assertTrue(seenB.get(0).getAdded().contains(remoteSub));
        // On the receiving side the copy is added but not loaded until load() is called, which
        // fires a second subdocs event.
        assertFalse(remoteSub.isShouldLoad());
        remoteSub.load();
        assertTrue(seenB.get(1).getLoaded().contains(remoteSub));
        assertEquals(b.getSubdocGuids(), a.getSubdocGuids());
        // Deleting the map entry fires a third event on b, with the copy listed as removed.
        a.getMap("m").delete("sub");
        assertTrue(seenB.get(2).getRemoved().contains(remoteSub));
        assertTrue(b.getSubdocs().isEmpty());
    }

    /** getWhenSynced completes with the first sync event that reports synced, after any that don't. */
    @Test
    void whenSyncedWaitsForASyncedEvent() {
        Doc doc = new Doc();
        CompletableFuture<Void> synced = doc.getWhenSynced();
        // A sync event carrying false leaves the future pending.
        doc.emit(DocEvents.SYNC, false, doc);
        assertFalse(synced.isDone());
        doc.emit(DocEvents.SYNC, true, doc);
        assertTrue(synced.isDone());
    }

    /** With gc on, deleted content becomes GC structs; with gc off, snapshots keep it. */
    @Test
    void garbageCollection() {
        Doc a = doc(1, true);
        Doc b = doc(2, true);
        a.onUpdate((u, o, d, t) -> Encodings.applyUpdateV2(b, u, "a", UpdateDecoderV1.class));
        Doc c = doc(3, true);
        a.onUpdateV2((u, o, d, t) -> Encodings.applyUpdateV2(c, u, "a", UpdateDecoderV2.class));
        YArray<Object> list = a.getArray("l");
        YMap<Object> inner = new YMap<>();
        // content deleted in the transaction that made it is sent as GC structs
        a.transact(t -> {
            list.push(List.of(inner, "keep"));
            inner.set("x", "y");
            list.delete(0, 1);
        });
        List<AbstractStruct> structs = a.getStore().getClients().get(1);
        // The deleted inner map and its entry became GC structs in a's store under client 1.
        assertTrue(structs.stream().anyMatch(s -> s instanceof GC));
        // c decodes the V2 updates and b the V1 updates, and both end with only "keep".
        assertEquals(List.of("keep"), c.getArray("l").toList());
        assertEquals(List.of("keep"), b.getArray("l").toList());

        Doc keep = doc(4, false);
        YText text = keep.getText("t");
        text.insert(0, "gone");
        Snapshot before = Snapshot.snapshot(keep);
        text.delete(0, 4);
        // With gc off, the delete leaves the items in place, so the snapshot taken before it can
        // be rebuilt with "gone".
        assertFalse(keep.getStore().getClients().get(4).stream().anyMatch(s -> s instanceof GC));
        assertEquals("gone", Snapshot.createDocFromSnapshot(keep, before).getText("t").toString());
    }

    /** The formatting cleanup after a remote change passes over items of other types. */
    @Test
    void remoteFormattingNextToOtherTypes() {
        Doc a = doc(1, true);
        Doc b = doc(2, true);
        a.onUpdateV2((u, o, d, t) -> Encodings.applyUpdateV2(b, u, null, UpdateDecoderV2.class));
        // b creates its text type before any update arrives.
        b.getText("t");
        a.getArray("l").push(List.of(1, 2));
        a.getText("t").insert(0, "hello", Map.of("bold", true));
        // One transaction mixes an array delete with a format and a delete in the text, so the
        // cleanup on b meets array items next to the text items.
        a.transact(t -> {
            a.getArray("l").delete(0, 1);
            a.getText("t").format(1, 2, Map.of("italic", true));
            a.getText("t").delete(0, 1);
        });
        assertEquals(a.getText("t").toDeltaMap(), b.getText("t").toDeltaMap());
        assertEquals(List.of(2), b.getArray("l").toList());
    }

    /** A truncated update fails to decode; a doc with gc on cannot rebuild a snapshot. */
    @Test
    void malformedInputIsRejected() {
        Doc a = doc(1, true);
        List<Uint8Array> updates = new ArrayList<>();
        a.onUpdate((u, o, d, t) -> updates.add(u));
        a.getText("t").insert(0, "abc");
        Uint8Array update = updates.get(0);
        // Dropping the last four bytes leaves an update that ends early.
        Uint8Array truncated = update.subarray(0, update.length() - 4);
        assertThrows(RuntimeException.class, () -> Encodings.applyUpdateV2(doc(2, true), truncated, null, UpdateDecoderV1.class));
        // a has gc on, so rebuilding a doc from its snapshot throws.
        assertThrows(RuntimeException.class, () -> Snapshot.createDocFromSnapshot(a, Snapshot.snapshot(a)));
        // The V1 and V2 encodings differ. Reading V1 bytes with the V2 decoder fails, while the V1
        // decoder applies the same bytes.
        assertNotEquals(update.toString(), Updates.convertUpdateFormatV1ToV2(update).toString());
        assertThrows(RuntimeException.class, () -> Encodings.applyUpdateV2(doc(3, true), update, null, UpdateDecoderV2.class));
        Encodings.applyUpdateV2(doc(3, true), update, null, UpdateDecoderV1.class);
    }

    /** lib0's array diff, number bounds, random values and increment runs. */
    @Test
    void lib0Helpers() {
        // Diffing ["a", "b"] against ["a", "x", "b"] finds "x" as the only insertion.
        String[] insert = Diff.simpleDiffArray(new String[] {"a", "b"}, new String[] {"a", "x", "b"}).getInsert();
        assertEquals(List.of("x"), List.of(insert));
        assertTrue(Number.HIGHEST_UINT32 > Integer.MAX_VALUE);
        for (int i = 0; i < 20; i++) {
            long r = Random.ulong53();
            // Each random value must stay within 0 to MAX_SAFE_INTEGER.
            assertTrue(r >= 0 && r <= Number.MAX_SAFE_INTEGER);
        }
        // Two generators with the same seed give the same first value.
        assertEquals(PRNG.create(42).next(), PRNG.create(42).next());
        // a run of 70 increments, whose count needs the 7th bit, then another value
        IncUintOptRleEncoder encoder = new IncUintOptRleEncoder();
        for (int i = 1; i <= 70; i++) {
            encoder.write(i);
        }
        // 100 breaks the run, so the decoder must return 1 to 70 and then 100.
        encoder.write(100);
        IncUintOptRleDecoder decoder = new IncUintOptRleDecoder(encoder.toUint8Array());
        for (int i = 1; i <= 70; i++) {
            assertEquals(i, decoder.read());
        }
        assertEquals(100, decoder.read());
    }
}
