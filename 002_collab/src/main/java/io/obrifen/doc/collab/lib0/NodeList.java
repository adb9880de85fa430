/*
 * A doubly linked list whose nodes carry their own prev and next links, so inserts and removes at
 * a known node take constant time. Every static method updates the neighbouring nodes together
 * with the list's start, end and length. Each list holds only nodes passed to it, and length
 * counts inserts minus removes.
 */
package io.obrifen.doc.collab.lib0;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class NodeList<T> {
    private T _start = null;
    private T _end = null;
    private int _length = 0;

    public T getStart() {
        return _start;
    }

    public T getEnd() {
        return _end;
    }

    public int length() {
        return _length;
    }

    public static <T extends ListNode<T>> NodeList<T> create() {
        return new NodeList<T>();
    }

    public static <T extends ListNode<T>> boolean isEmpty(NodeList<T> list) {
        return list._start == null;
    }

    /**
     * Joins the node's neighbours; a null neighbour means the node was an end, so start or end
     * moves instead. The node keeps its own prev and next.
     */
    public static <T extends ListNode<T>> T remove(NodeList<T> list, T node) {
        T prev = node.prev;
        T next = node.next;

        if(prev != null){
            prev.next = next;
        }else {
            list._start = next;
        }
        if(next != null) {
            next.prev = prev;
        }else {
            list._end = prev;
        }

        list._length--;

        return node;
    }

    public static <T extends ListNode<T>> void insertBetween(NodeList<T> list, T left, T right, T node) {
        // A non-null left must sit directly before right, since any nodes between them would be
        // dropped from the chain.
        if(left != null && left.next != right){
            throw new IllegalStateException("Unexpected case");
        }
        if(left != null){
            left.next = node;
        }else {
            list._start = node;
        }
        if(right != null){
            right.prev = node;
        }else {
            list._end = node;
        }
        node.prev = left;
        node.next = right;
        list._length++;
    }

    /**
     * Links newNode right after node and then removes node, so newNode takes its place; length
     * rises and falls back, ending unchanged.
     */
    public static <T extends ListNode<T>> void replace(NodeList<T> list, T node, T newNode) {
        insertBetween(list, node, node.next, newNode);
        remove(list, node);
    }
    public static <T extends ListNode<T>> void pushEnd(NodeList<T> list,T node){
        // The current end has no next, which matches a null right; on an empty list both are null,
        // so node becomes start and end.
        NodeList.insertBetween(list, list._end, null, node);
    }

    public static <T extends ListNode<T>> void pushFront(NodeList<T> list,T node){
        NodeList.insertBetween(list, null, list._start, node);
    }

    /**
     * Returns null on an empty list instead of throwing.
     */
    public static <T extends ListNode<T>> T popFront(NodeList<T> list) {
        return list._start != null ? NodeList.remove(list, list._start) : null;
    }

    public static <T extends ListNode<T>> T popEnd(NodeList<T> list) {
        return list._end != null ? NodeList.remove(list, list._end) : null;
    }

    /**
     * Results come in order from start to end.
     */
    public static <T extends ListNode<T>> List<?> map(NodeList<T> list, Function<T, ?> f) {
        List<Object> result = new ArrayList<>();
        for(T node = list._start; node != null; node = node.next) {
            result.add(f.apply(node));
        }
        return result;
    }

    public static <T extends ListNode<T>> List<T> toList(NodeList<T> list) {
        List<T> result = new ArrayList<>();
        for (T node = list._start; node != null; node = node.next) {
            result.add(node);
        }
        return result;
    }

    public static <T extends ListNode<T>> void forEach(NodeList<T> list, Consumer<T> f) {
        for(T node = list._start; node != null; node = node.next){
            f.accept(node);
        }
    }
}
