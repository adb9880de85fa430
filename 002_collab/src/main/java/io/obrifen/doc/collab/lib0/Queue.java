/*
 * A singly linked FIFO of QueueNode: enqueue appends at end and dequeue takes from start,
 * returning null when empty.
 */
package io.obrifen.doc.collab.lib0;

public class Queue {
    private QueueNode _start = null;
    private QueueNode _end = null;

    public static Queue create() {
        return new Queue();
    }

    public static boolean isEmpty(Queue queue) {
        return queue._start == null;
    }

    public static void enqueue(Queue queue, QueueNode n) {
        if(queue._end != null){
            // Only the old end's link is set; n keeps whatever next it had.
            queue._end.setNext(n);
            queue._end = n;
        } else {
            queue._end = n;
            queue._start = n;
        }
    }

    public static QueueNode dequeue(Queue queue) {
        QueueNode n = queue._start;
        if(n != null){
            queue._start = n.getNext();
            // Taking the last node also clears end, so the next enqueue resets both start and end.
            if(queue._start == null) {
                queue._end = null;
            }
        }
        return n;
    }
}
