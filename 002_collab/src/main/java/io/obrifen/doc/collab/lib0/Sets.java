package io.obrifen.doc.collab.lib0;

import java.util.HashSet;
import java.util.Set;

public class Sets {
    private Sets() {
    }

    /**
     * Create a new empty mutable set.
     */
    public static <T> Set<T> create() {
        return new HashSet<>();
    }
}
