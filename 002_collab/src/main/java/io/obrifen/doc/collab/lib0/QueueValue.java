/*
 * Queue node carrying one value, fixed when it is constructed.
 */
package io.obrifen.doc.collab.lib0;

public class QueueValue<T> extends QueueNode {
    private T _value;

    public QueueValue(T value) {
        _value = value;
    }

    public T getValue() {
        return _value;
    }
}
