/*
 * Mimics an unsigned 8-bit typed array backed by a Java byte array. Values are stored as signed
 * bytes and read back as 0..255, and writes keep only the low 8 bits. The constructors, subarray
 * and of all copy data into a fresh backing array rather than sharing the source.
 */
package io.obrifen.doc.collab.lib0;

public class Uint8Array {
    public static final int BYTES_PER_ELEMENT = 1;

    private byte[] _buffer;
    /**
     * Set only by the range constructor; elsewhere it stays 0.
     */
    private int _byteOffset;

    public Uint8Array(int length) {
        _buffer = new byte[length];
    }

    public Uint8Array(byte[] buffer) {
        _buffer = buffer.clone();
    }

    public Uint8Array(byte[] buffer, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > buffer.length) {
            throw new IndexOutOfBoundsException();
        }

        _buffer = new byte[length];
        // The offset is kept for byteOffset(), but _buffer holds just the copied slice, so get(0)
        // reads what was buffer[offset].
        _byteOffset = offset;
        for (int i = 0; i < length; ++i) {
            _buffer[i] = buffer[offset + i];
        }
    }

    public Uint8Array(Uint8Array array) {
        _buffer = array._buffer.clone();
    }

    public int length() {
        return _buffer.length;
    }

    /**
     * Equal to length() because each element is one byte.
     */
    public int byteLength() {
        return _buffer.length;
    }

    public byte[] buffer() {
        // Returns the backing array itself, so writes to it change this object's contents.
        return _buffer;
    }

    public int byteOffset() {
        return _byteOffset;
    }

    public int get(int index) {
        if (index < 0 || index >= length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        // Masking undoes sign extension: a stored byte of -1 reads as 255.
        return _buffer[index] & 0xFF;
    }

    public void set(int index, int value) {
        if (index < 0 || index >= length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }

        // Only the low 8 bits are kept: 256 stores 0 and -1 stores 255.
        _buffer[index] = (byte) (value & 0xFF);
    }

    public void set(Uint8Array arr) {
        set(arr, 0);
    }

    public void set(Uint8Array arr, int start) {
        // The whole source must fit from start on; if it doesn't, the method throws before copying
        // anything.
        if (start + arr.length() > length()) {
            throw new IndexOutOfBoundsException();
        }

        for (int i = 0; i < arr.length(); ++i) {
            _buffer[start++] = (byte) arr.get(i);
        }
    }

    public void set(int[] arr) {
        set(arr, 0);
    }

    public void set(int[] arr, int start) {
        if (start + arr.length > length()) {
            throw new IndexOutOfBoundsException();
        }

        for (int i = 0; i < arr.length; ++i) {
            // The byte cast keeps the low 8 bits of each int, as set(int, int) does.
            _buffer[start++] = (byte) arr[i];
        }
    }

    public void set(short[] arr) {
        set(arr, 0);
    }

    public void set(short[] arr, int start) {
        if (start + arr.length > length()) {
            throw new IndexOutOfBoundsException();
        }

        for (int i = 0; i < arr.length; ++i) {
            _buffer[start++] = (byte) arr[i];
        }
    }

    public Uint8Array subarray(int begin) {
        int end = _buffer.length;

        int length = end - begin;
        byte[] newBuffer = new byte[length];

        // Copies bytes from begin to the end; a begin past the length gives a negative size and
        // throws.
        System.arraycopy(_buffer, begin, newBuffer, 0, length);
        return new Uint8Array(newBuffer);
    }

    public Uint8Array subarray(int begin, int end) {
        // End is clamped to the length, so subarray(2, 100) on 5 bytes returns the last 3. The
        // result is a copy, so later writes do not reach this array.
        end = Math.min(end, _buffer.length);
        int length = end - begin;
        byte[] newBuffer = new byte[length];

        System.arraycopy(_buffer, begin, newBuffer, 0, length);
        return new Uint8Array(newBuffer);
    }

    public static Uint8Array of(int... values) {
        byte[] newBuffer = new byte[values.length];
        for (int i = 0; i < values.length; ++i) {
            newBuffer[i] = (byte) (values[i] & 0xFF);
        }

        return new Uint8Array(newBuffer);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[");
        for (int i = 0; i < _buffer.length; ++i) {
            // Prints unsigned values, for example "[1, 255]".
            sb.append(get(i));
            if (i < _buffer.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");

        return sb.toString();
    }
}
