package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoder;
import io.obrifen.doc.collab.lib0.Decoding;
import io.obrifen.doc.collab.lib0.Encoder;
import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.structs.ContentType;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.structs.ItemResult;
import io.obrifen.doc.collab.types.AbstractType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/*
 * A relative position points at an item (or at the end of a type) instead of an index, so it keeps
 * referring to the same location under concurrent edits.
 *
 * A non-negative association binds the position to the character on its right, a negative
 * association binds it to the character on its left.
 */
public class RelativePosition {
	private final ID _type;
	private final String _typeName;
	private final ID _item;
	private final int _assoc;

	public RelativePosition(ID type, String tname, ID item, int assoc) {
		this._type = type;
		this._typeName = tname;
		this._item = item;
		this._assoc = assoc;
	}

	public RelativePosition(ID type, String typeName, ID item) {
		this(type, typeName, item, 0);
	}

	public ID getType() {
		return _type;
	}

	public String getTypeName() {
		return _typeName;
	}

	public ID getItem() {
		return _item;
	}

	/**
	 * The value is boxed from an int and is never null, so relativePositionToJSON always writes
	 * "assoc".
	 */
	public Integer getAssoc() {
		return _assoc;
	}

	/**
	 * Utility function.
	 */
	public static Map<String, Object> relativePositionToJSON(RelativePosition rpos) {
		final Map<String, Object> json = new HashMap<>();
		if (rpos.getType() != null) {
			json.put("type", Map.of("client", rpos.getType().getClient(), "clock", rpos.getType().getClock()));
		}
		if (rpos.getTypeName() != null) {
			json.put("tname", rpos.getTypeName());
		}
		if (rpos.getItem() != null) {
			json.put("item", Map.of("client", rpos.getItem().getClient(), "clock", rpos.getItem().getClock()));
		}
		if (rpos.getAssoc() != null) {
			json.put("assoc", rpos.getAssoc());
		}
		return json;
	}

	/**
	 * Utility function.
	 */
	public static RelativePosition createRelativePositionFromJSON(Map<String, Object> json) {
		// "type" and "item" hold maps with "client" and "clock", as relativePositionToJSON writes
		// them. A missing "assoc" becomes 0, which binds to the right.
		final ID typeID = json.get("type") == null ? null : readJSONID((Map<?, ?>) json.get("type"));
		final String tname = json.get("tname") == null ? null : (String) json.get("tname");
		final ID itemID = json.get("item") == null ? null : readJSONID((Map<?, ?>) json.get("item"));
		final int assoc = json.get("assoc") == null ? 0 : ((Number) json.get("assoc")).intValue();
		return new RelativePosition(typeID, tname, itemID, assoc);
	}

	/**
	 * Numbers may come back from a JSON parser as Long, so any Number is accepted.
	 */
	private static ID readJSONID(Map<?, ?> json) {
		return ID.createID(((Number) json.get("client")).intValue(), ((Number) json.get("clock")).intValue());
	}

	public static AbsolutePosition createAbsolutePosition(AbstractType type, int index, int assoc) {
		return new AbsolutePosition(type, index, assoc);
	}

	/**
	 * A root type has no item and is named by its key. A nested type is named by its item's id.
	 * Exactly one of typeID and tname is set.
	 */
	public static RelativePosition createRelativePosition(AbstractType type, ID item, int assoc) {
		ID typeID = null;
		String tname = null;
		if (type.getItem() == null) {
			tname = ID.findRootTypeKey(type);
		} else {
			typeID = ID.createID(type.getItem().getId().getClient(), type.getItem().getId().getClock());
		}

		return new RelativePosition(typeID, tname, item, assoc);
	}

	public static RelativePosition createRelativePositionFromTypeIndex(AbstractType type, int index) {
		return createRelativePositionFromTypeIndex(type, index, 0);
	}

	/**
	 * Create a relativePosition based on a position in an array/string.
	 */
	public static RelativePosition createRelativePositionFromTypeIndex(AbstractType type, int index, int assoc) {
		// Only non-deleted, countable content counts toward index. With assoc < 0 the search
		// targets the character to the left. Example: index 3, visible items of length 2 then 3:
		// it looks for 2, skips the first item, and returns the second item's clock + 0.
		Item t = type.getStart();
		if (assoc < 0) {
			// associated to the left character or the beginning of a type, decrement index if possible.
			if (index == 0) {
				// There is no character to the left of index 0, so the position is the start of
				// the type with no item.
				return createRelativePosition(type, null, assoc);
			}
			index--;
		}
		while (t != null) {
			if (!t.isDeleted() && t.isCountable()) {
				if (t.length() > index) {
					// case 1: found position somewhere in the linked list
					return createRelativePosition(
							type, ID.createID(t.getId().getClient(), t.getId().getClock() + index), assoc);
				}
				index -= t.length();
			}
			// A left-associated index past the visible content binds to the last id of the final
			// item, even if that item is deleted.
			if (t.getRight() == null && assoc < 0) {
				// left-associated position, return last available id
				return createRelativePosition(type, t.getLastId(), assoc);
			}
			t = (Item) t.getRight();
		}

		// A right-associated index past the visible content means the end of the type, so no item
		// is stored.
		return createRelativePosition(type, null, assoc);
	}

	public static void writeRelativePosition(Encoder encoder, RelativePosition rpos) {
		ID type = rpos.getType();
		String tname = rpos.getTypeName();
		ID item = rpos.getItem();
		int assoc = rpos.getAssoc();

		// The leading tag (0 item, 1 root name, 2 type id) selects one reference, and an item
		// takes precedence. The tag value must match the cases in readRelativePosition. assoc
		// always follows as a varint.
		if (item != null) {
			Encoding.writeVarUint(encoder, 0);
			ID.writeID(encoder, item);
		} else if (tname != null) {
			// case 2: found position at the end of the list and type is stored in y.share
			Encoding.writeUint8(encoder, 1);
			Encoding.writeVarString(encoder, tname);
		} else if (type != null) {
			// case 3: found position at the end of the list and type is attached to an item
			Encoding.writeUint8(encoder, 2);
			ID.writeID(encoder, type);
		} else {
			throw new RuntimeException("Unexpected case");
		}
		Encoding.writeVarInt(encoder, assoc);
	}

	public static Uint8Array encodeRelativePosition(RelativePosition rpos) {
		Encoder encoder = Encoding.createEncoder();
		writeRelativePosition(encoder, rpos);
		return Encoding.toUint8Array(encoder);
	}

	public static RelativePosition readRelativePosition(Decoder decoder) {
		ID type = null;
		String tname = null;
		ID itemID = null;

		// An unknown tag leaves all three references null. A stream that ends before assoc decodes
		// with assoc 0.
		switch (Decoding.readRealVarUint(decoder)) {
			case 0:
				{
					itemID = ID.readID(decoder);
					break;
				}
			case 1:
				{
					tname = Decoding.readVarString(decoder);
					break;
				}
			case 2:
				{
					type = ID.readID(decoder);
					break;
				}
		}
		int assoc = Decoding.hasContent(decoder) ? Decoding.readRealVarInt(decoder) : 0;
		return new RelativePosition(type, tname, itemID, assoc);
	}

	public static RelativePosition decodeRelativePosition(Uint8Array uint8Array) {
		return readRelativePosition(new Decoder(uint8Array));
	}

	/**
	 * @param rpos     The relative position to transform to an absolute position.
	 * @param doc      The Yjs instance.
	 */
	public static AbsolutePosition createAbsolutePositionFromRelativePosition(RelativePosition rpos,
																			  Doc doc) {
		return createAbsolutePositionFromRelativePosition(rpos, doc, true);
	}

	/**
	 * @param rpos     The relative position to transform to an absolute position.
	 * @param doc      The Yjs document instance.
	 * @param followUndoneDeletions If true, follow items that were redone after being deleted.
	 */
	public static AbsolutePosition createAbsolutePositionFromRelativePosition(RelativePosition rpos,
																			  Doc doc, boolean followUndoneDeletions) {
		StructStore store = doc.getStore();
		ID rightID = rpos.getItem();
		ID typeID = rpos.getType();
		String tname = rpos.getTypeName();
		int assoc = rpos.getAssoc();
		int index = 0;
		AbstractType type = null;
		Item right = null;
		if (rightID != null) {
			// A state at or below the clock means this id has not been received yet.
			if (StructStore.getState(store, rightID.getClient()) <= rightID.getClock()) {
				// type does not exist yet
				return null;
			}
			// getDiff is the offset of rightID inside the returned item.
			var res = followUndoneDeletions
					? Item.followRedone(store, rightID)
					: new ItemResult((Item) StructStore.getItem(store, rightID), 0);
			right = res.getItem();
			if (!(right instanceof Item)) {
				return null;
			}
			type = (AbstractType) right.getParent();
			if (type.getItem() == null || !type.getItem().isDeleted()) {
				// If the parent type's item is deleted, index stays 0. Otherwise it is the offset
				// inside right, plus 1 when left-associated, plus all visible lengths to the left.
				// Example: diff 2, assoc -1, visible left lengths 5 gives 8.
				index = right.isDeleted() || !right.isCountable() ? 0 : res.getDiff() + (assoc >= 0 ? 0 : 1); // adjust position based on left association if necessary
				Item n = (Item) right.getLeft();
				while (n != null) {
					if (!n.isDeleted() && n.isCountable()) {
						index += n.length();
					}
					n = (Item) n.getLeft();
				}
			}
		} else {
			if (tname != null) {
				type = doc.get(tname, null);
			} else if (typeID != null) {
				if (StructStore.getState(store, typeID.getClient()) <= typeID.getClock()) {
					// type does not exist yet
					return null;
				}
				Item item = followUndoneDeletions
						? Item.followRedone(store, typeID).getItem()
						: (Item) StructStore.getItem(store, typeID);
				if (item instanceof Item && item.getContent() instanceof ContentType) {
					type = ((ContentType) item.getContent()).getType();
				} else {
					// struct is garbage collected
					return null;
				}
			} else {
				throw new RuntimeException("Unexpected case");
			}
			// With no item, a right-associated position is the end of the type and a
			// left-associated one is its start.
			if (assoc >= 0) {
				index = type.length();
			} else {
				index = 0;
			}
		}
		return createAbsolutePosition(type, index, rpos.getAssoc());
	}

	public static boolean compareRelativePositions(RelativePosition a, RelativePosition b) {
		return a == b
				|| (a != null
						&& b != null
						&& Objects.equals(a.getTypeName(), b.getTypeName())
						&& ID.compareIDs(a.getItem(), b.getItem())
						&& ID.compareIDs(a.getType(), b.getType())
						&& a.getAssoc() == b.getAssoc());
	}
}
