package io.obrifen.doc.api.impl.node;

import io.obrifen.doc.api.DocumentNode;
import io.obrifen.doc.api.impl.node.style.ComponentStyle;
import io.obrifen.doc.api.impl.node.style.ImageStyle;
import io.obrifen.doc.api.impl.node.style.ParagraphStyle;
import io.obrifen.doc.api.impl.node.style.SectionStyle;
import io.obrifen.doc.api.impl.node.style.TableCellStyle;
import io.obrifen.doc.api.impl.node.style.TableRowStyle;
import io.obrifen.doc.api.impl.node.style.TableStyle;
import io.obrifen.doc.api.impl.node.style.TextStyle;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;

/**
 * Creates nodes: deep copies ({@link #clone}) and the JSON form of nodes and styles.
 * <p>
 * Node JSON: {@code {"type":T, "style":{...}, "attrs":{...}, "children":[...]}}; a text leaf
 * {@code {"type":"text", "text":"...", "style":{...}}}; a component leaf
 * {@code {"type":"component", "uuid":"...", "style":{...}}}; a section also
 * {@code "headers"}/{@code "footers"} keyed by lower-case {@link PageType}. {@code style} holds
 * only the properties that differ from the style's {@code DEFAULT} and is left out when none
 * does; {@code attrs} is left out when empty. Server-only attributes never appear.
 */
public final class DefaultDocumentNodeFactory {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private static final Map<String, Supplier<AbstractDocumentNode<?, ?, ?>>> NODES = new HashMap<>();
	private static final Map<String, Class<?>> STYLES = new HashMap<>();
	private static final Map<Class<?>, Map<?, ?>> DEFAULT_STYLE_JSON = new ConcurrentHashMap<>();

	static {
		NODES.put(RootNode.TYPE, RootNode::new);
		NODES.put(SectionNode.TYPE, SectionNode::new);
		NODES.put(HeaderNode.TYPE, HeaderNode::new);
		NODES.put(FooterNode.TYPE, FooterNode::new);
		NODES.put(ParagraphNode.TYPE, ParagraphNode::new);
		NODES.put(TableNode.TYPE, TableNode::new);
		NODES.put(TableRowNode.TYPE, TableRowNode::new);
		NODES.put(TableCellNode.TYPE, TableCellNode::new);
		NODES.put(ImageNode.TYPE, () -> new ImageNode(ImageStyle.DEFAULT));
		NODES.put(TextNode.TYPE, () -> new TextNode(""));
		NODES.put(ComponentNode.TYPE, () -> new ComponentNode(ComponentStyle.DEFAULT, (String) null));
		STYLES.put(SectionNode.TYPE, SectionStyle.class);
		STYLES.put(ParagraphNode.TYPE, ParagraphStyle.class);
		STYLES.put(TableNode.TYPE, TableStyle.class);
		STYLES.put(TableRowNode.TYPE, TableRowStyle.class);
		STYLES.put(TableCellNode.TYPE, TableCellStyle.class);
		STYLES.put(ImageNode.TYPE, ImageStyle.class);
		STYLES.put(TextNode.TYPE, TextStyle.class);
		STYLES.put(ComponentNode.TYPE, ComponentStyle.class);
	}

	private DefaultDocumentNodeFactory() {
	}

	/**
	 * A deep copy of node: style, client-visible and server-only attributes, text, children,
	 * headers and footers. A component node's copy holds the same component. The copy is
	 * detached.
	 *
	 * @param node the node to copy
	 * @return the copy, of node's class
	 */
	@SuppressWarnings("unchecked")
	public static <T extends DocumentNode<?, ?, ?>> T clone(T node) {
		AbstractDocumentNode<?, ?, ?> source = (AbstractDocumentNode<?, ?, ?>) node;
		AbstractDocumentNode<?, ?, ?> copy;
		if (source instanceof TextNode) {
			copy = new TextNode(((TextNode) source).getText());
		} else if (source instanceof ComponentNode && ((ComponentNode) source).getComponent() != null) {
			copy = new ComponentNode(((ComponentNode) source).getComponent());
		} else if (source instanceof ComponentNode) {
			copy = new ComponentNode(ComponentStyle.DEFAULT, ((ComponentNode) source).getUuid());
		} else {
			copy = createEmpty(source.getType());
		}
		copy.copyPropertiesFrom(source, true);
		if (!(source instanceof ImageNode)) {
			for (Object child : source.getChildren()) {
				addChildDirectly(copy, clone((AbstractDocumentNode<?, ?, ?>) child));
			}
		}
		if (source instanceof SectionNode) {
			SectionNode section = (SectionNode) source;
			section.getHeaders().forEach((type, header) -> ((SectionNode) copy).setHeader(type, clone(header)));
			section.getFooters().forEach((type, footer) -> ((SectionNode) copy).setFooter(type, clone(footer)));
		}
		return (T) copy;
	}

	/**
	 * A new detached node of the JSON type with that type's default style, no children and no
	 * text.
	 *
	 * @param type a node type string, e.g. {@code p}
	 * @return the new node
	 */
	public static AbstractDocumentNode<?, ?, ?> createEmpty(String type) {
		Supplier<AbstractDocumentNode<?, ?, ?>> supplier = NODES.get(type);
		if (supplier == null) {
			throw new IllegalArgumentException("Unknown node type: " + type);
		}
		return supplier.get();
	}

	/**
	 * Builds a detached node (and its subtree) from its JSON form.
	 *
	 * @param json the node JSON
	 * @return the new node
	 */
	public static AbstractDocumentNode<?, ?, ?> create(Map<?, ?> json) {
		String type = (String) json.get("type");
		AbstractDocumentNode<?, ?, ?> node;
		if (TextNode.TYPE.equals(type)) {
			node = new TextNode(Objects.toString(json.get("text"), ""));
		} else if (ComponentNode.TYPE.equals(type)) {
			node = new ComponentNode(ComponentStyle.DEFAULT, (String) json.get("uuid"));
		} else {
			node = createEmpty(type);
		}
		setStyleDirectly(node, styleFromJSON(type, json.get("style")));
		Object attrs = json.get("attrs");
		if (attrs instanceof Map) {
			((Map<?, ?>) attrs).forEach(node::addAttribute);
		}
		Object children = json.get("children");
		if (children instanceof Collection && !(node instanceof ImageNode) && !(node instanceof InlineNode)) {
			for (Object child : (Collection<?>) children) {
				addChildDirectly(node, create((Map<?, ?>) child));
			}
		}
		if (node instanceof SectionNode) {
			SectionNode section = (SectionNode) node;
			forEachPageType(json.get("headers"), (pageType, map) -> section.setHeader(pageType, (HeaderNode) create(map)));
			forEachPageType(json.get("footers"), (pageType, map) -> section.setFooter(pageType, (FooterNode) create(map)));
		}
		return node;
	}

	/**
	 * @param node a node
	 * @return the JSON form of node and its subtree, without server-only attributes
	 */
	public static JSONObject toJSON(DocumentNode<?, ?, ?> node) {
		AbstractDocumentNode<?, ?, ?> source = (AbstractDocumentNode<?, ?, ?>) node;
		JSONObject json = new JSONObject();
		json.put("type", source.getType());
		if (source instanceof TextNode) {
			json.put("text", ((TextNode) source).getText());
		} else if (source instanceof ComponentNode) {
			json.put("uuid", ((ComponentNode) source).getUuid());
		}
		Object style = styleToJSON(source.getStyle());
		if (style instanceof Map && !((Map<?, ?>) style).isEmpty()) {
			json.put("style", style);
		}
		if (!source.getAttributes().isEmpty()) {
			json.put("attrs", toJSONValue(source.getAttributes()));
		}
		if (!(source instanceof InlineNode)) {
			JSONArray children = new JSONArray();
			for (Object child : source.getChildren()) {
				children.add(toJSON((DocumentNode<?, ?, ?>) child));
			}
			json.put("children", children);
		}
		if (source instanceof SectionNode) {
			SectionNode section = (SectionNode) source;
			putPageTypeMap(json, "headers", section.getHeaders());
			putPageTypeMap(json, "footers", section.getFooters());
		}
		return json;
	}

	/**
	 * @param style a style object (or null, or an already converted map)
	 * @return the JSON object of the style's properties that differ from its class's
	 *         {@code DEFAULT}; null for a null style
	 */
	public static Object styleToJSON(Object style) {
		if (style == null || style instanceof Map) {
			return style == null ? null : toJSONValue(style);
		}
		Map<?, ?> map = MAPPER.convertValue(style, Map.class);
		Map<?, ?> defaults = DEFAULT_STYLE_JSON.computeIfAbsent(style.getClass(), DefaultDocumentNodeFactory::defaultStyleJSON);
		JSONObject json = new JSONObject();
		map.forEach((key, value) -> {
			if (!Objects.equals(value, defaults.get(key))) {
				json.put(key, toJSONValue(value));
			}
		});
		return json;
	}

	/**
	 * @param type the node type string
	 * @param json the style JSON (a map, possibly sparse), a style object, or null
	 * @return the style for that node type: missing properties take {@code DEFAULT}'s values; a
	 *         null json gives the type's {@code DEFAULT} (null for types without style)
	 */
	public static Object styleFromJSON(String type, Object json) {
		Class<?> styleClass = STYLES.get(type);
		if (styleClass == null || (json != null && !(json instanceof Map))) {
			return json;
		}
		return MAPPER.convertValue(json == null ? new HashMap<>() : json, styleClass);
	}

	/**
	 * @param value a value made of maps, collections, arrays and JSON scalars
	 * @return the same value with maps as {@link JSONObject} and lists as {@link JSONArray}
	 */
	public static Object toJSONValue(Object value) {
		if (value instanceof Map) {
			JSONObject json = new JSONObject();
			((Map<?, ?>) value).forEach((k, v) -> json.put(String.valueOf(k), toJSONValue(v)));
			return json;
		}
		if (value instanceof Collection) {
			JSONArray json = new JSONArray();
			((Collection<?>) value).forEach(v -> json.add(toJSONValue(v)));
			return json;
		}
		if (value != null && value.getClass().isArray()) {
			return toJSONValue(MAPPER.convertValue(value, List.class));
		}
		return value;
	}

	private static Map<?, ?> defaultStyleJSON(Class<?> styleClass) {
		try {
			return MAPPER.convertValue(styleClass.getField("DEFAULT").get(null), Map.class);
		} catch (ReflectiveOperationException e) {
			return new HashMap<>();
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void addChildDirectly(AbstractDocumentNode<?, ?, ?> parent, AbstractDocumentNode<?, ?, ?> child) {
		((AbstractDocumentNode) parent).addChild(child);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void setStyleDirectly(AbstractDocumentNode<?, ?, ?> node, Object style) {
		((AbstractDocumentNode) node).setStyle(style);
	}

	private static void forEachPageType(Object json, java.util.function.BiConsumer<PageType, Map<?, ?>> consumer) {
		if (json instanceof Map) {
			((Map<?, ?>) json).forEach((key, value) ->
					consumer.accept(PageType.valueOf(String.valueOf(key).toUpperCase()), (Map<?, ?>) value));
		}
	}

	private static void putPageTypeMap(JSONObject json, String key, Map<PageType, ? extends DocumentNode<?, ?, ?>> nodes) {
		if (!nodes.isEmpty()) {
			JSONObject map = new JSONObject();
			nodes.forEach((type, node) -> map.put(type.toString(), toJSON(node)));
			json.put(key, map);
		}
	}
}
