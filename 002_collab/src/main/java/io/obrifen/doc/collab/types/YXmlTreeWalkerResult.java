/*
 * Holds one step of a tree walk; a finished walk returns done with a null value.
 */
package io.obrifen.doc.collab.types;

public class YXmlTreeWalkerResult {

	/**
	 * Current element
	 */
	private AbstractType _value;

	/**
	 * Whether iteration is done.
	 */
	private boolean _done;

	public YXmlTreeWalkerResult(AbstractType value, boolean done){
		_value = value;
		_done = done;
	}

	public AbstractType getValue() {
		return _value;
	}

	public boolean isDone() {
		return _done;
	}
}
