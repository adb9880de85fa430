/*
 * String helpers: building characters, changing case and whitespace, converting UTF-8 to and from
 * Uint8Array, and splicing by index.
 */
package io.obrifen.doc.collab.lib0;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class Strings {
    private Strings() {
    }

    /**
     * Holds the single char U+FFFF, the largest value a Java char can have.
     */
    public static final String MAX_UTF16_CHARACTER = String.valueOf((char) 0xFFFF);

    public static String fromCharCode(int n) {
        // The cast keeps only the low 16 bits of n, so fromCharCode(0x10041) gives the same result
        // as 0x41.
        return String.valueOf((char) n);
    }

    public static String fromCodePoint(int n) {
        // Code points above U+FFFF become a surrogate pair of length 2; invalid code points make
        // Character.toChars throw.
        return new String(Character.toChars(n));
    }

    public static String toLowerCase(String s) {
        return s.toLowerCase();
    }

    private final static Pattern _trimLeftRegex = Pattern.compile("^\\s*");

    public static String trimLeft(String s) {
        return _trimLeftRegex.matcher(s).replaceAll("");
    }

    private final static Pattern _fromCamelCaseRegex = Pattern.compile("([A-Z])");

    public static String fromCamelCase( String s, String separator) {
        // Each capital becomes the separator plus its lowercase form, so ("fooBar", "-") gives
        // "foo-bar". A leading capital yields a leading separator, which trimLeft removes only if
        // it is whitespace.
        return trimLeft(_fromCamelCaseRegex.matcher(s).replaceAll(match -> separator + toLowerCase(match.group(1))));
    }

    public static int utf8ByteLength( String str) {
        // Counts encoded bytes, not chars: "é" gives 2.
        return str.getBytes(StandardCharsets.UTF_8).length;
    }

    public static Uint8Array encodeUtf8( String str) {
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        Uint8Array uint8Array = new Uint8Array(length);
        for (int i = 0; i < length; i++) {
            uint8Array.set(i, bytes[i]);
        }

        return uint8Array;
    }

    public static String decodeUtf8(Uint8Array buf) {
        byte[] bytes = new byte[buf.length()];
        for (int i = 0; i < buf.length(); i++) {
            // get returns 0..255, and the byte cast turns 255 back into -1, restoring the original
            // bits; malformed UTF-8 decodes to U+FFFD.
            bytes[i] = (byte) buf.get(i);
        }

        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String splice( String str, int index, int remove) {
        return splice(str, index, remove, "");
    }

    public static String splice( String str, int index, int remove, String insert) {

        // Index and remove count UTF-16 units: splice("hello", 1, 3, "EY") gives "hEYo".
        // Out-of-range values make substring throw.
        return str.substring(0, index) + insert + str.substring(index + remove);
    }

    public static String repeat( String source, int n) {
        return source.repeat(n);
    }
}
