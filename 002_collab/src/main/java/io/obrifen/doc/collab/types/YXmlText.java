/*
 * Text whose XML form wraps each formatted run in tags built from its attributes. Sibling lookups
 * step through the item list around this text's own item, clone rebuilds content by replaying its
 * delta, and updates carry only type ref 6, so a decoded instance starts with no text.
 */
package io.obrifen.doc.collab.types;

import io.obrifen.doc.collab.structs.ContentType;
import io.obrifen.doc.collab.structs.Item;
import io.obrifen.doc.collab.utils.DeltaInsert;
import io.obrifen.doc.collab.utils.UpdateDecoder;
import io.obrifen.doc.collab.utils.UpdateEncoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Represents text inside an {@link YXmlFragment}.
 */
public class YXmlText extends YText {

	public YXmlText(){
		super();
	}

	public YXmlText(String  string) {
		super(string);
	}

	public AbstractType getNextSibling(){
		// Null when this text has no item yet, such as before integration, or when no item follows
		// it.
		Item n = getItem() != null ? getItem().getNext() : null;
		return n != null ? ((ContentType) n.getContent()).getType() : null;
	}

	public AbstractType getPrevSibling(){
		Item n =  getItem() != null ? getItem().getPrev() : null;
		return n != null ? ((ContentType) n.getContent()).getType() : null;
	}

	@Override
	public YXmlText copy() {
		return new YXmlText("");
	}

	/**
	 * Clones the content of this YXmlText
	 * @return Cloned YXmlText instance.
	 */
	@Override
	public YXmlText clone() {
		// Replaying the delta map restores both the characters and their formatting attributes on
		// the new text.
		YXmlText text = new YXmlText("");
		text.applyDelta(toDeltaMap());
		return text;
	}

	/**
	 * Returns the XML serialization of content of this YXmlText.
	 * @return String
	 */
	@Override
	public String toString() {
		// Each delta run becomes its own string; for insert "ab" with attributes {b: "xy"} the
		// result is <b 0="x" 1="y">ab</b>.
		return toDeltaList().stream().map(delta -> {
			List<Map<String, Object>> nestedNodes = new ArrayList<>();
			Map<String, Object> attributes = delta.getAttributes();
			if(attributes != null) {
				attributes.forEach((nodeName, attribute) -> {
					List<Map<String, String>> attrs = new ArrayList<>();
					// A collection gives one attribute per element keyed by its position, a string
					// gives one per character, and any other value, such as a boolean, gives none,
					// leaving a bare tag.
					if (attribute instanceof Collection) {
						Iterator iterator = ((Collection) attribute).iterator();
						int i=0;
						while (iterator.hasNext()) {
							Map<String, String> attr = new HashMap<>();
							attr.put("key", String.valueOf(i++));
							attr.put("value", iterator.next().toString());
							attrs.add(attr);
						}
					} else if (attribute instanceof String) {
						for (int i = 0; i < ((String) attribute).length(); i++) {
							Map<String, String> attr = new HashMap<>();
							attr.put("key", String.valueOf(i));
							attr.put("value", ((String) attribute).substring(i, i + 1));
							attrs.add(attr);
						}
					}
					attrs.sort((a, b) -> ((a.get("key")).compareTo(b.get("key")) < 0) ? -1 : 1);

					Map<String, Object> node = new HashMap<>();
					node.put("nodeName", nodeName);
					node.put("attrs", attrs);
					nestedNodes.add(node);
				});
			}

			// Tags open in name order and close in reverse, so the markup nests properly.
			nestedNodes.sort(Comparator.comparing(node -> ((String)node.get("nodeName"))));
			StringBuilder str = new StringBuilder();
			for(Map<String, Object> node: nestedNodes){
				str.append("<").append(node.get("nodeName"));
				List<Map<String, String>> attrs = (List<Map<String, String>>) node.get("attrs");
				for(Map<String, String> attr: attrs){
					str.append(" ").append(attr.get("key")).append("=\"").append(attr.get("value")).append("\"");
				}
				str.append(">");
			}
			str.append(((DeltaInsert)delta).getInsert());
			for(int i=nestedNodes.size()-1; i>=0; i--){
				str.append("</").append(nestedNodes.get(i).get("nodeName")).append(">");
			}
			return str.toString();
		}).collect(Collectors.joining());
	}

	@Override
	public String toJSON() {
		return toString();
	}

	@Override
	public void write(UpdateEncoder encoder) {
		encoder.writeTypeRef(6);
	}

	/**
	 * Nothing beyond the type ref is encoded, so the decoder is not read here.
	 */
	public static YXmlText readYXmlText(UpdateDecoder decoder) {
		return new YXmlText(null);
	}
}
