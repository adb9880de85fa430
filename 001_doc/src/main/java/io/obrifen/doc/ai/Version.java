package io.obrifen.doc.ai;

/**
 * Represents the version information of Obrifen AI. 
 */
public final class Version {
    /**
     * Unique identifier for this AI version.
     */
    public static final String UID = "1.0.0.FL.202504020919";
    
    /**
     * Private constructor, since this class only holds constants and is never instantiated.
     */
    private Version() {
    }
}
