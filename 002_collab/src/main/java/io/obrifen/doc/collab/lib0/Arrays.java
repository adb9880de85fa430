package io.obrifen.doc.collab.lib0;

public class Arrays {
    private Arrays() {
    }

    /**
     * True if the object is a Java array (of objects or of primitives).
     */
    public static boolean isArray(Object data) {
        return data != null && data.getClass().isArray();
    }
}
