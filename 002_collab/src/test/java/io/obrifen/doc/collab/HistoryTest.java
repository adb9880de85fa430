/*
 * Tests the history features of a Doc on small docs from a shared helper: UndoManager stacks and
 * their events, snapshots that are encoded, compared and rebuilt, relative positions that must
 * follow concurrent edits, and PermanentUserData, which maps client ids and deletions to user
 * names. Several tests link two docs by applying each update event of one doc to the other, so the
 * second doc sees the same changes. Tests that wait on work finished on other threads poll with
 * short sleeps for a bounded number of rounds before they assert.
 */
package io.obrifen.doc.collab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.types.YArray;
import io.obrifen.doc.collab.types.YMap;
import io.obrifen.doc.collab.types.YText;
import io.obrifen.doc.collab.utils.AbsolutePosition;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.DocOpts;
import io.obrifen.doc.collab.utils.Encodings;
import io.obrifen.doc.collab.utils.ID;
import io.obrifen.doc.collab.utils.PermanentUserData;
import io.obrifen.doc.collab.utils.RelativePosition;
import io.obrifen.doc.collab.utils.Snapshot;
import io.obrifen.doc.collab.utils.StackItemEvent;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UndoManager;
import io.obrifen.doc.collab.utils.UpdateDecoderV1;
import io.obrifen.doc.collab.utils.UpdateDecoderV2;
import io.obrifen.doc.collab.utils.Updates;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.zkoss.json.JSONValue;

/**
 * Undo, snapshots, stable positions and user attribution.
 */
class HistoryTest {

    /**
     * Builds a Doc with a fixed client id, so that IDs asserted below, such as client 11 at clock
     * 1, are predictable. gc is switched off where a snapshot must still see deleted content.
     */
    private static Doc doc(int clientId, boolean gc) {
        DocOpts opts = new DocOpts();
        opts.setGc(gc);
        Doc doc = new Doc(opts);
        doc.setClientID(clientId);
        return doc;
    }

    /** Undo and redo of local text edits, capture grouping, tracked origins, stack events. */
    @Test
    void undoRedoOfLocalTextEdits() {
        Doc doc = doc(1, true);
        YText text = doc.getText("t");
        UndoManager um = new UndoManager(text);
        // Each listener appends a tag to this list, so the final assertion checks which stack
        // items were added, popped and cleared, and also the order of those events.
        List<String> events = new ArrayList<>();
        um.onStackItemAdded((StackItemEvent e) -> events.add("added:" + e.getType()));
        um.onStackItemPopped((StackItemEvent e) -> events.add("popped:" + e.getType()));
        // The cleared tag joins the two flags, undo first, so "falsetrue" means only the redo
        // stack was emptied and "truetrue" means both were.
        um.onStackCleared(s -> events.add("cleared:" + s.isUndoStackCleared() + s.isRedoStackCleared()));
        // The two inserts fall into one capture and form a single undo step. stopCapturing then
        // makes the format that follows a step of its own.
        text.insert(0, "ab");
        text.insert(2, "c");
        um.stopCapturing();
        text.format(0, 1, Map.of("bold", true));
        // The origin "other" is not tracked yet, so this insert stays out of the undo stack and
        // survives both undos.
        doc.transact(t -> { text.insert(0, "remote"); }, "other");
        assertEquals("remoteabc", text.toString());
        // The first undo reverts the latest step, the bold format, which leaves one unformatted
        // insert of the whole text.
        um.undo();
        assertEquals(List.of(Map.of("insert", "remoteabc")), text.toDeltaMap());
        // The second undo removes the captured "abc". The undo stack is then empty, so canUndo is
        // false.
        um.undo();
        assertEquals("remote", text.toString());
        assertFalse(um.canUndo());
        um.redo();
        assertEquals("remoteabc", text.toString());
        // Once "other" is tracked, the delete of "remote" that follows is captured. The events
        // show the redo stack being cleared just before that delete is pushed as a new undo item.
        um.addTrackedOrigin("other");
        doc.transact(t -> { text.delete(0, 6); }, "other");
        um.undo();
        assertEquals("remoteabc", text.toString());
        // Clearing both stacks fires the last cleared event, with both flags true.
        um.clear(true, true);
        assertFalse(um.canUndo() || um.canRedo());
        // an undo or redo records its own change before the popped item is announced
        assertEquals(List.of("added:undo", "added:undo", "added:redo", "popped:undo", "added:redo", "popped:undo",
                "added:undo", "popped:redo", "cleared:falsetrue", "added:undo", "added:redo", "popped:undo",
                "cleared:truetrue"), events);
    }

    /** With the default options, edits more than half a second apart are separate undo steps. */
    @Test
    void editsApartAreSeparateUndoSteps() throws InterruptedException {
        YText text = doc(1, true).getText("t");
        UndoManager um = new UndoManager(text);
        text.insert(0, "a");
        // 600 ms is longer than the half-second capture window, so "b" starts a new step. The undo
        // then removes only "b" and leaves "a".
        Thread.sleep(600);
        text.insert(1, "b");
        um.undo();
        assertEquals("a", text.toString());
    }

    /** Snapshots taken, encoded, compared, rebuilt into a Doc and diffed as a text delta. */
    @Test
    void snapshotsOfADocWithoutGc() {
        // gc is off because createDocFromSnapshot needs the deleted items, and a doc with gc on
        // would turn them into GC structs.
        Doc doc = doc(1, false);
        List<Uint8Array> updates = new ArrayList<>();
        // Every update is kept, so that their merge can be checked against each snapshot.
        doc.onUpdate((u, o, d, t) -> updates.add(u));
        YText text = doc.getText("t");
        text.insert(0, "hello world");
        Snapshot first = Snapshot.snapshot(doc);
        // Deleting six characters removes "hello " and leaves "world". Inserting at 5 appends "!",
        // giving "world!".
        text.delete(0, 6);
        text.insert(5, "!");
        Snapshot second = Snapshot.snapshot(doc);
        // Each snapshot must come back equal after its own encoding round trip, V1 for the first
        // and V2 for the second.
        assertTrue(Snapshot.equalSnapshots(first, Snapshot.decodeSnapshot(Snapshot.encodeSnapshot(first))));
        assertTrue(Snapshot.equalSnapshots(second, Snapshot.decodeSnapshotV2(Snapshot.encodeSnapshotV2(second, null))));
        assertFalse(Snapshot.equalSnapshots(first, second));
        assertEquals("hello world", Snapshot.createDocFromSnapshot(doc, first).getText("t").toString());
        // Rendering the text between the second and first snapshots marks "hello " as removed,
        // "world" as unchanged and "!" as added, through the ychange attribute.
        assertEquals(List.of(
                Map.of("insert", "hello ", "attributes", Map.of("ychange", Map.of("type", "removed"))),
                Map.of("insert", "world"),
                Map.of("insert", "!", "attributes", Map.of("ychange", Map.of("type", "added")))),
                text.toDeltaMap(second, first, null));
        // The merge holds every edit, so only the later snapshot contains it. The first snapshot
        // lacks the delete and the "!".
        assertTrue(Snapshot.snapshotContainsUpdate(second, Updates.mergeUpdates(updates)));
        assertFalse(Snapshot.snapshotContainsUpdate(first, Updates.mergeUpdates(updates)));
    }

    /** A relative position survives concurrent inserts, binary encoding and JSON. */
    @Test
    void relativePositionFollowsConcurrentInserts() {
        Doc a = doc(1, true);
        Doc b = doc(2, true);
        List<Uint8Array> fromA = new ArrayList<>();
        List<Uint8Array> fromB = new ArrayList<>();
        // a reports V1 updates and b reports V2 updates, and each applyUpdateV2 call names the
        // decoder class for that format.
        a.onUpdate((u, o, d, t) -> fromA.add(u));
        b.onUpdateV2((u, o, d, t) -> fromB.add(u));
        a.getText("t").insert(0, "abcdef");
        // Only a's first update ever reaches b, so b starts from "abcdef" and never receives a's
        // later "12".
        Encodings.applyUpdateV2(b, fromA.get(0), null, UpdateDecoderV1.class);
        // Index 3 anchors to the item "d". Index 6 with association -1 anchors the end of the text
        // to the character on its left.
        RelativePosition beforeD = RelativePosition.createRelativePositionFromTypeIndex(a.getText("t"), 3);
        RelativePosition end = RelativePosition.createRelativePositionFromTypeIndex(a.getText("t"), 6, -1);
        a.getText("t").insert(0, "12");
        // b inserts "xyz" after "a", giving "axyzbcdef", then deletes index 5, which is the "c".
        b.getText("t").insert(1, "xyz");
        b.getText("t").delete(5, 1);
        fromB.forEach(u -> Encodings.applyUpdateV2(a, u, null, UpdateDecoderV2.class));
        // The merged text is "12" from a, then "a", "xyz", "b" and "def", with the "c" gone.
        assertEquals("12axyzbdef", a.getText("t").toString());
        RelativePosition decoded = RelativePosition.decodeRelativePosition(RelativePosition.encodeRelativePosition(beforeD));
        assertTrue(ID.compareIDs(beforeD.getItem(), decoded.getItem()));
        AbsolutePosition abs = RelativePosition.createAbsolutePositionFromRelativePosition(decoded, a);
        // "d" now follows the seven characters of "12axyzb", so its absolute index is 7.
        assertEquals(7, abs.getIndex());
        String json = JSONValue.toJSONString(RelativePosition.relativePositionToJSON(end));
        RelativePosition fromJson = RelativePosition.createRelativePositionFromJSON((Map<String, Object>) JSONValue.parse(json));
        assertTrue(RelativePosition.compareRelativePositions(end, fromJson));
        // The end position follows the end of the text, and "12axyzbdef" has 10 characters.
        assertEquals(10, RelativePosition.createAbsolutePositionFromRelativePosition(fromJson, a).getIndex());
        // Client 5 never wrote to a, so the item is not found and no absolute position is
        // returned.
        assertNull(RelativePosition.createAbsolutePositionFromRelativePosition(
                new RelativePosition(null, null, ID.createID(5, 0)), a));
    }

    /** Client ids and deletions map to the users that made them. */
    @Test
    void permanentUserDataMapsClientsAndDeletions() throws InterruptedException {
        Doc a = doc(11, true);
        Doc b = doc(22, true);
        // Every update of a is applied to b, so b's PermanentUserData sees the user mapping and
        // the deletions that a writes.
        a.onUpdate((u, o, d, t) -> Encodings.applyUpdateV2(b, u, null, UpdateDecoderV1.class));
        PermanentUserData remote = new PermanentUserData(b);
        // The three values take clocks 0, 1 and 2 of client 11. Deleting index 1 deletes clock 1,
        // and clock 0 stays undeleted.
        a.getArray("l").push(List.of("x", "y", "z"));
        PermanentUserData users = new PermanentUserData(a);
        users.setUserMapping(a, a.getClientID(), "alice");
        // the deletions of a local transaction are recorded right after it, off the caller's thread
        a.getArray("l").delete(1, 1);
        // Polls up to 100 rounds of 20 ms, about two seconds, until b attributes the deletion,
        // then asserts on both docs.
        for (int i = 0; i < 100 && remote.getUserByDeletedId(ID.createID(11, 1)) == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("alice", users.getUserByClientId(11));
        assertEquals("alice", users.getUserByDeletedId(ID.createID(11, 1)));
        assertNull(users.getUserByDeletedId(ID.createID(11, 0)));
        // the mapping travels with the document
        assertEquals("alice", remote.getUserByClientId(11));
        assertEquals("alice", remote.getUserByDeletedId(ID.createID(11, 1)));
    }

    /** Docs that forward their updates to each other, each with PermanentUserData, don't wait on each other. */
    @Test
    void permanentUserDataOnDocsForwardingToEachOther() {
        Doc a = doc(11, true);
        Doc b = doc(22, true);
        // Updates flow both ways, so each doc also applies the other's mapping and deletion
        // records while it writes its own.
        a.onUpdate((u, o, d, t) -> Encodings.applyUpdateV2(b, u, null, UpdateDecoderV1.class));
        b.onUpdate((u, o, d, t) -> Encodings.applyUpdateV2(a, u, null, UpdateDecoderV1.class));
        PermanentUserData usersA = new PermanentUserData(a);
        PermanentUserData usersB = new PermanentUserData(b);
        usersA.setUserMapping(a, a.getClientID(), "alice");
        usersB.setUserMapping(b, b.getClientID(), "bob");
        List<ID> deletedInA = new ArrayList<>();
        List<ID> deletedInB = new ArrayList<>();
        // the timer threads write to the docs too, so the id is taken inside the transaction
        BiConsumer<Doc, List<ID>> pushAndDelete = (d, deleted) -> d.transact(() -> {
            // The state of the doc's own client before the push is the clock the pushed item gets,
            // so this id names the item deleted right after it.
            deleted.add(ID.createID(d.getClientID(), StructStore.getState(d.getStore(), d.getClientID())));
            d.getArray("l").push(List.of(0));
            d.getArray("l").delete(0, 1);
        });
        // Counted before the loop, so the thread count afterwards can be compared against it.
        int threads = Thread.activeCount();
        // The preemptive timeout fails the test instead of letting it hang if the docs block on
        // each other.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            for (int i = 0; i < 200; i++) {
                pushAndDelete.accept(a, deletedInA);
                pushAndDelete.accept(b, deletedInB);
            }
            // The wait ends once each side attributes the other side's last deletion, the 200th at
            // index 199.
            while (usersB.getUserByDeletedId(deletedInA.get(199)) == null
                    || usersA.getUserByDeletedId(deletedInB.get(199)) == null) {
                Thread.sleep(20);
            }
        });
        assertEquals("bob", usersA.getUserByClientId(22));
        assertEquals("alice", usersB.getUserByDeletedId(deletedInA.get(0)));
        // the timers don't leave a thread behind for each transaction
        assertTrue(Thread.activeCount() < threads + 10);
    }

    /** A user entry replaced by another client keeps the deletions, gets the ids once and later deletions. */
    @Test
    void permanentUserDataFollowsAReplacedUserEntry() throws InterruptedException {
        Doc a = doc(11, true);
        Doc b = doc(22, true);
        a.onUpdate((u, o, d, t) -> Encodings.applyUpdateV2(b, u, null, UpdateDecoderV1.class));
        b.onUpdate((u, o, d, t) -> Encodings.applyUpdateV2(a, u, null, UpdateDecoderV1.class));
        PermanentUserData users = new PermanentUserData(a);
        PermanentUserData remote = new PermanentUserData(b);
        users.setUserMapping(a, a.getClientID(), "alice");
        // The mapping has already written to a, so the next clock of client 11 is read from the
        // store instead of assumed to be 0. x is the id of the pushed "x".
        ID x = ID.createID(11, StructStore.getState(a.getStore(), 11));
        a.getArray("l").push(List.of("x", "y"));
        a.getArray("l").delete(0, 1);
        for (int i = 0; i < 100 && remote.getUserByDeletedId(x) == null; i++) {
            Thread.sleep(20);
        }
        // b overwrites the user entry with a fresh map whose ids and ds arrays are empty.
        b.transact(t -> {
            YMap<Object> user = new YMap<>();
            user.set("ids", new YArray<>());
            user.set("ds", new YArray<>());
            b.getMap("users").set("alice", user);
        });
        remote.setUserMapping(b, b.getClientID(), "bob");
        // Deletes the remaining "y", after the entry was replaced.
        a.getArray("l").delete(0, 1);
        // "y" was pushed right after "x", so its clock is one higher.
        ID y = ID.createID(11, x.getClock() + 1);
        // Reads the ids array of whatever entry is current, inside a transaction of b.
        Function<Transaction, List<?>> aliceIds =
                t -> ((YArray<?>) ((YMap<?>) b.getMap("users").get("alice")).get("ids")).toList();
        // Waits until b attributes y and the replaced entry has received the client id again.
        for (int i = 0; i < 100 && (remote.getUserByDeletedId(y) == null || b.transact(aliceIds).isEmpty()); i++) {
            Thread.sleep(20);
        }
        // x's deletion, recorded before the replacement, is still attributed. y's later deletion
        // is attributed too, and the client id appears once, not twice.
        assertEquals("alice", remote.getUserByDeletedId(x));
        assertEquals("alice", remote.getUserByDeletedId(y));
        assertEquals(List.of(11), b.transact(aliceIds));
    }
}
