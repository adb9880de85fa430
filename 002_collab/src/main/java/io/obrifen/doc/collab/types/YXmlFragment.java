package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.lib0.TriConsumer;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Represents a list of {@link YXmlElement} and {@link YXmlText} types.
 */

public class YXmlFragment<T> extends AbstractType<YXmlEvent> {

	/**
	 * Preliminary content, kept until the type is integrated into a doc.
	 */
	private List<T> _prelimContent = new ArrayList<T>();

	/**
	 * Returns the type held by the first item's content, or null when there is no first item.
	 */
	public AbstractType getFirstChild(){
		Item first = getFirst();
		return first != null ? (AbstractType)first.getContent().getContent().get(0) : null;
	}

	@Override
	public void integrate(Doc y, Item item){
		// The parent integration runs first. _prelimContent is then cleared so that length()
		// reports the tracked _length, and the buffered content is replayed at index 0.
		super.integrate(y, item);
		List<T> currentPrelimContent = _prelimContent;
		_prelimContent = null;
		insert(0, currentPrelimContent);
	}

	@Override
	public YXmlFragment copy() {
		// copy yields an empty fragment. Only clone carries the children over.
		return new YXmlFragment<T>();
	}

	/**
	 * Clones the content of this YXmlFragment
	 * @return Cloned YXmlFragment instance.
	 */
	@Override
	public YXmlFragment clone() {
		YXmlFragment el = new YXmlFragment<T>();
		// Nested types are cloned recursively and other values are reused as they are. The new
		// fragment has no doc, so the content goes into its preliminary list.
		el.insert(0, Arrays.asList(toList().stream().map(item -> item instanceof AbstractType ? ((AbstractType)item).clone() : item).toArray()));
		return el;
	}

	@Override
	public int length() {
		// Before integration the length is the size of the preliminary list. After it, the length
		// is the tracked _length.
		return _prelimContent == null ? _length : _prelimContent.size();
	}

	public YXmlTreeWalker createTreeWalker(Function<AbstractType, Boolean> filter){
		return new YXmlTreeWalker(this, filter);
	}

	/**
	 * Returns the first YXmlElement that matches the query.
	 * Similar to DOM's querySelector().
	 *
	 * Query support:
	 *   - tagname
	 *
	 * @param query
	 * @return YXmlElement - the first element that matches the query.
	 */
	public AbstractType querySelector(String query) {
		// Matching ignores case because both the query and the node name are upper-cased, so "p"
		// matches a "P" element.
		query = query.toUpperCase();
		String finalQuery = query;
		YXmlTreeWalker iterator = new YXmlTreeWalker(this, element -> (element instanceof YXmlElement)
																&& (((YXmlElement)element).getNodeName().toUpperCase().equals(finalQuery)));
		YXmlTreeWalkerResult next = iterator.next();
		if (next.isDone()) {
			return null;
		}
		return next.getValue();
	}

	/**
	 * @see #querySelector
	 *
	 * @param query
	 * @return All YXmlElements that match the query.
	 */
	public List<AbstractType> querySelectorAll(String query){
		query = query.toUpperCase();
		List<AbstractType> result = new ArrayList<>();
		String finalQuery = query;
		YXmlTreeWalker iterator = new YXmlTreeWalker(this,
				element -> (element instanceof YXmlElement) && (((YXmlElement)element).getNodeName().toUpperCase().equals(finalQuery)));
		// Collects matches until the walker reports done, in the walker's depth-first order.
		for(YXmlTreeWalkerResult next = iterator.next(); next != null && !next.isDone(); next = iterator.next()){
			result.add(next.getValue());
		}
		return result;
	}

	/**
	 * Creates an Event and calls all type observers.
	 * @param transaction
	 * @param parentSubs
	 */
	@Override
	public void callObserver(Transaction transaction, Set<String> parentSubs){
		callTypeObservers(this, transaction, new YXmlEvent(this, parentSubs, transaction));
	}

	@Override
	public String toString(){
		// The children's strings are concatenated with no separator.
		return typeListMap(this, (xml, number, abstractType) -> xml.toString()).stream()
				.collect(Collectors.joining(""));
	}

	@Override
	public String toJSON() {
		return toString();
	}

	/**
	 * Without a doc the content is buffered. The index must be within 0..size or addAll throws
	 * IndexOutOfBoundsException.
	 */
	public void insert(int index, List<T> content) {
		if (_doc != null) {
			Transaction.transact(_doc, transaction -> {
				typeListInsertGenerics(transaction, this, index, content);
			});
		} else {
			_prelimContent.addAll(index, content);
		}
	}

	public void insertAfter(Object ref, List<T> content) {
		if (_doc != null) {
			Transaction.transact(_doc, transaction -> {
				// ref may be a type, in which case its item is used, or an Item itself.
				Item refItem = ref instanceof AbstractType ? ((AbstractType)ref).getItem() : (Item) ref;
				typeListInsertGenericsAfter(transaction, this, refItem, content);
				return null;
			});
		} else {
			// indexOf gives -1 for an absent ref, which also yields index 0. That case is told
			// apart from a null ref, which inserts at the front, and is rejected.
			int index = ref == null ? 0 : _prelimContent.indexOf(ref) + 1;
			if (index == 0) {
				if (ref != null) {
					throw new IllegalArgumentException("Reference item not found");
				}
			}
			_prelimContent.addAll(index, content);
		}
	}

	public void delete(int index) {
		delete(index, 1);
	}

	public void delete(int index, int length) {
		if (_doc != null) {
			Transaction.transact(_doc, transaction -> {
				typeListDelete(transaction, this, index, length);
				return null;
			});
		} else {
			// Removes [index, index+length) from the buffer. A range outside the list throws
			// IndexOutOfBoundsException.
			_prelimContent.subList(index, index+length).clear();
		}
	}

	public Object[] toArray(){
		return toList().toArray();
	}

	public List<Object> toList(){
		return typeListToArray(this);
	}


	/**
	 * Appends content to this type.
	 *
	 * @param content The array of content
	 */
	public void push(List<T> content) {
		// Appends at the current length, so before integration it appends to the preliminary list.
		insert(length(), content);
	}

	/**
	 * Prepends content to this type.
	 *
	 * @param content The array of content
	 */
	public void unshift(List<T> content) {
		insert(0, content);
	}

	/**
	 * Returns the i-th element of this type.
	 *
	 * @param index The index of the element to return
	 */
	public Object get(int index) {
		return typeListGet(this, index);

	}

	public List<Object> slice(int start, int end) {
		return typeListSlice(this, start, end);
	}

	/**
	 * Executes a provided function once on every element of this type.
	 *
	 * @param f A function to execute on every element of this type.
	 */
	public void forEach(TriConsumer<Object, Integer, AbstractType> f) {
		typeListForEach(this, f);
	}

	@Override
	public void write(UpdateEncoder encoder) {
		// Type reference 4 marks this type in encoded updates. readYXmlFragment reads nothing
		// beyond it.
		encoder.writeTypeRef(4);
	}

	public static YXmlFragment readYXmlFragment(UpdateDecoder decoder){
		return new YXmlFragment();
	}
}
