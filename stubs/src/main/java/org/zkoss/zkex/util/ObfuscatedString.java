/*
 * STAND-IN, not the real class. ZK's paid editions are not served by any registry, so this
 * replaces their ObfuscatedString only so that io.obrifen.doc.ui.Document compiles. It decodes
 * nothing: toString() always returns an empty string. Document's expiry check therefore finds no
 * date and fails closed, refusing every client request.
 */
package org.zkoss.zkex.util;

/**
 * Stand-in for ZK EE's obfuscated string holder; it decodes nothing.
 */
public final class ObfuscatedString {
    /**
     * Keeps nothing of the given data.
     *
     * @param obfuscated the encoded form, ignored
     */
    public ObfuscatedString(long[] obfuscated) {
    }

    /**
     * Returns an empty string: nothing is decoded.
     */
    @Override
    public String toString() {
        return "";
    }
}
