/*
 * A singly linked node whose next link Queue sets and follows; null marks the tail.
 */
package io.obrifen.doc.collab.lib0;

public class QueueNode {
    private QueueNode _next = null;

    public QueueNode() {
    }

    private QueueNode(QueueNode next) {
        _next = next;
    }

    public QueueNode getNext() {
        return _next;
    }

    public void setNext(QueueNode next) {
        _next = next;
    }
}
