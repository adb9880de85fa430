/*
 * Callback for YMap.forEach, given each live value, its key and the map.
 */
package io.obrifen.doc.collab.types;

@FunctionalInterface
public interface YMapConsumer {
    void accept(Object value, String key, YMap map);
}
