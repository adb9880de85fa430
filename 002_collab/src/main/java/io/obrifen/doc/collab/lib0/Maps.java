package io.obrifen.doc.collab.lib0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

public class Maps {
    private Maps() {

    }

    public static <K, V> Map<K, V> create() {
        return new HashMap<>();
    }

    /**
     * Copy a Map object into a fresh Map.
     */
    public static <K, V> Map<K, V> copy(Map<K, V> m) {
        // Shallow: keys and values are shared with m, only the map is new.
        Map<K, V> result = create();
        m.forEach(result::put);
        return result;
    }

    /**
     * Get map property. Create T if property is undefined and set T on map.
     */
    public static <K, V> V setIfUndefined(Map<K, V> map, K key, Supplier<V> createT) {
        // A key mapped to null counts as absent; if createT returns null, nothing is stored and
        // null is returned.
        return map.computeIfAbsent(key, k -> createT.get());
    }

    /**
     * Maps every entry to f(value, key) and collects the results.
     */
    public static <K, V, R> List<R> map(Map<K, V> m, BiFunction<V, K, R> f) {
        // Results follow the map's iteration order, which is unspecified for maps from create.
        List<R> result = new ArrayList<>();
        m.forEach((key, value) -> {
            result.add(f.apply(value, key));
        });
        return result;
    }

    /**
     * Returns true if f holds for at least one entry.
     */
    public static <K, V> boolean any(Map<K, V> m, BiPredicate<V, K> f) {
        // False for an empty map.
        for (Map.Entry<K, V> entry : m.entrySet()) {
            if (f.test(entry.getValue(), entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if f holds for every entry.
     */
    public static <K, V> boolean all(Map<K, V> m, BiPredicate<V, K> f) {
        // True for an empty map.
        for (Map.Entry<K, V> entry : m.entrySet()) {
            if (!f.test(entry.getValue(), entry.getKey())) {
                return false;
            }
        }
        return true;
    }

}
