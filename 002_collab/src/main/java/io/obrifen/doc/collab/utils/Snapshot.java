/*
 * Records a document state as a delete set plus a state vector that maps each client to its next
 * clock. It converts a snapshot to and from bytes in the V1 or V2 delete-set format, writing the
 * delete set first and the state vector second. isVisible tests an item against a snapshot, and
 * splitSnapshotAffectedStructs splits stored structs at the snapshot's clocks.
 * createDocFromSnapshot replays the origin store up to those clocks into another document, and
 * snapshotContainsUpdateV2 checks whether an update adds nothing beyond the snapshot.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoder;
import io.obrifen.doc.collab.lib0.Decoding;
import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/*
 * A snapshot consists of a {DeleteSet} and a {StateVector}.
 */
public class Snapshot {
	private final DeleteSet _ds;
	private final Map<Integer, Integer> _sv;

	public Snapshot(DeleteSet ds, Map<Integer, Integer> sv) {
		_ds = ds;
		_sv = sv;
	}

	public DeleteSet getDeleteSet() {
		return _ds;
	}

	public Map<Integer, Integer> getStateMap() {
		return _sv;
	}

	/*
	 * Compares two snapshots by their state vectors and delete sets.
	 */
	public static boolean equalSnapshots(Snapshot snap1, Snapshot snap2) {
		Map<Integer, List<DeleteItem>> ds1 = snap1.getDeleteSet().getClients();
		Map<Integer, List<DeleteItem>> ds2 = snap2.getDeleteSet().getClients();
		Map<Integer, Integer> sv1 = snap1.getStateMap();
		Map<Integer, Integer> sv2 = snap2.getStateMap();

		// Once the sizes match, finding each key of sv1 with an equal value in sv2 is enough to
		// show the state maps are equal.
		if (sv1.size() != sv2.size() || ds1.size() != ds2.size()) {
			return false;
		}
		for (var entry : sv1.entrySet()) {
			if (!entry.getValue().equals(sv2.get(entry.getKey()))) {
				return false;
			}
		}
		for (var entry : ds1.entrySet()) {
			List<DeleteItem> dsitems1 = entry.getValue();
			// A client missing from ds2 yields an empty list, so the size check below fails unless
			// ds1 also holds an empty list for that client.
			List<DeleteItem> dsitems2 = ds2.getOrDefault(entry.getKey(), new ArrayList<>());
			if (dsitems1.size() != dsitems2.size()) {
				return false;
			}
			for (int i = 0; i < dsitems1.size(); i++) {
				DeleteItem dsitem1 = dsitems1.get(i);
				DeleteItem dsitem2 = dsitems2.get(i);
				// Delete items are compared by position, so the same range listed in another order
				// or split differently counts as a difference.
				if (dsitem1.getClock() != dsitem2.getClock() || dsitem1.getLen() != dsitem2.getLen()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * A null encoder falls back to V2. The delete set is written before the state vector, which is
	 * the order decodeSnapshot reads them in.
	 */
	public static Uint8Array encodeSnapshotV2(Snapshot snapshot, DSEncoder encoder) {
		if (encoder == null) {
			encoder = new DSEncoderV2();
		}
		DeleteSet.writeDeleteSet(encoder, snapshot.getDeleteSet());
		Encodings.writeStateVector(encoder, snapshot.getStateMap());
		return encoder.toUint8Array();
	}

	public static Uint8Array encodeSnapshot(Snapshot snapshot) {
		return encodeSnapshotV2(snapshot, new DSEncoderV1());
	}

	public static Snapshot decodeSnapshot(Uint8Array buf, DSDecoder decoder) {
		return new Snapshot(DeleteSet.readDeleteSet(decoder), Encodings.readStateVector(decoder));
	}

	public static Snapshot decodeSnapshot(Uint8Array buf) {
		return decodeSnapshot(buf, new DSDecoderV1(Decoding.createDecoder(buf)));
	}

	public static Snapshot decodeSnapshotV2(Uint8Array buf) {
		return decodeSnapshot(buf, new DSDecoderV2(Decoding.createDecoder(buf)));
	}

	public static Snapshot createSnapshot(DeleteSet ds, Map<Integer, Integer> sm) {
		return new Snapshot(ds, sm);
	}

	public static Snapshot emptySnapshot() {
		return createSnapshot(new DeleteSet(), new HashMap<>());
	}

	/*
	 * Create a snapshot of the document's current state.
	 */
	public static Snapshot snapshot(Doc doc) {
		return createSnapshot(
				DeleteSet.createDeleteSetFromStructStore(doc.getStore()),
				StructStore.getStateVector(doc.getStore()));
	}

	/**
	 * Without a snapshot, only the item's current deleted flag matters. With one, the item's clock
	 * must be below the snapshot's state for its client and absent from the snapshot's delete set.
	 * Example: a state of 5 shows clock 4 but hides clock 5.
	 */
	public static boolean isVisible(Item item, Snapshot snapshot) {
		return (snapshot == null)
				? !item.isDeleted()
				: (snapshot.getStateMap().containsKey(item.getId().getClient())
						&& snapshot.getStateMap().get(item.getId().getClient()) > item.getId().getClock()
						&& !DeleteSet.isDeleted(snapshot.getDeleteSet(), item.getId()));
	}

	public static void splitSnapshotAffectedStructs(Transaction transaction, Snapshot snapshot) {
		BiConsumer<Transaction, Snapshot> splitSnapshotAffectedStructs = Snapshot::splitSnapshotAffectedStructs;
		// A set kept in the transaction's meta under this method-reference key records which
		// snapshots were already split.
		Set<Snapshot> meta = (Set) transaction.getMeta().computeIfAbsent(splitSnapshotAffectedStructs, k -> new HashSet<>());
		StructStore store = transaction.getDoc().getStore();
		// check if we already split for this snapshot
		if (!meta.contains(snapshot)) {
			snapshot
					.getStateMap()
					.forEach(
							(client, clock) -> {
								// A split is needed only when the snapshot clock lies inside the
								// stored range for that client; it makes the snapshot boundary
								// fall between structs.
								if (clock < StructStore.getState(store, client)) {
									StructStore.getItemCleanStart(transaction, ID.createID(client, clock));
								}
							});
			// The callback does nothing, because the iteration is run only for its splitting at
			// the edges of each deleted range.
			DeleteSet.iterateDeletedStructs(transaction, snapshot.getDeleteSet(), item -> {});
			meta.add(snapshot);
		}
	}

	public static Doc createDocFromSnapshot(Doc originDoc, Snapshot snapshot) {
		return createDocFromSnapshot(originDoc, snapshot, new Doc());
	}

	public static Doc createDocFromSnapshot(Doc originDoc, Snapshot snapshot, Doc newDoc) {
		// The origin must have garbage collection turned off; otherwise this throws before
		// anything is encoded.
		if (originDoc.isGc()) {
			throw new RuntimeException("Garbage-collection must be disabled in `originDoc`!");
		}
		final Doc targetDoc = newDoc != null ? newDoc : new Doc(null);
		UpdateEncoderV2 encoder = new UpdateEncoderV2();
		originDoc.transact(transaction -> {
						// The update starts with the number of clients written, and clients with
						// clock 0 are skipped below, so they are not counted here either.
						int size = 0;
						for (var clock : snapshot.getStateMap().values()) {
							if (clock > 0) {
								size++;
							}
						}
						Encoding.writeVarUint(encoder.getRestEncoder(), size);
						// splitting the structs before writing them to the encoder
						for (var entry : snapshot.getStateMap().entrySet()) {
							int client = entry.getKey();
							int clock = entry.getValue();
							if (clock == 0) {
								continue;
							}
							if (clock < StructStore.getState(originDoc.getStore(), client)) {
								StructStore.getItemCleanStart(transaction, ID.createID(client, clock));
							}
							List<AbstractStruct> structs =
									originDoc.getStore().getClients().getOrDefault(client, new ArrayList<>());
							// Finds the struct holding clock - 1, the last clock the snapshot
							// covers. Example: after a split at clock 10, structs starting at 0, 4
							// and 10 give index 1, so two structs are written.
							int lastStructIndex = StructStore.findIndexSS(structs, clock - 1);
							// write # encoded structs
							Encoding.writeVarUint(encoder.getRestEncoder(), lastStructIndex + 1);
							encoder.writeClient(client);
							// first clock written is 0
							Encoding.writeVarUint(encoder.getRestEncoder(), 0);
							for (int i = 0; i <= lastStructIndex; i++) {
								// Each struct is written whole from offset 0, matching the first
								// clock of 0 written above.
								structs.get(i).write(encoder, 0);
							}
						}
						// The snapshot's own delete set follows the structs and completes the
						// update.
						DeleteSet.writeDeleteSet(encoder, snapshot.getDeleteSet());
					},
					null);
		// The update is built inside an origin transaction and applied to targetDoc only after
		// that transaction ends, tagged with the origin "snapshot".
		Encodings.applyUpdateV2(targetDoc, encoder.toUint8Array(), "snapshot", null);
		return targetDoc;
	}

	public static boolean snapshotContainsUpdateV2(
			Snapshot snapshot, Uint8Array update, Class<? extends UpdateDecoder> yDecoder) {
		final List<AbstractStruct> structs = new ArrayList<>();
		UpdateDecoder updateDecoder =  null;
		try {
			// The decoder class needs a public constructor that takes a Decoder; any reflection
			// failure is rethrown as an unchecked exception.
			updateDecoder = yDecoder.getConstructor(Decoder.class).newInstance(Decoding.createDecoder(update));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		final LazyStructReader lazyDecoder = new LazyStructReader(updateDecoder, false);
		AbstractStruct curr = lazyDecoder.getCurr();
		while (curr != null) {
			structs.add(curr);
			// A struct that reaches past the snapshot's state for its client, or whose client is
			// missing and so counts as state 0, means the update holds data beyond the snapshot.
			// Example: state 5 rejects clock 3 with length 3, since 3 + 3 = 6.
			if (snapshot
							.getStateMap()
							.getOrDefault(curr.getId().getClient(), 0)
					< curr.getId().getClock() + curr.length()) {
				return false;
			}
			curr = lazyDecoder.next();
		}

		// The update's delete set follows its structs, so it is read only after the loop has
		// consumed all of them.
		final DeleteSet mergedDS =
				DeleteSet.mergeDeleteSets(new ArrayList<>(List.of(snapshot.getDeleteSet(), DeleteSet.readDeleteSet(updateDecoder))));

		// If the merge adds no deletion, every deletion in the update is already in the snapshot.
		return DeleteSet.equalDeleteSets(snapshot.getDeleteSet(), mergedDS);
	}

	public static boolean snapshotContainsUpdate(Snapshot snapshot, Uint8Array update) {
		return snapshotContainsUpdateV2(snapshot, update, UpdateDecoderV1.class);
	}
}
