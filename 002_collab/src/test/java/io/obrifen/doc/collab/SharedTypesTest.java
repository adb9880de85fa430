/*
 * Tests the shared types of a Doc through their public API: YMap and YArray holding every kind of
 * value, rich text with formats, embeds and deltas, and an XML tree with queries, a tree walker
 * and string output. Observers and doc listeners collect events into lists that are asserted after
 * the edits. Two tests forward V1 update events to a second Doc to check how values arrive there.
 */
package io.obrifen.doc.collab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.obrifen.doc.collab.lib0.Uint8Array;
import io.obrifen.doc.collab.types.AbstractType;
import io.obrifen.doc.collab.types.YArray;
import io.obrifen.doc.collab.types.YArrayEvent;
import io.obrifen.doc.collab.types.YMap;
import io.obrifen.doc.collab.types.YMapEvent;
import io.obrifen.doc.collab.types.YText;
import io.obrifen.doc.collab.types.YXmlElement;
import io.obrifen.doc.collab.types.YXmlEvent;
import io.obrifen.doc.collab.types.YXmlFragment;
import io.obrifen.doc.collab.types.YXmlText;
import io.obrifen.doc.collab.types.YXmlTreeWalker;
import io.obrifen.doc.collab.types.YXmlTreeWalkerResult;
import io.obrifen.doc.collab.utils.Delta;
import io.obrifen.doc.collab.utils.Doc;
import io.obrifen.doc.collab.utils.Encodings;
import io.obrifen.doc.collab.utils.Transaction;
import io.obrifen.doc.collab.utils.UpdateDecoderV1;
import io.obrifen.doc.collab.utils.YEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Editing the shared types of one Doc and observing the changes.
 */
class SharedTypesTest {

    /**
     * Turns each Delta into its map form, so that delta lists compare equal to List.of and Map.of
     * literals.
     */
    private static List<Map<String, Object>> maps(List<Delta> deltas) {
        List<Map<String, Object>> res = new ArrayList<>();
        deltas.forEach(d -> res.add(d.toMap()));
        return res;
    }

    /** Named root types, a transaction with an origin, shallow and deep observers, doc listeners. */
    @Test
    void transactionWithOriginIsObserved() {
        Doc doc = new Doc();
        YMap<Object> map = doc.getMap("m");
        // getMap with the same name returns the same instance rather than a new type.
        assertSame(map, doc.getMap("m"));
        List<YMapEvent> shallow = new ArrayList<>();
        List<Object> deepPaths = new ArrayList<>();
        List<Object> origins = new ArrayList<>();
        // Both sets run in one transaction, so the shallow observer fires once, and "a" is
        // reported as added.
        map.observe((YMapEvent e, Transaction t) -> {
            shallow.add(e);
            assertEquals("add", e.getKeys().get("a").getAction());
        });
        // Paths are relative to the observed map. The map's own change has an empty path, and a
        // change inside the nested array has the path ["list"].
        map.observeDeep((events, t) -> ((List<?>) events).forEach(e -> deepPaths.add(((YEvent) e).getPath())));
        doc.onAfterTransaction((t, d) -> origins.add(t.getOrigin()));
        doc.transact(t -> {
            map.set("a", 1);
            map.set("list", new YArray<>());
        }, "me");
        // At this point the listener has seen only the origin of the one transaction.
        assertEquals(1, shallow.size());
        assertEquals(List.of("me"), origins);
        ((YArray<Object>) map.get("list")).push(List.of("x"));
        assertEquals(List.of(List.of(), List.of("list")), deepPaths);
        // toJSON turns the nested YArray into a plain list.
        assertEquals(Map.of("a", 1, "list", List.of("x")), map.toJSON());
    }

    /** Rich text with formats, embeds and deltas. */
    @Test
    void richTextEditing() {
        Doc doc = new Doc();
        YText text = doc.getText("t");
        text.insert(0, "Hello world");
        text.format(0, 5, Map.of("bold", true));
        // After "Hello" is bolded, deleting six characters from index 5 removes " world".
        text.delete(5, 6);
        text.insert(5, "!", Map.of("italic", true));
        // The embed is left out of toString, which shows only "Hello!", but it appears as the
        // third delta.
        text.insertEmbed(6, Map.of("image", "a.png"));
        assertEquals("Hello!", text.toString());
        assertEquals(List.of(
                Map.of("insert", "Hello", "attributes", Map.of("bold", true)),
                Map.of("insert", "!", "attributes", Map.of("italic", true)),
                Map.of("insert", Map.of("image", "a.png"))), maps(text.toDeltaList()));

        YText other = doc.getText("u");
        // The first delta builds "ab" plus a bold "c". The second keeps one character and deletes
        // the "b".
        other.applyDelta(List.of(Map.of("insert", "ab"), Map.of("insert", "c", "attributes", Map.of("bold", true))));
        other.applyDelta(List.of(Map.of("retain", 1), Map.of("delete", 1)));
        assertEquals(List.of(Map.of("insert", "a"), Map.of("insert", "c", "attributes", Map.of("bold", true))), other.toDeltaMap());
        // A null attribute value still stores the key.
        text.setAttribute("lang", null);
        assertTrue(text.getAttributes().containsKey("lang"));
        // an embed without attributes carries no formatting, also in a formatted text received before getText
        Doc source = new Doc();
        Doc remote = new Doc();
        source.onUpdate((u, o, d, t) -> Encodings.applyUpdateV2(remote, u, null, UpdateDecoderV1.class));
        source.getText("t").insert(0, "abc");
        source.getText("t").format(0, 3, Map.of("bold", true));
        // Position 2 lies between "ab" and "c", both bold, so the embed is at delta index 1 and
        // carries no attributes.
        remote.getText("t").insertEmbed(2, Map.of("image", "b.png"));
        assertEquals(Map.of("insert", Map.of("image", "b.png")), remote.getText("t").toDeltaMap().get(1));
    }

    /** YArray and YMap with JSON values, binary, a nested type and a subdocument. */
    @Test
    void arrayAndMapHoldEveryKindOfContent() {
        Doc doc = new Doc();
        Doc remote = new Doc();
        doc.onUpdate((u, o, d, t) -> Encodings.applyUpdateV2(remote, u, null, UpdateDecoderV1.class));
        YArray<Object> arr = doc.getArray("a");
        YMap<Object> map = doc.getMap("m");
        Uint8Array bin = Uint8Array.of(1, 2, 3);
        Doc sub = new Doc();
        YMap<Object> nested = new YMap<>();
        // Traced: push gives [1, "two", true]. insert at 1 gives [1, bin, nested, sub, "two",
        // true]. unshift prepends the map, and delete(2, 1) removes bin. That leaves six values,
        // with sub at index 3.
        arr.push(List.of(1, "two", true));
        arr.insert(1, List.of(bin, nested, sub));
        arr.unshift(List.of(Map.of("k", "v")));
        arr.delete(2, 1);
        nested.set("n", 5);
        map.set("list", List.of(1, 2));
        map.set("bin", bin);
        // A null value counts as an entry. Once "gone" is deleted the map holds list, bin and
        // none, so its size is 3.
        map.set("none", null);
        map.set("gone", "x");
        map.delete("gone");
        assertEquals(6, arr.length());
        assertEquals(List.of(Map.of("k", "v"), 1, nested, sub, "two", true), arr.toList());
        assertEquals(Map.of("n", 5), nested.toJSON());
        assertSame(sub, arr.get(3));
        assertEquals(List.of(0, 1, 2, 3, 4, 5), arr.map((v, i, t) -> i));
        List<Object> values = new ArrayList<>();
        map.values().forEachRemaining(values::add);
        assertTrue(values.containsAll(List.of(List.of(1, 2), bin)) && values.contains(null));
        assertEquals(3, map.size());
        assertFalse(map.has("gone"));

        // remote got every update of doc through the forwarder registered above.
        YArray<Object> rarr = remote.getArray("a");
        assertEquals(List.of(Map.of("k", "v"), 1), rarr.slice(0, 2));
        assertEquals(Map.of("n", 5), ((YMap<?>) rarr.get(2)).toJSON());
        // The remote subdocument is a different Doc object with the same guid.
        assertEquals(sub.getGuid(), ((Doc) rarr.get(3)).getGuid());
        assertEquals("[1, 2, 3]", remote.getMap("m").get("bin").toString());
        assertEquals(List.of(1, 2), remote.getMap("m").get("list"));
        // the iterator ends with the last value that is not deleted; the event reports the trailing delete
        List<List<Delta>> arrDeltas = new ArrayList<>();
        arr.observe((YArrayEvent e, Transaction t) -> arrDeltas.add(e.getChanges().getDelta()));
        // Deleting the last two values, "two" and true, gives retain 4 then delete 2.
        arr.delete(4, 2);
        assertEquals(List.of(Map.of("retain", 4), Map.of("delete", 2)), maps(arrDeltas.get(0)));
        List<Object> iterated = new ArrayList<>();
        arr.iterator().forEachRemaining(iterated::add);
        assertEquals(arr.toList(), iterated);
    }

    /** An XML tree with attributes, queries, the tree walker and serialization. */
    @Test
    void xmlTreeEditingAndQuery() {
        Doc doc = new Doc();
        YXmlFragment<AbstractType> frag = doc.getXmlFragment("x");
        YXmlElement<AbstractType> p = new YXmlElement<>("p");
        YXmlText hello = new YXmlText("hello");
        YXmlElement<AbstractType> img = new YXmlElement<>("img");
        p.insert(0, List.of(hello, img));
        frag.push(List.of(p, new YXmlElement<>("div")));
        List<Object> changed = new ArrayList<>();
        // Records the set of attribute keys changed in each event on img.
        img.observe((YXmlEvent e) -> changed.add(e.getKeys().keySet()));
        img.setAttribute("src", "a.png");
        p.setAttribute("class", "x");
        // The b format is rendered as a <b> tag around the text.
        hello.format(0, 5, Map.of("b", true));
        frag.insertAfter(p, List.of(new YXmlText("tail")));
        assertEquals("<p class=\"x\"><b>hello</b><img src=\"a.png\"></img></p>tail<div></div>", frag.toString());
        assertEquals(List.of(Set.of("src")), changed);
        // A selector in upper case still finds img.
        assertSame(img, frag.querySelector("IMG"));
        // One img plus one div makes 2.
        assertEquals(2, frag.querySelectorAll("img").size() + frag.querySelectorAll("div").size());
        assertSame(img, hello.getNextSibling());
        assertSame(hello, img.getPrevSibling());
        List<AbstractType> walked = new ArrayList<>();
        YXmlTreeWalker walker = frag.createTreeWalker(t -> true);
        // Steps until the result is done. The assertion below shows p's children coming right
        // after p.
        for (YXmlTreeWalkerResult r = walker.next(); !r.isDone(); r = walker.next()) {
            walked.add(r.getValue());
        }
        assertEquals(List.of(p, hello, img), walked.subList(0, 3));
        // Removing p also takes hello and img out of the tree, so img is no longer found.
        frag.delete(0, 1);
        assertEquals("tail<div></div>", frag.toString());
        assertNull(frag.querySelector("img"));
        // Index 9 is past the two remaining children, so insert throws.
        assertThrows(IllegalArgumentException.class, () -> frag.insert(9, List.of(new YXmlText("x"))));
    }
}
