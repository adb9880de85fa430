package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Walks a tree in document order (a node, then its children's subtrees), starting with the given
 * node. Children lists are read only when the walk reaches them. Headers and footers, which are
 * not children, are not visited.
 */
public class DocumentNodeLazyIterator implements Iterator<DocumentNode<?, ?, ?>> {

	private final Deque<Iterator<?>> _stack = new ArrayDeque<>();
	private DocumentNode<?, ?, ?> _next;

	public DocumentNodeLazyIterator(DocumentNode<?, ?, ?> root) {
		_next = root;
	}

	@Override
	public boolean hasNext() {
		if (_next != null) {
			return true;
		}
		while (!_stack.isEmpty()) {
			Iterator<?> top = _stack.peek();
			if (top.hasNext()) {
				_next = (DocumentNode<?, ?, ?>) top.next();
				return true;
			}
			_stack.pop();
		}
		return false;
	}

	@Override
	public DocumentNode<?, ?, ?> next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		DocumentNode<?, ?, ?> node = _next;
		_next = null;
		_stack.push(node.getChildren().iterator());
		return node;
	}

	/**
	 * @return the rest of the walk as a sequential stream
	 */
	public Stream<DocumentNode<?, ?, ?>> stream() {
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false);
	}
}
