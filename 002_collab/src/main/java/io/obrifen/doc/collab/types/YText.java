package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.structs.AbstractContent;
import io.obrifen.doc.collab.structs.ContentEmbed;
import io.obrifen.doc.collab.structs.ContentFormat;
import io.obrifen.doc.collab.structs.ContentString;
import io.obrifen.doc.collab.structs.ContentType;
import io.obrifen.doc.collab.structs.GC;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.utils.DeleteSet;
import io.obrifen.doc.collab.utils.Delta;
import io.obrifen.doc.collab.utils.DeltaInsert;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.ID;
import io.obrifen.doc.collab.utils.Snapshot;
import io.obrifen.doc.collab.utils.StructStore;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

import org.zkoss.lang.Objects;

/**
 * Shared text as a linked list of items. Format items mark where an attribute value starts, and a
 * null value ends it.
 */
public class YText extends AbstractType<YTextEvent> {

	private List<Runnable> _pending = new ArrayList<>();
	private boolean _hasFormatting;

	public YText() {
		this(null);
	}

	public YText(String string) {
		if (string != null) {
			// With no doc yet, work is queued and run once integrate attaches the type.
			_pending.add(() -> {
				insert(0, string);
			});
		}
		_searchMarker = new ArrayList<>();
		_hasFormatting = false;
	}

	@Override
	public List<ArraySearchMarker> getSearchMarker() {
		return _searchMarker;
	}

	public void setSearchMarker(List<ArraySearchMarker> searchMarker) {
		this._searchMarker = searchMarker;
	}

	public boolean isHasFormatting() {
		return _hasFormatting;
	}

	public void setHasFormatting(boolean hasFormatting) {
		this._hasFormatting = hasFormatting;
	}

	@Override
	public int length() {
		return this._length;
	}

	/**
	 * @param y
	 *            Doc
	 * @param item
	 *            Item
	 */
	@Override
	public void integrate(Doc y, Item item) {
		super.integrate(y, item);
		try {
			// Queued operations run in order. A failure is printed and does not stop integration,
			// and the queue is dropped afterwards.
			_pending.forEach(Runnable::run);
		} catch (Exception e) {
			e.printStackTrace();
		}
		_pending = null;
	}

	@Override
	public YText copy() {
		// copy() is always empty, while clone() carries the content and formats through a delta.
		return new YText(null);
	}

	@Override
	public YText clone() {
		YText text = new YText(null);
		text.applyDelta(this.toDeltaMap());
		return text;
	}

	@Override
	public void callObserver(Transaction transaction, Set<String> parentSubs) {
		super.callObserver(transaction, parentSubs);
		YTextEvent event = new YTextEvent(this, transaction, parentSubs);

		AbstractType.callTypeObservers(this, transaction, event);

		// Remote changes to formatted text can leave formats that overlap or duplicate each other,
		// so a cleanup is requested for after the transaction.
		if (!transaction.isLocal() && _hasFormatting) {
			transaction.setNeedFormattingCleanup(true);
		}
	}

	/**
     * ---------------------------------------------------------------------------------------------
	 * Returns the unformatted string representation of this YText type.
     * @return the YText string
	 * 
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		for (Item n = getStart(); n != null; n = (Item) n.getRight()) {
			// Only live string content counts. Embeds, types and formats add nothing.
			if (!n.isDeleted() && n.isCountable() && n.getContent() instanceof ContentString) {
				str.append(((ContentString) n.getContent()).getStr());
			}
		}
		return str.toString();
	}

	@Override
	public String toJSON() {
		return toString();
	}

	/**
     * Apply a {@link Delta} on this shared YText type.
	 * 
	 * @param deltasMap
	 *            The changes to apply on this element.
	 */
	public void applyDelta(List<Map<String, Object>> deltasMap) {
		applyDelta(deltasMap, true);
	}

	public void applyDelta(List<Map<String, Object>> deltasMap, boolean sanitize) {

		if (_doc != null) {
			Transaction.transact(_doc, transaction -> {
				ItemTextListPosition currPos = new ItemTextListPosition(null, this.getStart(), 0, new HashMap<>());
                for (int i = 0; i < deltasMap.size(); i++) {
                    Map<String, Object> op = deltasMap.get(i);
					if (op.containsKey("insert")) {
						// Unless sanitizing, a trailing newline of the last insert at the end of
						// the content is dropped.
						Object insert = op.get("insert");
						// For example, a final insert "ab\n" at the end becomes "ab", and a final
						// "\n" becomes empty and is skipped below.
						Object ins = (!sanitize && (insert instanceof String) && i == deltasMap.size() - 1
								&& currPos.getRight() == null && ((String) insert).endsWith("\n"))
										? ((String) insert).substring(0, ((String) insert).length() - 1)
										: insert;
						if (!(ins instanceof String) || !((String) ins).isEmpty()) {
							// A fresh map is used when none is given, because insertText writes
							// null entries into it.
							Map<String, Object> attrs = (Map<String, Object>) (op.get("attributes"));
							if (attrs == null) {
								attrs = new HashMap<>();
							}
							insertText(transaction, this, currPos, ins, attrs);
						}
					} else if (op.containsKey("retain")) {
						Map<String, Object> attrs = (Map<String, Object>) (op.get("attributes"));
						if (attrs == null) {
							attrs = new HashMap<>();
						}
						// Retain with no attributes only advances the position. Past the end, it
						// appends newlines.
						formatText(transaction, this, currPos, (Integer) op.get("retain"), attrs);
					} else if (op.containsKey("delete")) {
						deleteText(transaction, currPos, (Integer) op.get("delete"));
					}
				}
			});
		} else {
			_pending.add(() -> {
				applyDelta(deltasMap, sanitize);
			});
		}
	}

	public List<Map<String, Object>> toDeltaMap() {
		return toDeltaMap(null, null, null);
	}

	/**
	 * ---------------------------------------------------------------------------------------------
	 * Returns the Delta representation of this YText type as maps.
     * @param snapshot     Snapshot
     * @param prevSnapshot Snapshot
     * @param computeYChange Function
     * @return list of delta maps
	 * 
	 */
	public List<Map<String, Object>> toDeltaMap(Snapshot snapshot, Snapshot prevSnapshot,
            BiFunction<String, ID, Object> computeYChange) {
		List<Delta> deltaList = toDeltaList(snapshot, prevSnapshot, computeYChange);
		List<Map<String, Object>> deltaMap = new ArrayList<>();
		for (Delta delta : deltaList) {
			deltaMap.add(delta.toMap());
		}

		return deltaMap;
	}

	public List<Delta> toDeltaList() {
		return toDeltaList(null, null, null);
	}

	/**
     * Returns the Delta representation of this YText type.
     * @param snapshot     Snapshot
     * @param prevSnapshot Snapshot
     * @param computeYChange Function
     * @return a list of {@link Delta}
	 */

	public List<Delta> toDeltaList(Snapshot snapshot, Snapshot prevSnapshot, BiFunction<String, ID, Object> computeYChange) {
		List<Delta> ops = new ArrayList<>();
		Map<String, Object> customAttributes = new HashMap<>();
		Doc doc = this._doc;
		AtomicReference<Item> n;
		StringBuilder str = new StringBuilder();
        n = new AtomicReference<>(this.getStart());
		// Flushes the collected text as one insert with a copy of the current attributes. A copy
		// is needed because customAttributes keeps changing.
		Runnable packStr = () -> {
			if (str.length() > 0) {
				// pack str with attributes to ops
				Map<String, Object> attributes = new HashMap<>();
				Delta op = new DeltaInsert(str.toString());
				if (!customAttributes.isEmpty()) {
					for (Map.Entry<String, Object> entry : customAttributes.entrySet()) {
						attributes.put(entry.getKey(), entry.getValue());
					}
					op.setAttributes(attributes);
				}
				ops.add(op);
				str.setLength(0);
			}
		};

		Runnable computeDelta = () -> {
			while (n.get() != null) {
				if (Snapshot.isVisible(n.get(), snapshot)
						|| (prevSnapshot != null && Snapshot.isVisible(n.get(), prevSnapshot))) {
					if (n.get().getContent() instanceof ContentString) {
						String ychangeKey = "ychange";
						Object cur = customAttributes.get(ychangeKey);
						boolean ychangeKeyExist = customAttributes.containsKey(ychangeKey);
						// Visible only in prevSnapshot means removed, and visible only in snapshot
						// means added. Any change of state flushes first, so each run of text
						// carries one state.
						if (snapshot != null && !Snapshot.isVisible(n.get(), snapshot)) {
							if (!(ychangeKeyExist && cur.equals("removed"))) {
								packStr.run();
								customAttributes.put(ychangeKey,
										computeYChange != null ? computeYChange.apply("removed", n.get().getId())
												: Map.of("type", "removed"));
							}
						} else if (prevSnapshot != null && !Snapshot.isVisible(n.get(), prevSnapshot)) {
							if (!ychangeKeyExist || !cur.equals("added")) {
								packStr.run();
								customAttributes.put(ychangeKey,
										computeYChange != null ? computeYChange.apply("added", n.get().getId())
												: Map.of("type", "added"));
							}
						} else if (ychangeKeyExist) {
							packStr.run();
							customAttributes.remove(ychangeKey);
						}
						str.append(((ContentString)(n.get().getContent())).getStr());
					} else if (n.get().getContent() instanceof ContentType || n.get().getContent() instanceof ContentEmbed) {
						packStr.run();
						// Types and embeds each become their own insert of their first content
						// element, never merged with text.
						Delta op = new DeltaInsert(n.get().getContent().getContent().get(0));
						if (!customAttributes.isEmpty()) {
							Map<String, Object> attributes = new HashMap<>();
							for (Map.Entry<String, Object> entry : customAttributes.entrySet()) {
								attributes.put(entry.getKey(), entry.getValue());
							}
							op.setAttributes(attributes);
						}
						ops.add(op);
					} else if ((n.get().getContent() instanceof ContentFormat)) {
						// Formats seen only in prevSnapshot are ignored.
						if (Snapshot.isVisible(n.get(), snapshot)) {
							packStr.run();
							updateCurrentAttributes(customAttributes, (ContentFormat)n.get().getContent());
						}
					}
				}
				n.set((Item) n.get().getRight());
			}
			packStr.run();
		};
		if (snapshot == null && prevSnapshot == null) {
			computeDelta.run();
		} else {
			// With snapshots, structs are split at the snapshot boundaries first so visibility
			// holds for whole items. This runs in a transaction with the "cleanup" origin.
			Transaction.transact(doc, (transaction) -> {
				if (snapshot != null) {
					Snapshot.splitSnapshotAffectedStructs(transaction, snapshot);
				}
				if (prevSnapshot != null) {
					Snapshot.splitSnapshotAffectedStructs(transaction, prevSnapshot);
				}
				computeDelta.run();
			}, "cleanup");
		}
		return ops;
	}

	/**
     * ---------------------------------------------------------------------------------------------
     * Insert text at a given index.
     * @param index  Char index
     * @param text   String
     */
	public void insert(int index, String text) {
		this.insert(index, text, null);
	}

	/**
     * ---------------------------------------------------------------------------------------------
     * Inserts text at a given index, with an optional map of formatting information.
     * @param index  Char index
     * @param text   string
     * @param attributes optional map of formatting information
	 * 
	 */
	public void insert(int index, String text, Map<String, Object> attributes) {
		// Empty text inserts nothing, and no transaction is opened.
		if (text.isEmpty()) {
			return;
		}
		Doc y = this._doc;
		// The caller's map is copied because insertText adds null entries to it.
		Map<String, Object> finalAttrs = (attributes == null) ? null : new HashMap<>(attributes);

		if (y != null) {
			Transaction.transact(y, (transaction) -> {
				// The marker is used only when no attributes were given. In that case the
				// attributes found at the position are copied, so the text continues the
				// surrounding formatting.
				ItemTextListPosition pos = findPosition(transaction, this, index, finalAttrs == null);
				Map<String, Object> insertedAttrs = finalAttrs;
                if (insertedAttrs == null) {
                    insertedAttrs = new HashMap<>();
					insertedAttrs.putAll(pos.getCurrentAttributes());
				}
				insertText(transaction, this, pos, text, insertedAttrs);
				return null;
			});
		} else {
			_pending.add(() -> {
				insert(index, text, attributes);
			});
		}
	}

	/**
     * ---------------------------------------------------------------------------------------------
     * Inserts an embedded element at given index.
     * @param index Char index
     * @param embed Embedded element
     */
	public void insertEmbed(int index, Object embed) {
		this.insertEmbed(index, embed, null);
	}

	/**
	 * Inserts an embedded element at given index.
	 * 
	 * @param index
	 *            position
	 * @param embed
	 *            Embedded element
	 * @param attributes
	 *            optional map of formatting information
	 */
	public void insertEmbed(int index, Object embed, Map<String, Object> attributes) {
		Doc y = this._doc;
		Map<String, Object> finalAttributes = (attributes != null) ? new HashMap<>(attributes) : null;
		if (y != null) {
			Transaction.transact(y, transaction -> {
				// Without attributes the map stays empty. insertText then maps every active
				// attribute to null, so the embed carries no formatting. No marker is used, as a walk
				// from one misses the attributes active before it.
				ItemTextListPosition pos = findPosition(transaction, this, index, false);
				Map<String, Object> insertedAttrs = finalAttributes;
                if (insertedAttrs == null) {
                    insertedAttrs = new HashMap<>();
                }
				insertText(transaction, this, pos, embed, insertedAttrs);
				return null;
			});
		} else {
			_pending.add(() -> {
				insertEmbed(index, embed, finalAttributes);
			});
		}
	}

	/** 
	 * ---------------------------------------------------------------------------------------------
	 * Deletes a single character at a given index.
	 * @param index  Char Index
	 */
	public void delete(int index) {
		this.delete(index, 1);
	}

	/**
	 * Deletes text starting from an index.
	 * 
	 * @param index
	 *            Starting index
	 * @param length
	 *            Number of characters after the starting index to delete.
	 */
	public void delete(int index, int length) {
		// A length of 0 returns without opening a transaction.
		if (length == 0) {
			return;
		}
		Doc y = this._doc;
		if (y != null) {
			Transaction.transact(y, (transaction) -> {
				deleteText(transaction, findPosition(transaction, this, index, true), length);
				return null;
			});
		} else {
			_pending.add(() -> {
				delete(index, length);
			});
		}
	}

	/**
	 * Assigns properties to a range of text.
	 * 
	 * @param index
	 *            position
	 * @param length
	 *            length of the range to format
	 * @param attributes
	 *            formatting attributes to apply
	 */
	public void format(int index, int length, Map<String, Object> attributes) {
		if (length == 0) {
			return;
		}
		Doc y = this._doc;
		if (y != null) {
			Transaction.transact(y, (transaction) -> {
				// No marker is used, so the current attributes are complete for computing
				// negations. Formatting at or past the end does nothing.
				ItemTextListPosition pos = findPosition(transaction, this, index, false);
				if (pos.getRight() == null) {
					return;
				}
				formatText(transaction, this, pos, length, attributes);
			});
		} else {
			_pending.add(() -> {
				format(index, length, attributes);
			});
		}
	}

	public void removeAttribute(String attributeName) {
		if (_doc != null) {
			Transaction.transact(_doc, (transaction) -> {
				AbstractType.typeMapDelete(transaction, this, attributeName);
				return null;
			});
		} else {
			_pending.add(() -> {
				removeAttribute(attributeName);
			});
		}
	}

	public void setAttribute(String attributeName, Object attributeValue) {
		if (_doc != null) {
			Transaction.transact(_doc, (transaction) -> {
				AbstractType.typeMapSet(transaction, this, attributeName, attributeValue);
				return null;
			});
		} else {
			_pending.add(() -> {
				setAttribute(attributeName, attributeValue);
			});
		}
	}

	public Object getAttribute(String attributeName) {
		return AbstractType.typeMapGet(this, attributeName);
	}

	public Map<String, Object> getAttributes() {
		return AbstractType.typeMapGetAll(this);
	}

	@Override
	public void write(UpdateEncoder encoder) {
		// Only the type ref is written, and readYText reads nothing back.
		encoder.writeTypeRef(2);
	}

	public static boolean equalAttrs(Object a, Object b) {
		// Null-safe, so an absent key and a null value compare equal.
		return Objects.equals(a, b);
	}

	/**
	 * Moves the position forward by count countable characters, updating the current attributes.
	 * 
	 * @param transaction
	 *            Transaction
	 * @param pos
	 *            ItemTextListPosition
	 * @param count
	 *            Count
	 * 
	 */
	public static ItemTextListPosition findNextPosition(Transaction transaction, ItemTextListPosition pos, int count) {
		// Only live content consumes count. Deleted items are passed, and live formats update the
		// current attributes. The loop stops as soon as count hits 0, so formats right at the
		// target stay to the right. A count of 0 returns pos unchanged.
		while (pos.getRight() != null && count > 0) {
			Item right = pos.getRight();
			// Dispatch is by simple class name. Any content class not listed is handled like text.
			switch (right.getContent().getClass().getSimpleName()) {
			case "ContentEmbed":
			case "ContentType":
			case "ContentString":
				if (!right.isDeleted()) {
					// When count ends inside the item, it is split so the position lands count
					// chars into it.
					if (count < right.length()) {
						// split right
						StructStore.getItemCleanStart(transaction,
								ID.createID(right.getId().getClient(), right.getId().getClock() + count));
					}
					pos.setIndex(pos.getIndex() + pos.getRight().length());
					count -= right.length();
				}
				break;
			case "ContentFormat":
				if (!right.isDeleted()) {
					updateCurrentAttributes(pos.getCurrentAttributes(), (ContentFormat) right.getContent());
				}
				break;
			default:
				if (!right.isDeleted()) {
					if (count < right.length()) {
						// split right
						StructStore.getItemCleanStart(transaction,
								ID.createID(right.getId().getClient(), right.getId().getClock() + count));
					}
					pos.setIndex(pos.getIndex() + pos.getRight().length());
					count -= right.length();
				}
				break;
			}
			pos.setLeft(right);
			pos.setRight((Item) right.getRight());
		}

		return pos;
	}

	/**
	 * Finds the position of the given index, optionally starting from a search marker.
	 * 
	 * @param transaction
	 *            Transaction
	 * @param parent
	 *            AbstractType
	 * @param index
	 *            index to find
	 * @param useSearchMarker
	 *            whether a search marker may be used
	 * 
	 */
	private ItemTextListPosition findPosition(Transaction transaction, AbstractType parent, int index,
			boolean useSearchMarker) {
		Map<String, Object> currentAttributes = new HashMap<>();
		// A walk from a marker starts with empty attributes and collects only the formats after
		// the marker. For this reason, callers that need the full attribute state pass false.
		ArraySearchMarker marker = useSearchMarker ? ArraySearchMarker.findMarker(parent, index) : null;
		if (marker != null) {
			ItemTextListPosition pos = new ItemTextListPosition((Item) marker.getP().getLeft(), marker.getP(),
					marker.getIndex(), currentAttributes);
			return findNextPosition(transaction, pos, index - marker.getIndex());
		} else {
			ItemTextListPosition pos = new ItemTextListPosition(null, parent.getStart(), 0, currentAttributes);
			return findNextPosition(transaction, pos, index);
		}
	}

	/**
     * ---------------------------------------------------------------------------------------------
     * Negate applied formats
     * @param transaction       Transaction
     * @param parent            AbstractType
     * @param currPos           ItemTextListPosition
     * @param negatedAttributes Map<String, Object>
	 * 
	 */
	public static void insertNegatedAttributes(Transaction transaction, AbstractType parent,
			ItemTextListPosition currPos, Map<String, Object> negatedAttributes) {
		// Deleted items and formats that already restore a negated value are passed over. Each
		// such format removes its key, so only the missing restores are inserted.
		while (currPos.getRight() != null && (currPos.getRight().isDeleted()
				|| (currPos.getRight().getContent() instanceof ContentFormat
                && equalAttrs(negatedAttributes.get(((ContentFormat) currPos.getRight().getContent()).getKey()),
                ((ContentFormat) currPos.getRight().getContent())
                        .getValue())))) {
			if (!currPos.getRight().isDeleted()) {
				negatedAttributes.remove(((ContentFormat) currPos.getRight().getContent()).getKey());
			}
			currPos.forward();
		}
		Doc doc = transaction.getDoc();
		int ownClientId = doc.getClientID();
		// The clock is read again for each item, after the previous item has been integrated. A
		// null value ends the attribute.
		negatedAttributes.forEach((key, val) -> {
			Item left = currPos.getLeft();
			Item right = currPos.getRight();
			Item nextFormat = new Item(ID.createID(ownClientId, StructStore.getState(doc.getStore(), ownClientId)), left,
					(left != null) ? left.getLastId() : null, right, (right != null) ? right.getId() : null, parent,
					null, new ContentFormat(key, val));
			nextFormat.integrate(transaction, 0);
			currPos.setRight(nextFormat);
			currPos.forward();
		});
	}

	/**
	 * @param currentAttributes
	 *            Map<String, Object>
	 * @param format
	 *            ContentFormat
	 * 
	 */
	static void updateCurrentAttributes(Map<String, Object> currentAttributes, ContentFormat format) {
		String key = format.getKey();
		Object value = format.getValue();
		// A null value ends the attribute.
		if (value == null) {
			currentAttributes.remove(key);
		} else {
			currentAttributes.put(key, value);
		}
	}

	/**
	 * @param currPos
	 *            ItemTextListPosition
	 * @param attributes
	 *            Map<String, Object>
	 * 
	 */
	private static void minimizeAttributeChanges(ItemTextListPosition currPos, 
		Map<String, Object> attributes) {
		// Skips deleted items and formats that already set the requested value, so no redundant
		// format item is inserted before the content.
		while (true) {
			if (currPos.getRight() == null) {
				break;
			} else if (currPos.getRight().isDeleted()) {
				// noop
			} else if (currPos.getRight().getContent() instanceof ContentFormat && 
				equalAttrs(attributes.get(((ContentFormat) currPos.getRight().getContent()).getKey()),
						((ContentFormat) currPos.getRight().getContent()).getValue())) {
				// noop
			} else {
				break;
			}
			currPos.forward();
		}
	}

	/**
	 * Insert attributes
	 * 
	 * @param transaction
	 *            Transaction
	 * @param parent
	 *            AbstractType
	 * @param currPos
	 *            ItemTextListPosition
	 * @param attributes
	 *            Map<String, Object>
	 * @return Map
	 * 
	 */
	private static Map<String, Object> insertAttributes(Transaction transaction, AbstractType parent,
			ItemTextListPosition currPos, Map<String, Object> attributes) {
		Doc doc = transaction.getDoc();
		int ownClientId = doc.getClientID();
		Map<String, Object> negatedAttributes = new HashMap<>();

		// insert format-start items
		if (attributes != null) {

			// For each key whose requested value differs from the current one, a format item is
			// inserted and the old value is recorded for restoring after the content. For example,
			// current {bold:true} with request {bold:null, italic:true} yields negations
			// {bold:true, italic:null}.
			for (String key : attributes.keySet()) {
				Object val = attributes.get(key);
				Object currentVal = currPos.getCurrentAttributes().get(key);
				if (!equalAttrs(currentVal, val)) {
					// save negated attribute (set null if currentVal undefined)
					negatedAttributes.put(key, currentVal);
					Item left = currPos.getLeft();
					Item right = currPos.getRight();

					currPos.setRight(
							new Item(ID.createID(ownClientId, StructStore.getState(doc.getStore(), ownClientId)), left,
									(left != null) ? left.getLastId() : null, right,
									(right != null) ? right.getId() : null, parent, null, new ContentFormat(key, val)));
					currPos.getRight().integrate(transaction, 0);
					currPos.forward();
				}
			}
		}
		return negatedAttributes;
	}

	/**
	 * @param transaction
	 *            Transaction
	 * @param parent
	 *            AbstractType
	 * @param currPos
	 *            ItemTextListPosition
	 * @param text
	 *            Object (String,AbstractType,Map<String, Object>
	 * @param attributes
	 *            Map<String, Object>
	 * 
	 */
	private static void insertText(Transaction transaction, AbstractType parent, ItemTextListPosition currPos, Object text,
            Map<String, Object> attributes) {
		// Enhance the attributes to include attributes currently
		// active at the current position.
		currPos.getCurrentAttributes().forEach((key, val) -> {
			// Every attribute active here but not requested is mapped to null, so the new content
			// does not inherit it. This mutates the caller's map, which is why public callers pass
			// a copy.
			if (!attributes.containsKey(key)) {
				attributes.put(key, null);
			}
		});
		Doc doc = transaction.getDoc();
		int ownClientId = doc.getClientID();
		// forward format-related items so we can skip them further on
		minimizeAttributeChanges(currPos, attributes);
		Map<String, Object> negatedAttributes = insertAttributes(transaction, parent, currPos, attributes);
		// insert content
		AbstractContent content = (text instanceof String) ? new ContentString((String) text)
				: ((text instanceof AbstractType) ? new ContentType((AbstractType) text)
						: new ContentEmbed((Map<String, Object>) text));

		Item left = currPos.getLeft();
		Item right = currPos.getRight();
		int index = currPos.getIndex();
		// Markers are shifted by the content length at the insert index before the item is
		// integrated.
		if (parent.getSearchMarker() != null) {
			ArraySearchMarker.updateMarkerChanges(parent.getSearchMarker(), currPos.getIndex(), content.getLength());
		}
		right = new Item(ID.createID(ownClientId, StructStore.getState(doc.getStore(), ownClientId)), left,
				(left != null) ? left.getLastId() : null, right, (right != null) ? right.getId() : null, parent, null,
				content);
		right.integrate(transaction, 0);
		currPos.setRight(right);
		// The index is restored so that forward() moves it past the new item exactly once.
		currPos.setIndex(index);
		currPos.forward();
		insertNegatedAttributes(transaction, parent, currPos, negatedAttributes);
	}

	/**
	 * @param transaction
	 *            Transaction
	 * @param parent
	 *            AbstractType
	 * @param currPos
	 *            ItemTextListPosition
	 * @param length
	 *            int
	 * @param attributes
	 *            Map<String, Object>
	 * 
	 */
	private static void formatText(Transaction transaction, AbstractType parent, ItemTextListPosition currPos, 
		int length, Map<String, Object> attributes) {
		Doc doc = transaction.getDoc();
		int ownClientId = doc.getClientID();
		minimizeAttributeChanges(currPos, attributes);
		Map<String, Object> negatedAttributes = insertAttributes(transaction, parent, currPos, attributes);

		// iterate until first non-format or null is found

		outerWhile: while (currPos.getRight() != null && (length > 0 ||
				(negatedAttributes.size() > 0 && (currPos.getRight().isDeleted() ||
					currPos.getRight().getContent() instanceof ContentFormat)))) {
			if (!currPos.getRight().isDeleted()) {
				switch (currPos.getRight().getContent().getClass().getSimpleName()) {
				case "ContentFormat": {
					ContentFormat contentFormat = (ContentFormat) currPos.getRight().getContent();
					String key = contentFormat.getKey();
					Object value = contentFormat.getValue();
					if (attributes.containsKey(key)) {
						Object attr = attributes.get(key);
						// An existing format with the value we apply is dropped. If it matches,
						// its restore is already in place, so no negation is needed. If it
						// differs, it becomes the value to restore after the range.
						if (equalAttrs(attr, value)) {
							negatedAttributes.remove(key);
						} else {
							// With the range used up, a differing format belongs to the text that
							// follows and must stay.
							if (length == 0) {
								break outerWhile;
							}
							negatedAttributes.put(key, value);
						}
						currPos.getRight().delete(transaction);
					} else {
						currPos.getCurrentAttributes().put(key, value);
					}
					break;
				}
				default:
					if (length < currPos.getRight().length()) {
						StructStore.getItemCleanStart(transaction, ID.createID(currPos.getRight().getId().getClient(),
								currPos.getRight().getId().getClock() + length));
					}
					length -= currPos.getRight().length();
					break;
				}
			}
			currPos.forward();
		}

		// If the range reaches past the end of the content, the missing length is
		// filled up with newlines.
		if (length > 0) {
			StringBuilder newlines = new StringBuilder();
			for (; length > 0; length--) {
				newlines.append("\n");
			}
			currPos.setRight(
					new Item(ID.createID(ownClientId, StructStore.getState(doc.getStore(), ownClientId)), currPos.getLeft(),
							(currPos.getLeft() != null) ? currPos.getLeft().getLastId() : null, currPos.getRight(),
							(currPos.getRight() != null) ? currPos.getRight().getId() : null, parent, null,
							new ContentString(newlines.toString())));
			currPos.getRight().integrate(transaction, 0);
			currPos.forward();
		}
		insertNegatedAttributes(transaction, parent, currPos, negatedAttributes);
	}

	/**
	 * @param transaction
	 *            Transaction
	 * @param start
	 *            Item
	 * @param curr
	 *            Item
	 * @param startAttributes
	 *            Map
	 * @param currAttributes
	 *            Map
	 * @return cleanups
	 * 
	 */
	private static int cleanupFormattingGap(Transaction transaction, Item start, Item curr,
			Map<String, Object> startAttributes, Map<String, Object> currAttributes) {
		Item end = start;
		Map<String, ContentFormat> endFormats = new HashMap<>();
		// Finds the first live countable item after start. endFormats keeps the last live format
		// per key in the gap, because later puts replace earlier ones.
		while (end != null && (!end.isCountable() || end.isDeleted())) {
			if (!end.isDeleted() && end.getContent() instanceof ContentFormat) {
				ContentFormat cf = (ContentFormat) end.getContent();
				endFormats.put(cf.getKey(), cf);
			}
			end = (Item) end.getRight();
		}
		int cleanups = 0;
		boolean reachedCurr = false;
		while (start != end) {
			if (curr == start) {
				reachedCurr = true;
			}
			if (!start.isDeleted()) {
				switch (start.getContent().getClass().getSimpleName()) {
				case "ContentFormat": {
					ContentFormat contentFormat = (ContentFormat) start.getContent();
					String key = contentFormat.getKey();
					Object value = contentFormat.getValue();
					Object startAttrValue = startAttributes.get(key);
					// A format is removed when it is not the last one for its key in the gap (a
					// later one overrides it) or when it sets the value already active at start.
					// If curr lies after it and took its value from it, curr's attributes fall
					// back to the value at start.
					if (endFormats.get(key) != contentFormat || equalAttrs(startAttrValue, value)) {
						// Either this format is overwritten or it is not necessary because the attribute
						// already exists.
						start.delete(transaction);
						cleanups++;
						if (!reachedCurr && equalAttrs(currAttributes.get(key), value) && !equalAttrs(startAttrValue, value)) {
							if (startAttrValue == null) {
								currAttributes.remove(key);
							} else {
								currAttributes.put(key, startAttrValue);
							}
						}
					}
					if (!reachedCurr && !start.isDeleted()) {
						updateCurrentAttributes(currAttributes, contentFormat);
					}
					break;
				}
				default:
					break;
				}
			}
			start = (Item) start.getRight();
		}
		return cleanups;
	}

	/**
	 * @param transaction
	 *            Transaction
	 * @param item
	 *            Item
	 * 
	 */
	private static void cleanupContextlessFormattingGap(Transaction transaction, Item item) {
		// iterate until item.right is null or content
		while (item != null && item.getRight() != null && (item.getRight().isDeleted() || !((Item) item.getRight()).isCountable())) {
			item = (Item) item.getRight();
		}
		Set<String> attrs = new HashSet<>();
		// iterate back until a content item is found
		while (item != null && (item.isDeleted() || !item.isCountable())) {
			if (!item.isDeleted() && item.getContent() instanceof ContentFormat) {
				String key = ((ContentFormat) item.getContent()).getKey();
				if (attrs.contains(key)) {
					item.delete(transaction);
				} else {
					attrs.add(key);
				}
			}
			item = (Item) item.getLeft();
		}
	}

	/**
     * ---------------------------------------------------------------------------------------------
     * Iterates over the complete YText type and removes unnecessary formatting attributes.
     *
     * @param type YText the type to clean up
     * @return number of removed formatting items
	 */
	public static int cleanupYTextFormatting(YText type) {
		AtomicInteger res = new AtomicInteger();
		Transaction.transact(type.getDoc(), (transaction) -> {
			Item start = type.getStart();
			Map<String, Object> startAttributes = new HashMap<>();
			Map<String, Object> currentAttributes = new HashMap<>(startAttributes);
			// startAttributes is the attribute state at the last content item. Each new live
			// content item closes the gap since then, and the gap is cleaned.
			for (Item end = start; end != null; end = (Item) end.getRight()) {
				if (!end.isDeleted()) {
					switch (end.getContent().getClass().getSimpleName()) {
					case "ContentFormat":
						updateCurrentAttributes(currentAttributes, (ContentFormat) end.getContent());
						break;
					default:
						res.addAndGet(cleanupFormattingGap(transaction, start, end, startAttributes, currentAttributes));
						startAttributes = new HashMap<>(currentAttributes);
						start = end;
						break;
					}
				}
			}
			return null;
		});
		return res.get();
	}

    /**
     * Cleans up format mismatches resulting from concurrent operations
     * after a transaction.
     *
     * @param transaction Transaction
	 * 
	 */
	public static void cleanupYTextAfterTransaction(Transaction transaction) {
		Set<YText> needFullCleanup = new HashSet<>();
		Doc doc = transaction.getDoc();

		// check if another formatting item was inserted
		for (Map.Entry<Integer, Integer> entry : transaction.getAfterState().entrySet()) {
			int client = entry.getKey();
			int afterClock = entry.getValue();
			int clock = transaction.getBeforeState().getOrDefault(client, 0);
			if (afterClock == clock) {
				continue;
			}
			// iterate over all inserted structs
			StructStore.iterateStructs(transaction, doc.getStore().getClients().get(client), clock, afterClock - clock, 
				(item) -> {
				if (!item.isDeleted() && ((Item) item).getContent() instanceof ContentFormat && 
					!(item instanceof GC) && ((Item) item).getParent() instanceof YText) {
					needFullCleanup.add((YText) ((Item) item).getParent());
				}
			});
		}
		// cleanup in a new transaction
		Transaction.transact(doc, (t) -> {
			// Deletions are checked against the original transaction's delete set, while the
			// cleanup runs in t. Types without formatting, or already queued for full cleanup, are
			// skipped.
			DeleteSet.iterateDeletedStructs(transaction, transaction.getDeleteSet(), (item) -> {
				if (item instanceof GC || !(((Item) item).getParent() instanceof YText)
					|| !((YText) ((Item) item).getParent()).isHasFormatting() || 
					needFullCleanup.contains(((Item) item).getParent())) {
					return;
				}
				YText parent = (YText) ((Item) item).getParent();
				// A deleted format can change what follows anywhere, so the whole type is cleaned.
				// A deleted content item only merges the format gaps around it.
				if (((Item) item).getContent() instanceof ContentFormat) {
					needFullCleanup.add(parent);
				} else {
					// If no formatting attribute was inserted or deleted, we can make do with contextless
					// formatting cleanups.
					// Contextless: it is not necessary to compute currentAttributes for the
					// affected position.
					cleanupContextlessFormattingGap(t, (Item) item);
				}
			});
			// If a formatting item was inserted, we simply clean the whole type.
			needFullCleanup.forEach(YText::cleanupYTextFormatting);
			return null;
		});
	}

	/**
	 * @param transaction
	 *            Transaction
	 * @param currPos
	 *            ItemTextListPosition
	 * @param length
	 *            int
	 * @return ItemTextListPosition
	 * 
	 */
	private static ItemTextListPosition deleteText(Transaction transaction, ItemTextListPosition currPos, int length) {
		int startLength = length;
		Map<String, Object> startAttrs = new HashMap<>(currPos.getCurrentAttributes());
		Item start = currPos.getRight();
		// Only content is deleted here. Format items inside the range stay, and the gap cleanup
		// below removes those left redundant.
		while (length > 0 && currPos.getRight() != null) {
			if (!currPos.getRight().isDeleted()) {
				switch (currPos.getRight().getContent().getClass().getSimpleName()) {
				case "ContentType":
				case "ContentEmbed":
				case "ContentString":
					if (length < currPos.getRight().length()) {
						StructStore.getItemCleanStart(transaction, ID.createID(currPos.getRight().getId().getClient(),
								currPos.getRight().getId().getClock() + length));
					}
					length -= currPos.getRight().length();
					currPos.getRight().delete(transaction);
					break;
				default:
					break;
				}
			}
			currPos.forward();
		}
		if (start != null) {
			cleanupFormattingGap(transaction, start, currPos.getRight(), startAttrs, currPos.getCurrentAttributes());
		}
		AbstractType parent = (AbstractType) ((currPos.getLeft() != null) ? currPos.getLeft() : currPos.getRight())
				.getParent();
		if (parent.getSearchMarker() != null) {
			// Markers shift by the number of chars actually deleted. For example, deleting 5 with
			// only 3 chars left gives length -2 and a shift of -3.
			ArraySearchMarker.updateMarkerChanges(parent.getSearchMarker(), currPos.getIndex(), -startLength + length);
		}
		return currPos;
	}

	public static YText readYText(UpdateDecoder decoder) {
		return new YText(null);
	}
}
