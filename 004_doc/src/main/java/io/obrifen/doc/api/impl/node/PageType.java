package io.obrifen.doc.api.impl.node;

/**
 * The pages a section's header or footer applies to; lower case in JSON.
 */
public enum PageType {
	FIRST, DEFAULT, EVEN;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
