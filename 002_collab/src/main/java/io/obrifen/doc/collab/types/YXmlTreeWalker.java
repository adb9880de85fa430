package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.structs.AbstractContent;
import io.obrifen.doc.collab.structs.ContentType;
import io.obrifen.doc.collab.structs.Item;

import java.util.function.Function;

/**
 * Walks the types below a root type in document order, returning those that pass a filter.
 */
public class YXmlTreeWalker {

	private final Function<AbstractType, Boolean> _filter;
	private final AbstractType _root;
	private Item _currentNode;
	private boolean _firstCall = true;

	public YXmlTreeWalker(AbstractType root, Function<AbstractType, Boolean> filter){
		// A null filter accepts every type.
		_filter = filter != null ? filter : (node -> true );
		_root = root;
		// The walk starts at the root's first item, so the root itself is never returned.
		_currentNode = root.getStart();
	}
	public YXmlTreeWalkerResult next(){
		Item n = _currentNode;
	 	var type = n != null && n.getContent() instanceof ContentType ? ((ContentType)n.getContent()).getType() : null;
		// On the first call the start item is returned as is if it is live and passes the filter.
		// Otherwise, and on every later call, the walk advances before testing.
		if (n != null && (!_firstCall || n.isDeleted() || !_filter.apply(type))) { // if first call, we check if we can use the first item
			do {
				type = n.getContent() instanceof ContentType ? ((ContentType)n.getContent()).getType() : null;
				// The walk descends into live elements and fragments that have children, giving
				// depth-first pre-order.
				if (!n.isDeleted() && (type instanceof YXmlElement || type instanceof YXmlFragment) && type.getStart() != null) {
					n = type.getStart(); // walk down in the tree
				} else { // walk right or up in the tree
					while (n != null) {
						if (n.getRight() != null) {
							n = (Item) n.getRight();
							break;
						} else if (n.getParent() == _root) {
							n = null;
						} else {
							n = ((AbstractType)n.getParent()).getItem();
						}
					}
				}
			} while (n != null && (n.isDeleted() || !_filter.apply(((ContentType)n.getContent()).getType())));
		}
		_firstCall = false;
		if (n == null) {
			return new YXmlTreeWalkerResult(null, true);
		}
		_currentNode = n;
		AbstractContent content = n.getContent();
		return new YXmlTreeWalkerResult(content instanceof ContentType ? ((ContentType) content).getType() : null, false);
	}
}
