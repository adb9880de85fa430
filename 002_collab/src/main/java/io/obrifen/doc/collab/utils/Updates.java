/*
 * Reads, merges, diffs, re-encodes and summarizes binary document updates. An update holds a count
 * of per-client groups. Each group has a struct count, a client, a first clock and then structs
 * whose later clocks follow by adding lengths. A delete set comes after all groups. Input is
 * walked one struct at a time through LazyStructReader (getCurr, then next until null), and output
 * is gathered per client in a LazyStructWriter whose group count is written only by
 * finishLazyStructWriting. Every method that reads the delete set does so after its struct reader
 * is exhausted, because both come from one sequential decoder. Several short-named wrappers pass
 * the V1 classes, while most V2 overloads fall back to the V2 classes when given null.
 */
package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoder;
import io.obrifen.doc.collab.lib0.Decoding;
import io.obrifen.doc.collab.lib0.Encoder;
import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.structs.AbstractContent;
import io.obrifen.doc.collab.structs.AbstractStruct;
import io.obrifen.doc.collab.structs.ContentAny;
import io.obrifen.doc.collab.structs.ContentBinary;
import io.obrifen.doc.collab.structs.ContentDeleted;
import io.obrifen.doc.collab.structs.ContentDoc;
import io.obrifen.doc.collab.structs.ContentEmbed;
import io.obrifen.doc.collab.structs.ContentFormat;
import io.obrifen.doc.collab.structs.ContentJSON;
import io.obrifen.doc.collab.structs.ContentString;
import io.obrifen.doc.collab.structs.ContentType;
import io.obrifen.doc.collab.structs.GC;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.structs.Skip;
import io.obrifen.doc.collab.types.AbstractType;
import io.obrifen.doc.collab.types.YXmlElement;
import io.obrifen.doc.collab.types.YXmlHook;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Static helpers only; all per-call state lives in the readers, writers and encoders each method
 * creates.
 */
public class Updates {
	/**
	 * Private so the class is never instantiated.
	 */
	private Updates() {
		
	}

	/**
	 * Each call to iterator() builds a new iterator whose field initializer reads the group count
	 * from the rest decoder at once. The decoder must therefore sit at the start of the struct
	 * section, and a second iterator would continue from wherever the first left the shared
	 * decoder.
	 */
	public static Iterable<AbstractStruct> lazyStructReaderGenerator(UpdateDecoder decoder) {
		return () -> new Iterator<>() {
			
			// Number of per-client groups, read once when the iterator is created.
			private int _numOfStateUpdates = Decoding.readRealVarUint(decoder.getRestDecoder());
			private int _i = 0;
			// Structs left in the current group; null means the next call to next must first read
			// a group header.
			private Integer _numberOfStructs;
			private int _client;
			// Clock of the next struct; only each group's first clock is stored, so it advances by
			// each struct's length.
			private int _clock;
			
			@Override
			public boolean hasNext() {
				// The result is true while a group header is still unread, or while the current
				// group still has structs once every header is read.
				boolean processingUpdates = _i < _numOfStateUpdates;
		        boolean noStructsYet = _numberOfStructs == null;
		        if (processingUpdates && noStructsYet) {
		            noStructsYet = Decoding.peekRealVarInt(decoder.getRestDecoder()) == 0;
		        }
		        return _i < _numOfStateUpdates || !noStructsYet;
			}

			@Override
			public AbstractStruct next() {
				// A group header is read in the order struct count, client, first clock; _i counts
				// the groups started.
				if (_numberOfStructs == null) {
					_numberOfStructs = Decoding.readRealVarUint(decoder.getRestDecoder());
					_client = decoder.readClient();
					_clock = Decoding.readRealVarUint(decoder.getRestDecoder());
					_i++;
				}
				int info = decoder.readInfo();
				AbstractStruct result;
				// Info 10 marks a Skip whose length is stored explicitly, e.g. a Skip of length 4
				// at clock 10 moves _clock to 14.
				if (info == 10) {
					int len = Decoding.readRealVarUint(decoder.getRestDecoder());
					result = new Skip(ID.createID(_client, _clock),len);
					_clock += len;
				} else if ((info & 0x1f) != 0) {
					// Only when neither the origin bit 0x80 nor the right-origin bit 0x40 is set
					// is the parent written: a string if readParentInfo returns true, else an ID
					// read with readLeftID, then a parentSub string if bit 0x20 is set. The
					// arguments are read in stream order, so reordering them would misread the
					// update.
					boolean cantCopyParentInfo = (info & 0xc0) == 0;
					Item struct = new Item(
							ID.createID(_client, _clock),
							null, // left
							(info & 0x80) == 0x80 ? decoder.readLeftID() : null, // origin
							null, // right
							(info & 0x40) == 0x40 ? decoder.readRightID() : null, // right origin
							cantCopyParentInfo ? (decoder.readParentInfo() ? decoder.readString() : decoder.readLeftID()) : null, // parent
							cantCopyParentInfo && (info & 0x20) == 0x20 ? decoder.readString() : null, // parentSub
							Item.readItemContent(decoder, info) // item content
					);
					result = struct;
					_clock += struct.length();
				} else {
					int len = decoder.readLen();
					result = new GC(ID.createID(_client, _clock), len);
					_clock += len;
				}
				// Example: header count 2, client 5, clock 10; a GC of length 3 gets ID (5,10), an
				// Item of length 4 gets (5,13), _clock ends at 17 and the count drops 2, 1, 0,
				// then null.
				if (--_numberOfStructs == 0) {
					_numberOfStructs = null;
				}
				return result;
			}
		};
	}
	
	public static void logUpdate(Uint8Array update) {
		logUpdateV2(update, UpdateDecoderV1.class);
	}

	public static void logUpdateV2(Uint8Array update) {
		logUpdateV2(update, null);
	}

	/**
	 * Null selects UpdateDecoderV2. Every struct is read into a local list and the delete set is
	 * read afterwards; nothing is returned.
	 */
	public static void logUpdateV2(Uint8Array update, Class<? extends UpdateDecoder> decoder) {
		decoder = decoder == null ? UpdateDecoderV2.class : decoder;

		List<Object> structs = new ArrayList<>();
		UpdateDecoder updateDecoder = instantiateDecoder(decoder, update);
		LazyStructReader lazyDecoder = new LazyStructReader(updateDecoder, false);
		Object curr;
		// getCurr yields the first struct, and next advances and returns the new current struct,
		// or null once the update is exhausted.
		for (curr = lazyDecoder.getCurr(); curr != null; curr = lazyDecoder.next()) {
			structs.add(curr);
		}
		DeleteSet.readDeleteSet(updateDecoder);
	}

	public static Map<String, Object> decodeUpdate(Uint8Array update) {
		return decodeUpdateV2(update, UpdateDecoderV1.class);
	}

	/**
	 * Returns a map with "structs", the decoded structs in stream order, and "ds", the delete set.
	 */
	public static Map<String, Object> decodeUpdateV2(Uint8Array update, Class<? extends UpdateDecoder> decoder) {
		List<Object> structs = new ArrayList<>();
		UpdateDecoder updateDecoder = instantiateDecoder(decoder, update);
		LazyStructReader lazyDecoder = new LazyStructReader(updateDecoder, false);
		Object curr;
		for (curr = lazyDecoder.getCurr(); curr != null; curr = lazyDecoder.next()) {
			structs.add(curr);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("structs", structs);
		// The delete set is read last because it follows the struct section in the same decoder.
		result.put("ds", DeleteSet.readDeleteSet(updateDecoder));
		return result;
	}

	/**
	 * V1 form of the merge; both decoding and encoding use the V1 classes.
	 */
	public static Uint8Array mergeUpdates(List<Uint8Array> updates) {
		return mergeUpdatesV2(updates, UpdateDecoderV1.class, UpdateEncoderV1.class);
	}


	public static Uint8Array encodeStateVectorFromUpdateV2(Uint8Array update) {
		return encodeStateVectorFromUpdateV2(update, null, null);
	}

	/**
	 * Builds a state vector of (client, clock) entries in which each clock is the end of the
	 * client's run that starts at clock 0 and ends before the first Skip. Example: client 7 with
	 * structs at 0 (length 3), 3 (length 2), a Skip at 5 and one at 9 yields (7,5). A client whose
	 * first struct starts at 4 is omitted. The grouping compares each struct only with the
	 * previous client, so it relies on the reader yielding each client's structs consecutively.
	 */
	public static Uint8Array encodeStateVectorFromUpdateV2(Uint8Array update, Class<? extends DSEncoder> yEncoder, Class<? extends UpdateDecoder> yDecoder) {
		yEncoder = yEncoder != null ? yEncoder : DSEncoderV2.class;
		yDecoder = yDecoder != null ? yDecoder : UpdateDecoderV2.class;
		DSEncoder encoder = null;
		try {
			// Encoder classes need a public no-argument constructor; reflection failures are
			// rethrown as RuntimeException.
			encoder = yEncoder.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		UpdateDecoder decoder;
		try {
			decoder = yDecoder.getConstructor(Decoder.class).newInstance(Decoding.createDecoder(update));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		LazyStructReader updateDecoder = new LazyStructReader(decoder, false);
		AbstractStruct curr = updateDecoder.getCurr();

		if (curr != null) {
			int size = 0;
			int currClient = curr.getId().getClient();
			// A run that does not begin at clock 0 is never counted, so currClock stays 0 for that
			// client.
			boolean stopCounting = curr.getId().getClock() != 0; // must start at 0
			int currClock = stopCounting ? 0 : curr.getId().getClock() + curr.length();

			for (; curr != null; curr = updateDecoder.next()) {
				// A client change writes the finished entry of the previous client before
				// resetting the counters.
				if (currClient != curr.getId().getClient()) {
					// currClock 0 means nothing was counted, so no entry is written and size is
					// not increased.
					if (currClock != 0) {
						size++;
						// We found a new client
						// write what we have to the encoder
						Encoding.writeVarUint(encoder.getRestEncoder(), currClient);
						Encoding.writeVarUint(encoder.getRestEncoder(), currClock);
					}
					currClient = curr.getId().getClient();
					currClock = 0;
					stopCounting = curr.getId().getClock() != 0;
				}
				// we ignore skips
				if (curr instanceof Skip) {
					// Once a Skip is seen, no later struct of this client extends currClock, since
					// clocks after a gap are unknown to the receiver.
					stopCounting = true;
				}
				if (!stopCounting) {
					// Each counted struct moves the end to its clock plus length, e.g. clock 3,
					// length 2 gives 5.
					currClock = curr.getId().getClock() + curr.length();
				}
			}
			// write what we have
			if (currClock != 0) {
				size++;
				Encoding.writeVarUint(encoder.getRestEncoder(), currClient);
				Encoding.writeVarUint(encoder.getRestEncoder(), currClock);
			}
			// prepend the size of the state vector
			Encoder enc = Encoding.createEncoder();
			// The entry count is known only after the loop, so a new encoder receives the count
			// followed by the bytes already written, and replaces the rest encoder.
			Encoding.writeVarUint(enc, size);
			Encoding.writeBinaryEncoder(enc, encoder.getRestEncoder());
			encoder.setRestEncoder(enc);
			
			return encoder.toUint8Array();
		} else {
			// An update without structs yields a state vector with zero entries.
			Encoding.writeVarUint(encoder.getRestEncoder(), 0); // of state vector
			return encoder.toUint8Array();
		}
	}

	public static Uint8Array encodeStateVectorFromUpdate(Uint8Array update) {
		return encodeStateVectorFromUpdateV2(update, DSEncoderV1.class, UpdateDecoderV1.class);
	}

	public static Map<String, Map<Integer, Integer>> parseUpdateMetaV2(Uint8Array update) {
		return parseUpdateMetaV2(update, null);
	}

	/**
	 * For each client, "from" holds the clock of its first struct and "to" the end (clock plus
	 * length) of its last one. Example: client 3 with structs at clock 2 (length 1) and 3 (length
	 * 4) gives from {3:2} and to {3:7}. Gaps inside the run are not reported. If a client appears
	 * again after another client, its entries are overwritten by the later run.
	 */
	public static Map<String, Map<Integer, Integer>> parseUpdateMetaV2(Uint8Array update, Class<? extends UpdateDecoder> clzYDecoder) {
		clzYDecoder = clzYDecoder == null ? UpdateDecoderV2.class : clzYDecoder;

		Map<Integer,Integer> from = new HashMap<>();
		Map<Integer,Integer> to = new HashMap<>();
		
		UpdateDecoder decoder = null;
		try {
			decoder = clzYDecoder.getConstructor(Decoder.class).newInstance(Decoding.createDecoder(update));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		LazyStructReader updateDecoder = new LazyStructReader(decoder, false);

		AbstractStruct curr = updateDecoder.getCurr();
		if (curr != null) {
			int currClient = curr.getId().getClient();
			int currClock = curr.getId().getClock();
			// write the beginning to `from`
			from.put(currClient, currClock);
			// The first struct is processed again inside the loop; this only sets currClock to its
			// end.
			for (; curr != null; curr = updateDecoder.next()) {
				// A client change closes the previous client's range at the end of its last
				// struct.
				if (currClient != curr.getId().getClient()) {
					// We found a new client
					// write the end to `to`
					to.put(currClient, currClock);
					// write the beginning to `from`
					from.put(curr.getId().getClient(), curr.getId().getClock());
					// update currClient
					currClient = curr.getId().getClient();
				}
				// the remaining ops are from the same client
				currClock = curr.getId().getClock() + curr.length();
			}
			// write the end to `to`
			to.put(currClient, currClock);
		}
		// With an empty update, both maps are empty.
		Map<String, Map<Integer, Integer>> result = new HashMap<>();
		result.put("from", from);
		result.put("to", to);
		return result;
	}

	public static Map<String, Map<Integer, Integer>> parseUpdateMeta(Uint8Array update) {
		return parseUpdateMetaV2(update, UpdateDecoderV1.class);
	}

	/**
	 * Returns a new struct that starts diff clocks later on the same client and keeps the
	 * remaining length. Example: a GC at (4,10) of length 5 with diff 2 becomes a GC at (4,12) of
	 * length 3.
	 */
	private static AbstractStruct sliceStruct(AbstractStruct left, int diff) {
		if (left instanceof GC) {
			return new GC(ID.createID(left.getId().getClient(), left.getId().getClock() + diff), left.length() - diff);
		} else if (left instanceof Skip) {
			return new Skip(ID.createID(left.getId().getClient(), left.getId().getClock() + diff), left.length() - diff);
		} else {
			// The sliced Item takes as origin the clock just before its new start, (4,11) in the
			// example, and keeps rightOrigin, parent and parentSub. Its content is the result of
			// splice(diff), and left and right are null.
			Item leftItem = (Item) left;
	        return new Item(
	        	ID.createID(leftItem.getId().getClient(), leftItem.getId().getClock() + diff),
	        	null,
	    		ID.createID(leftItem.getId().getClient(),leftItem.getId().getClock() + diff - 1),
	            null,
	            leftItem.getRightOrigin(),
	            leftItem.getParent(),
	            leftItem.getParentSub(),
	            leftItem.getContent().splice(diff)
	    	);
        }
    }

	public static Uint8Array mergeUpdatesV2(List<Uint8Array> updates) {
		return mergeUpdatesV2(updates, null, null);
	}

	/**
	 * A single update is returned unchanged, without re-encoding, so the decoder and encoder
	 * classes are then not used.
	 */
	public static Uint8Array mergeUpdatesV2(List<Uint8Array> updates, Class<? extends UpdateDecoder> clzYDecoder, Class<? extends UpdateEncoder> clzYEncoder) {
		if (updates.size() == 1) {
			return updates.get(0);
		}
		clzYDecoder = clzYDecoder != null ? clzYDecoder : UpdateDecoderV2.class;
		clzYEncoder = clzYEncoder != null ? clzYEncoder : UpdateEncoderV2.class;
		Class<? extends UpdateDecoder> finalClzYDecoder = clzYDecoder;
		List<UpdateDecoder> updateDecoders = new ArrayList<>();
		for (Uint8Array update : updates) {
			try {
				// One decoder per input update; each is later read to its delete set in the same
				// list order.
				Constructor<? extends UpdateDecoder> declaredConstructor = finalClzYDecoder.getDeclaredConstructor(Decoder.class);
				UpdateDecoder updateDecoder = declaredConstructor.newInstance(Decoding.createDecoder(update));
				updateDecoders.add(updateDecoder);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

		}
		List<LazyStructReader> lazyStructDecoders = new ArrayList<>();
		for (UpdateDecoder update : updateDecoders) {
			// Only this method passes true as the second LazyStructReader argument.
			lazyStructDecoders.add(new LazyStructReader(update, true));
		}

		UpdateEncoder updateEncoder = null;
		try {
			updateEncoder = clzYEncoder.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// currWrite holds the struct still pending, with its offset (always 0 here). Keeping it
		// unwritten lets following structs be merged into it or a gap after it be covered.
		LazyStructWriter lazyStructEncoder = new LazyStructWriter(updateEncoder);

		Map<String,Object> currWrite = null;
        // write structs lazily
		while (true) {
			// Note: We need to ensure that all lazyStructDecoders are fully consumed
			// Note: Should merge document updates whenever possible - even from different updates
			lazyStructDecoders = lazyStructDecoders.stream().filter(lazyStructDecoder -> lazyStructDecoder.getCurr() != null).collect(Collectors.toList());
			// When every reader is exhausted, the pending struct is written, the groups are
			// finished, and only then are the delete sets read and merged.
			if(lazyStructDecoders.isEmpty()){
				// all decoders are consumed: write the pending struct and the merged delete sets
				if (currWrite != null) {
					writeStructToLazyStructWriter(lazyStructEncoder, (AbstractStruct) currWrite.get("struct"), (Integer) currWrite.get("offset"));
				}
				finishLazyStructWriting(lazyStructEncoder);
				List<DeleteSet> dss = new ArrayList<>();
				for (UpdateDecoder decoder : updateDecoders) {
					dss.add(DeleteSet.readDeleteSet(decoder));
				}
				DeleteSet ds = DeleteSet.mergeDeleteSets(dss);
				DeleteSet.writeDeleteSet(updateEncoder, ds);
				return updateEncoder.toUint8Array();
			}
			// sort by client descending, then by clock ascending; Skips come after other structs at the same clock
			lazyStructDecoders.sort((dec1, dec2) -> {
				AbstractStruct curr1 = dec1.getCurr();
				AbstractStruct curr2 = dec2.getCurr();
				// Example: current structs at (9,4), (12,0) and (9,2) sort as (12,0), (9,2),
				// (9,4); at equal client and clock, a Skip goes after a struct of another class.
				if (curr1.getId().getClient() == curr2.getId().getClient()) {
					int clockDiff = curr1.getId().getClock() - curr2.getId().getClock();
					if (clockDiff == 0) {
						return curr1.getClass().equals(curr2.getClass()) ? 0 : (curr1 instanceof Skip ? 1 : -1);
					} else {
						return clockDiff;
					}
				} else {
					return curr2.getId().getClient() - curr1.getId().getClient();
				}
			});
			
			// pick the decoder with the highest client first
			LazyStructReader currDecoder = lazyStructDecoders.get(0);
			// write from currDecoder until the next operation is from another client or if filler-struct
			// then we need to reorder the decoders and find the next operation to write
			AbstractStruct curr = currDecoder.getCurr();
			// firstClient is the highest client still pending; the rest of this pass works only on
			// that client.
			int firstClient = curr.getId().getClient(); 

			// Structs that end at or before the pending struct's end, with a client not below it,
			// were already covered by earlier output and are dropped.
			if (currWrite != null) {
                boolean iterated = false;
				// iterate until we find something that we haven't written already
				// remember: first the high client-ids are written
				while (curr != null
                    && curr.getId().getClock() + curr.length() <= ((AbstractStruct) currWrite.get("struct")).getId().getClock() + ((AbstractStruct) currWrite.get("struct")).length()
					&& curr.getId().getClient() >= ((AbstractStruct) currWrite.get("struct")).getId().getClient()
					) {
					curr = currDecoder.next();
					iterated = true;
				}
                // Re-sorting is needed when this reader is exhausted, has moved to another client,
                // or has just jumped past a gap after the pending struct.
                if (curr == null
					// current decoder is empty
                    || curr.getId().getClient() != firstClient // check whether there is another decoder that has updates from `firstClient`
                    || (iterated && curr.getId().getClock() > ((AbstractStruct) currWrite.get("struct")).getId().getClock() + ((AbstractStruct) currWrite.get("struct")).length())
				) {
					// re-sort the decoders before writing further
                    continue;
                }
				// After this line, we are sure that curr is not null clock is correct, and the client is correct
				if (firstClient != ((AbstractStruct) currWrite.get("struct")).getId().getClient()) {
					// A new client starts, so the pending struct of the previous client is written
					// and curr becomes pending.
					writeStructToLazyStructWriter(lazyStructEncoder, (AbstractStruct) currWrite.get("struct"), (Integer) currWrite.get("offset"));
					currWrite = Map.of("struct", curr, "offset", 0);
					currDecoder.next();
				} else {
					// A gap lies between the pending struct's end and curr's start.
					if (((AbstractStruct) currWrite.get("struct")).getId().getClock() + ((AbstractStruct) currWrite.get("struct")).length() < curr.getId().getClock()) {
						// there is a gap between currWrite and curr
						if (currWrite.get("struct") instanceof Skip) {
							// extend existing skip
							AbstractStruct currStruct = (AbstractStruct) currWrite.get("struct");
							// Example: a pending Skip at (5,10) of length 2 and curr at (5,15) of
							// length 3 give length 15 + 3 − 10 = 8, so the Skip covers clocks 10
							// to 17.
							currStruct.setLength(curr.getId().getClock() + curr.length() - currStruct.getId().getClock());
						} else {
							// if it is not skippable, create a new Skip
							AbstractStruct currStruct = (AbstractStruct) currWrite.get("struct");
							// Example: a pending GC at (5,0) of length 4 and curr at (5,7) give a
							// Skip at (5,4) of length 3. curr is not consumed, so a later pass
							// handles it after the Skip.
							writeStructToLazyStructWriter(lazyStructEncoder, currStruct, (Integer) currWrite.get("offset"));
							int diff = curr.getId().getClock() - currStruct.getId().getClock() - currStruct.length();
							Skip skip = new Skip(ID.createID(firstClient, currStruct.getId().getClock() + currStruct.length()), diff);
							currWrite = Map.of("struct",skip,"offset",0);
						}
					} else { // currWrite reaches up to or beyond the start of curr
						// The pending struct reaches curr's start or beyond; diff is the
						// overlapping length.
						AbstractStruct currStruct = (AbstractStruct) currWrite.get("struct");
						int diff = currStruct.getId().getClock() + currStruct.length() - curr.getId().getClock();
						// Example: pending GC (2,0) of length 5 and curr (2,3) of length 4 give
						// diff 2. A pending Skip would shrink to length 3; otherwise curr is
						// sliced to start at (2,5) with length 2.
						if (diff > 0) {
							if (currWrite.get("struct") instanceof Skip) {
								// prefer to slice Skip because the other struct might contain more information
								currStruct.setLength(currStruct.length() - diff);
							} else {
								curr = sliceStruct(curr, diff);
							}
						}
						// If mergeWith returns false, the pending struct is written, curr replaces
						// it and the reader moves on. If it returns true, the reader is not
						// advanced here, and the covering loop at the top of the next pass decides
						// whether the original curr is dropped.
						if (!currStruct.mergeWith(curr)) {
							writeStructToLazyStructWriter(lazyStructEncoder, currStruct, (Integer) currWrite.get("offset"));
							currWrite = Map.of("struct",curr,"offset",0);
							currDecoder.next();
						}
					}
				}
			} else {
				// The first pass has nothing pending, so the first struct of the highest client
				// becomes pending.
				currWrite = Map.of("struct", currDecoder.getCurr(), "offset", 0);
				currDecoder.next();
			}

			AbstractStruct next = currDecoder.getCurr();
			// Structs of the same client that start exactly at the pending struct's end and are
			// not Skips are written in sequence without re-sorting. Each becomes pending in turn;
			// they are written, not merged.
			while (next != null
				&& next.getId().getClient() == firstClient && next.getId().getClock() == ((AbstractStruct) currWrite.get("struct")).getId().getClock() + ((AbstractStruct) currWrite.get("struct")).length() 
                && !(next instanceof Skip)) {
				writeStructToLazyStructWriter(lazyStructEncoder, (AbstractStruct) currWrite.get("struct"), (Integer) currWrite.get("offset"));
				currWrite = Map.of("struct",next,"offset",0);
				next = currDecoder.next();
			}
		}
	}

	public static Uint8Array diffUpdateV2(Uint8Array update, Uint8Array sv) {
		return diffUpdateV2(update, sv, null, null);
	}

	/**
	 * Keeps only what the state vector lacks. A client missing from it counts as clock 0. Example:
	 * state {3:5} and a struct at (3,2) of length 6 ending at 8 is written from offset 3, so its
	 * output starts at clock 5.
	 */
	public static Uint8Array diffUpdateV2(Uint8Array update, Uint8Array sv, Class<? extends UpdateDecoder> clzYDecoder, Class<? extends UpdateEncoder> clzYEncoder) {
		clzYDecoder = clzYDecoder != null ? clzYDecoder : UpdateDecoderV2.class;
		clzYEncoder = clzYEncoder != null ? clzYEncoder : UpdateEncoderV2.class;
		Map<Integer, Integer> state = Encodings.decodeStateVector(sv);
		UpdateEncoder updateEncoder = null;
		try {
			updateEncoder = clzYEncoder.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		LazyStructWriter lazyStructWriter = new LazyStructWriter(updateEncoder);
		UpdateDecoder decoder = null;
		try {
			decoder = clzYDecoder.getConstructor(Decoder.class).newInstance(Decoding.createDecoder(update));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		LazyStructReader reader = new LazyStructReader(decoder, false);
		while (reader.getCurr() != null) {
			AbstractStruct curr = reader.getCurr();
			int currClient = curr.getId().getClient();
			int svClock = state.getOrDefault(currClient, 0);
			// A Skip met at the top of the loop is dropped, since it carries no content.
			if (curr instanceof Skip) {
				reader.next();
				continue;
			}
			if (curr.getId().getClock() + curr.length() > svClock) {
				// The offset trims the part the receiver already has; once the struct starts at or
				// after svClock, the offset is 0.
				writeStructToLazyStructWriter(lazyStructWriter, curr, Math.max(svClock - curr.getId().getClock(), 0));
				reader.next();
				// After the first struct that reaches beyond svClock, every later struct of that
				// client is written in full.
				while (reader.getCurr() != null && reader.getCurr().getId().getClient() == currClient) {
					writeStructToLazyStructWriter(lazyStructWriter, reader.getCurr(), 0);
					reader.next();
				}
			} else {
				// read until something new comes up
				while (reader.getCurr() != null && reader.getCurr().getId().getClient() == currClient && reader.getCurr().getId().getClock() + reader.getCurr().length() <= svClock) {
					// This drops the client's structs that end at or before svClock, e.g. with
					// svClock 5 a struct at 3 of length 2 is dropped.
					reader.next();
				}
			}
		}
		// Groups must be finished before the delete set is written into the same encoder.
		finishLazyStructWriting(lazyStructWriter);
		// write ds
		DeleteSet ds = DeleteSet.readDeleteSet(decoder);
		// The delete set is copied whole; the state vector does not filter it.
		DeleteSet.writeDeleteSet(updateEncoder, ds);
		return updateEncoder.toUint8Array();
	}

	public static Uint8Array diffUpdate(Uint8Array update, Uint8Array sv) {
		return diffUpdateV2(update, sv, UpdateDecoderV1.class, UpdateEncoderV1.class);
	}

	/**
	 * Closes the open group: its struct count and the rest encoder's bytes become a ClientStruct,
	 * and a fresh rest encoder and zero count start the next group. With nothing written, it does
	 * nothing.
	 */
	private static void flushLazyStructWriter(LazyStructWriter lazyWriter) {
		if (lazyWriter.getWritten() > 0) {
			lazyWriter.getClientStructs().add(new ClientStruct(lazyWriter.getWritten(), Encoding.toUint8Array(lazyWriter.getEncoder().getRestEncoder())));
			lazyWriter.getEncoder().setRestEncoder(Encoding.createEncoder());
			lazyWriter.setWritten(0);
		}
	}

	/**
	 * Consecutive structs of one client share a group whose header stores only the first clock. A
	 * reader rebuilds later clocks by adding lengths, which is why mergeUpdatesV2 writes a Skip
	 * over a gap rather than leaving one.
	 */
	private static void writeStructToLazyStructWriter(LazyStructWriter lazyWriter, AbstractStruct struct, int offset) {
		// flush curr if we start another client
		if (lazyWriter.getWritten() > 0 && lazyWriter.getCurrClient() != struct.getId().getClient()) {
			// A struct of another client closes the open group first.
			flushLazyStructWriter(lazyWriter);
		}
		// A new group begins with the client and the first clock including the offset, e.g. clock
		// 2 and offset 3 write 5.
		if (lazyWriter.getWritten() == 0) {
			lazyWriter.setCurrClient(struct.getId().getClient());
			// init writing of new client
			lazyWriter.getEncoder().writeClient(struct.getId().getClient());
			// write first clock
			Encoding.writeVarUint(lazyWriter.getEncoder().getRestEncoder(), struct.getId().getClock() + offset);
		}
		// The struct writes itself from offset onward; the group count grows by one per struct,
		// not per clock.
		struct.write(lazyWriter.getEncoder(), offset);
		lazyWriter.setWritten(lazyWriter.getWritten() + 1);
	}

	/**
	* Call this function when we collected all parts and want to
	* put all the parts together. After calling this method,
	* you can continue using the UpdateEncoder.
	*
	* @param lazyWriter the writer whose collected parts are written out
	*/
	private static void finishLazyStructWriting(LazyStructWriter lazyWriter) {
		// Flushing first moves the last open group into the list and leaves a fresh rest encoder,
		// so the combined output starts clean.
		flushLazyStructWriter(lazyWriter);
		// this is a fresh encoder because we called flushCurr
		Encoder restEncoder = lazyWriter.getEncoder().getRestEncoder();
		
		// Now we put all the fragments together.
		// This works similarly to `writeClientsStructs`
		
		// writes #numberOfUpdateMessages
		Encoding.writeVarUint(restEncoder, lazyWriter.getClientStructs().size());

		// Each group is written as its struct count followed by its stored bytes, in the order the
		// groups were flushed.
		for (ClientStruct partStructs: lazyWriter.getClientStructs()) {
			Encoding.writeVarUint(restEncoder, partStructs.getWritten()); // write # of structs in this part
			Encoding.writeUint8Array(restEncoder, partStructs.getRestEncoder());
		}
	}


	/**
	* Read and transform updates from encoderA to encoderB.
	*
	* @param update the update to convert
	* @param blockTransformer applied to every struct before it is written
	* @param clzYDecoder The decoder type to read the update with.
	* @param clzYEncoder The encoder type that is used to write the output.
	* @return the converted update
	*/
	public static Uint8Array convertUpdateFormat(Uint8Array update, Function<AbstractStruct,AbstractStruct> blockTransformer, Class<? extends UpdateDecoder> clzYDecoder, Class<? extends UpdateEncoder> clzYEncoder) {
		// Null classes fall back to the V2 decoder and encoder.
		clzYDecoder = clzYDecoder != null ? clzYDecoder : UpdateDecoderV2.class;
		clzYEncoder = clzYEncoder != null ? clzYEncoder : UpdateEncoderV2.class;
		UpdateEncoder updateEncoder;
		try {
			updateEncoder = clzYEncoder.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		LazyStructWriter lazyWriter = new LazyStructWriter(updateEncoder);
		UpdateDecoder updateDecoder;
		try {
			updateDecoder = clzYDecoder.getConstructor(Decoder.class).newInstance(Decoding.createDecoder(update));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		LazyStructReader lazyDecoder = new LazyStructReader(updateDecoder, false);
		AbstractStruct curr;
		while ((curr = lazyDecoder.getCurr()) != null) {
			// The transformer's returned struct is what gets written, so its client decides the
			// grouping; each struct is written in full with offset 0.
			AbstractStruct nextStruct = blockTransformer.apply(curr);
			writeStructToLazyStructWriter(lazyWriter, nextStruct, 0);
			lazyDecoder.next();
		}
		finishLazyStructWriting(lazyWriter);
		// The delete set is passed through unchanged after the structs.
		DeleteSet ds = DeleteSet.readDeleteSet(updateDecoder);
		DeleteSet.writeDeleteSet(updateEncoder, ds);
		return updateEncoder.toUint8Array();
	}

	/**
	 * Returns a function that replaces user data in each Item in place and returns the same block.
	 * One counter i and the caches are shared by every call of that function, so equal keys keep
	 * the replacement assigned at their first occurrence. Example: parentSub "title" first seen
	 * when i is 4 becomes "4", and stays "4" when met again at i 9.
	 */
	public static Function<AbstractStruct, AbstractStruct> createObfuscator(ObfuscatorOptions obfuscator) {
		// Null options are replaced by options built with all three flags true.
		if (obfuscator == null) obfuscator = new ObfuscatorOptions(true, true, true);
		// The counter advances once per Item, after its content and keys are replaced.
		AtomicInteger i = new AtomicInteger();
		// Shared by XML node names, hook names and parentSub keys, so equal strings among them get
		// the same replacement.
		Map<String, String> mapKeyCache = new HashMap<>();
		Map<String, String> tagKeyCache = new HashMap<>();
		Map<String, String> formattingKeyCache = new HashMap<>();
		Map<Object, Object> formattingValueCache = new HashMap<>();
		formattingValueCache.put(null, null);
		// effectively final copy for use inside the lambda
        ObfuscatorOptions finalObfuscator = obfuscator;
        return block -> {
			// GC and Skip blocks pass through unchanged and do not advance the counter.
			if ((block instanceof GC) || (block instanceof Skip)) {
				return block;
			}
            if (block instanceof Item) {
                Item item = (Item) block;
				AbstractContent content = item.getContent();
                // Deleted content is left as it is; only its parentSub key may still be replaced.
                if (!(content instanceof ContentDeleted)) {
					if (content instanceof ContentType) {
						// XML node and hook names are replaced only when the isYXml option is set;
						// other type content is kept.
						if (finalObfuscator.isYXml()) {
							AbstractType type = ((ContentType) content).getType();
							if (type instanceof YXmlElement) {
								((YXmlElement) type).setNodeName(mapKeyCache.computeIfAbsent(((YXmlElement) type).getNodeName(), key -> "node-" + i.get()));
							}
							if (type instanceof YXmlHook) {
								((YXmlHook) type).setHookName(mapKeyCache.computeIfAbsent(((YXmlHook) type).getHookName(), key -> "hook-" + i.get()));
							}
						}
					}
					else if (content instanceof ContentAny) {
						// Each element becomes the current counter value, so the element count is
						// kept, e.g. three elements at i 6 become [6, 6, 6].
						ContentAny c = (ContentAny) content;
						List<Object> newArr = new ArrayList<>();
						for (Object ignored : c.getArr()) {
							newArr.add(i.get());
						}
						c.setArr(newArr);
					}
					else if (content instanceof ContentBinary) {
						ContentBinary c = (ContentBinary) content;
						// The content becomes one byte holding the counter's low eight bits, e.g.
						// 300 gives 44.
						c.setContent(new Uint8Array(new byte[]{(byte) i.get()}));
					}
					else if (content instanceof ContentDoc) {
						ContentDoc c = (ContentDoc) content;
						// With the isSubdocs option set, the options are emptied and the guid
						// becomes the counter as a string.
						if (finalObfuscator.isSubdocs()) {
							c.setOpts(new HashMap<>());
							c.getDoc().setGuid(Integer.toString(i.get()));
						}
					}
					else if (content instanceof ContentEmbed) {
						ContentEmbed c = (ContentEmbed) content;
						c.setEmbed(new HashMap<>());
					}
					else if (content instanceof ContentFormat) {
						ContentFormat c = (ContentFormat) content;
						// With the isFormatting option set, a key maps to the counter string and a
						// value to a one-entry map from the counter string to the counter, both
						// cached at first occurrence.
						if (finalObfuscator.isFormatting()) {
							c.setKey(formattingKeyCache.computeIfAbsent(c.getKey(), key -> Integer.toString(i.get())));
							c.setValue(formattingValueCache.computeIfAbsent(c.getValue(), key -> Map.of(Integer.toString(i.get()), i.get())));
						}
					}
					else if (content instanceof ContentJSON) {
						ContentJSON c = (ContentJSON) content;
						List<Object> newArr = new ArrayList<>();
						for (Object ignored : c.getArr()) {
							newArr.add(i.get());
						}
						c.setArr(newArr);
					}
					else if (content instanceof ContentString) {
						ContentString c = (ContentString) content;
						// A string of the same char count filled with the counter's last digit,
						// e.g. "hello" at i 23 becomes "33333".
						c.setStr(new String(new char [c.getStr().length()]).replace("\0", Integer.toString(i.get() % 10)));
					} else {
						// unknown content type
						throw new IllegalStateException("Unexpected content type");
					}
                }
				// The parentSub key is replaced through the shared key cache.
				if (item.getParentSub() != null) {
					// this is either a part of YMap or an attribute in YXmlElement or YXmlText
					item.setParentSub(mapKeyCache.computeIfAbsent(item.getParentSub(), key -> Integer.toString(i.get())));
				}
                i.set(i.get() + 1);
                return block;
            }
            else {
                // Any struct other than GC, Skip or Item is rejected.
                throw new IllegalStateException("Unexpected block type");
            }
        };
    }

	/**
     * Obfuscates a document update message so that it can be shared without
     * revealing the user data.
     *
     * Text content is replaced with the last digit of a running counter, keeping
     * its length. Other content, map keys and, depending on the options, node names,
     * formatting and subdocument ids are replaced with counter-based values.
     *
     * The ID's of the blocks are preserved so that you can still recognize
     * connections between blocks. No content blocks are deleted or added.
     */
	public static Uint8Array obfuscateUpdate(Uint8Array update) {
		return obfuscateUpdate(update, null);
	}

	public static Uint8Array obfuscateUpdate(Uint8Array update, ObfuscatorOptions opts) {
		// Reads and writes V1 encoding.
		return convertUpdateFormat(update, createObfuscator(opts), UpdateDecoderV1.class, UpdateEncoderV1.class);
	}

	public static Uint8Array obfuscateUpdateV2(Uint8Array update, ObfuscatorOptions opts) {
		// Reads and writes V2 encoding.
		return convertUpdateFormat(update, createObfuscator(opts), UpdateDecoderV2.class, UpdateEncoderV2.class);
	}

	public static Uint8Array convertUpdateFormatV1ToV2(Uint8Array update) {
		// The identity transformer keeps every struct, so only the encoding changes.
		return convertUpdateFormat(update, Function.identity(), UpdateDecoderV1.class, UpdateEncoderV2.class);
	}

	public static Uint8Array convertUpdateFormatV2ToV1(Uint8Array update) {
		return convertUpdateFormat(update, Function.identity(), UpdateDecoderV2.class, UpdateEncoderV1.class);
	}

	/**
	 * getConstructor finds only public constructors, so the class needs a public constructor
	 * taking a Decoder; any failure is rethrown as RuntimeException.
	 */
	private static UpdateDecoder instantiateDecoder(Class<? extends UpdateDecoder> decoderClass, Uint8Array update) {
		try {
			return decoderClass.getConstructor(Decoder.class).newInstance(Decoding.createDecoder(update));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Requires a public no-argument constructor; failures are rethrown as RuntimeException.
	 */
	private static UpdateEncoder instantiateEncoder(Class<? extends UpdateEncoder> encoderClass) {
		try {
			return encoderClass.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
