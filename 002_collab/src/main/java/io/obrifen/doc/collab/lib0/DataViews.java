package io.obrifen.doc.collab.lib0;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes 4- and 8-byte numbers at a byte position of an Uint8Array, like a JS DataView.
 */
public class DataViews {
    private DataViews() {
    }

    private static ByteBuffer view(Uint8Array arr, boolean littleEndian) {
        // The backing array is the Uint8Array itself, so writes land in arr.
        return ByteBuffer.wrap(arr.buffer()).order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    }

    public static float getFloat32(Uint8Array arr, int pos, boolean littleEndian) {
        return view(arr, littleEndian).getFloat(pos);
    }

    public static double getFloat64(Uint8Array arr, int pos, boolean littleEndian) {
        return view(arr, littleEndian).getDouble(pos);
    }

    public static long getBigInt64(Uint8Array arr, int pos, boolean littleEndian) {
        return view(arr, littleEndian).getLong(pos);
    }

    public static void setFloat32(Uint8Array arr, int pos, float num, boolean littleEndian) {
        view(arr, littleEndian).putFloat(pos, num);
    }

    public static void setFloat64(Uint8Array arr, int pos, double num, boolean littleEndian) {
        view(arr, littleEndian).putDouble(pos, num);
    }

    public static void setBigInt64(Uint8Array arr, int pos, long num, boolean littleEndian) {
        view(arr, littleEndian).putLong(pos, num);
    }
}
