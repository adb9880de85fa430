/*
 * A map type carrying a hook name, kept by copy and clone and written to updates as type ref 5
 * followed by the name as a key.
 */
package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

/**
 * A {@link YMap} that carries a hook name.
 */
public class YXmlHook<T> extends YMap<T> {

	private String _hookName;

	public YXmlHook(String hookName){
		_hookName = hookName;
	}

	public String getHookName(){
		return _hookName;
	}

	public void setHookName(String hookName) {
		_hookName = hookName;
	}

	@Override
	public YXmlHook copy() {
		return new YXmlHook(_hookName);
	}

	@Override
	public YXmlHook<T> clone() {
		// Each entry is set on the new hook under its key.
		YXmlHook<T> el = new YXmlHook<>(_hookName);
		forEach((value, key, ymap) -> el.set(key, value));
		return el;
	}

	@Override
	public void write(UpdateEncoder encoder) {
		encoder.writeTypeRef(5);
		encoder.writeKey(_hookName);
	}

	public static YXmlHook readYXmlHook(UpdateDecoder decoder){
		return new YXmlHook(decoder.readKey());
	}
}
