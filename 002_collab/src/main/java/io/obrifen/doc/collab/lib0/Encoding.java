package io.obrifen.doc.collab.lib0;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Encoding {

    private Encoding() {}

    /**
     * A Encoder handles the encoding to an Uint8Array.
     */
    public static Encoder createEncoder() {
        return new Encoder();
    }

    /**
     * @param consumer writes to the given {@link Encoder}
     * @return encoded data
     */
    public static Uint8Array encode(Consumer<Encoder> consumer) {
        Encoder encoder = createEncoder();
        consumer.accept(encoder);
        return toUint8Array(encoder);
    }

    /**
     * The current length of the encoded data.
     */
    public static int length(Encoder encoder) {
        // Flushed chunks count in full, and the current buffer counts only up to cpos.
        int len = encoder.getCpos();
        for (Uint8Array buf : encoder.getBufs()) {
            len += buf.length();
        }
        return len;
    }

    /**
     * Check whether encoder has content
     */
    public static boolean hasContent(Encoder encoder) {
        return encoder.getCpos() > 0 || !encoder.getBufs().isEmpty();
    }

    /**
     * Transform to Uint8Array.
     */
    public static Uint8Array toUint8Array(Encoder encoder) {
        int len = length(encoder);
        Uint8Array uint8arr = new Uint8Array(len);
        int curPos = 0;

        for (Uint8Array buf : encoder.getBufs()) {
            uint8arr.set(buf, curPos);
            curPos += buf.length();
        }

        // Only the used prefix of the current buffer is copied, after all flushed chunks.
        uint8arr.set(new Uint8Array(encoder.getCbuf().buffer(), 0, encoder.getCpos()), curPos);
        return uint8arr;
    }

    /**
     * Verify that it is possible to write `len` bytes without checking. If
     * necessary, a new Buffer with the required length will be allocated.
     */
    public static void verifyLen(Encoder encoder, int len) {
        // The used part is kept as a chunk, and the new buffer holds at least twice the request. A
        // 100-byte buffer at cpos 98 asked for 4 bytes becomes a 200-byte buffer; asked for 300,
        // it becomes 600.
        int bufferLen = encoder.getCbuf().length();
        if (bufferLen - encoder.getCpos() < len) {
            encoder.getBufs().add(new Uint8Array(encoder.getCbuf().buffer(), 0, encoder.getCpos()));
            encoder.setCbuf(new Uint8Array(Math.max(bufferLen, len) * 2));
            encoder.setCpos(0);
        }
    }

    /**
     * Write one byte to the encoder.
     *
     * @param encoder
     * @param num
     */
    public static void write(Encoder encoder, int num) {
        checkEncoderCurrentPos(encoder, 1);
        int cpos = encoder.getCpos();
        encoder.getCbuf().set(cpos++, num);
        encoder.setCpos(cpos);
    }

    /**
     * Write a long as 8 big-endian bytes.
     *
     * @param encoder
     * @param num
     */
    public static void write(Encoder encoder, long num) {
        // Always 8 big-endian bytes, whatever the value; readVarUint reads them back.
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.putLong(num);
        byte[] bufferBytes = buffer.array();
        checkEncoderCurrentPos(encoder, bufferBytes.length);

        int cpos = encoder.getCpos();
        encoder.getCbuf().set(new Uint8Array(bufferBytes), cpos);
        encoder.setCpos(cpos + bufferBytes.length);
    }

    private static void checkEncoderCurrentPos(Encoder encoder, int newBufferLength) {
        int bufferLen = encoder.getCbuf().length();
        if (encoder.getCpos() + newBufferLength > bufferLen) {
            // Only the used part is kept. The new buffer is twice the larger of the old size and
            // the request.
            encoder.getBufs().add(encoder.getCbuf().subarray(0, encoder.getCpos()));
            encoder.setCbuf(new Uint8Array(Math.max(bufferLen, newBufferLength) * 2));
            encoder.setCpos(0);
        }
    }

    /**
     * Set the byte at position pos of the encoded data, which may lie in an
     * already flushed buffer.
     *
     * @param encoder
     * @param pos
     * @param num
     */
    public static void set(Encoder encoder, int pos, int num) {
        // pos is an offset into the whole encoded data. Each flushed chunk that ends before it is
        // skipped by subtracting its length: with chunks of 100 and 200 bytes, pos 250 lands at
        // index 150 of the second. Past all chunks, the rest indexes the current buffer.
        Uint8Array buffer = null;

        // iterate all buf, find the target pos buf
        for (Uint8Array b : encoder.getBufs()) {
            if (pos < b.length()) {
                buffer = b; // found buffer
                break;
            }
            pos -= b.length();
        }

        if (buffer == null) {
            buffer = encoder.getCbuf();
        }
        buffer.set(pos, num);
    }

    /**
     * Write one byte to the encoder.
     *
     * @param encoder
     * @param num
     */
    public static void writeUint8(Encoder encoder, int num) {
        write(encoder, num);
    }

    /**
     * Write one byte as an unsigned integer at position from the encoder.
     *
     * @param encoder
     * @param pos
     * @param num
     */
    public static void setUint8(Encoder encoder, int pos, int num) {
        set(encoder, pos, num);
    }

    /**
     * Write two bytes as an unsigned integer.
     *
     * @param encoder
     * @param num
     */
    public static void writeUint16(Encoder encoder, int num) {
        // Low byte first, matching readUint16.
        write(encoder, num & 255);
        write(encoder, num >>> 8 & 255);
    }

    public static void setUint16(Encoder encoder, int pos, int num) {
        set(encoder, pos, num & 255);
        set(encoder, pos + 1, num >>> 8 & 255);
    }

    public static void writeUint32(Encoder encoder, int num) {
        for (int i = 0; i < 4; i++) {
            write(encoder, num & 255);
            num >>>= 8;
        }
    }

    /**
     * Most significant byte first, matching readUint32BigEndian.
     */
    public static void writeUint32BigEndian(Encoder encoder, int num) {
        for (int i = 3; i >= 0; i--) {
            write(encoder, num >>> (8 * i) & 255);
        }
    }

    public static void setUint32(Encoder encoder, int pos, int num) {
        for (int i = 0; i < 4; i++) {
            set(encoder, pos + i, num & 255);
            num >>>= 8;
        }
    }

    /**
     * Write a variable length unsigned integer.
     *
     * @param encoder
     * @param num
     */
    public static void writeVarUint(Encoder encoder, int num) {
        // Seven bits per byte, lowest group first, with the high bit set while more follow: 300
        // writes 0xAC, 0x02. A negative num skips the loop and writes only its low 7 bits.
        while (num > 127) {
            write(encoder, 0x80 | (0x7f & num));
            num = Math.floorDiv(num, 128);
        }

        write(encoder, 0x7f & num);
    }

    public static void writeVarUint(Encoder encoder, long num) {
        // Not variable-length: this writes a fixed 8-byte big-endian long.
        write(encoder, num);
    }

    /**
     * Write a variable length integer.
     *
     * @param encoder
     * @param num
     */
    public static void writeVarInt(Encoder encoder, int num) {
        boolean isNegative = num < 0;
        if (isNegative) {
            num = -num;
        }
        // first byte: |continuation bit|sign bit, only in the first byte|lowest 6 bits of the value|
        int numByte = (num > 63 ? 128 : 0) | (isNegative ? 64 : 0) | (0x3f & num);
        write(encoder, numByte);
        // The first byte carried 6 value bits, so the rest divides by 64 here and by 128 per later
        // byte. For -300 the first byte is 0x80 | 0x40 | 44 = 0xEC, followed by 0x04.
        num = Math.floorDiv(num, 64);

        // following bytes: |continuation bit|next 7 bits of the value| ...
        while (num > 0) {
            write(encoder, (num > 127 ? 128 : 0) | (0x7f & num));
            num = Math.floorDiv(num, 128);
        }
    }

    public static void writeVarInt(Encoder encoder, long num) {
        write(encoder, num);
    }

    /**
     * Write a variable length string.
     *
     * @param encoder
     * @param str
     */
    public static void writeVarString(Encoder encoder, String str) {
        Uint8Array buffer = Strings.encodeUtf8(str);
        writeVarUint8Array(encoder, buffer);
    }

    /**
     * Write a string terminated by a special byte sequence.
     *
     * @param encoder
     * @param str
     */
    public static void writeTerminatedString(Encoder encoder, String str) {
        Uint8Array buf = Strings.encodeUtf8(str);
        writeTerminatedUint8Array(encoder, buf);
    }

    /**
     * Each 0 or 1 byte gets a 1 in front, so the final 0 is the only unescaped 0. Bytes 0, 7 write
     * 1, 0, 7, 0.
     */
    public static void writeTerminatedUint8Array(Encoder encoder, Uint8Array buf) {
        for (int i = 0; i < buf.length(); i++) {
            int b = buf.get(i);
            if (b == 0 || b == 1) {
                write(encoder, 1);
            }

            write(encoder, buf.get(i));
        }
        write(encoder, 0);
    }

    /**
     * Write the content of another Encoder to this Encoder.
     *
     * @param encoder
     * @param append
     */
    public static void writeBinaryEncoder(Encoder encoder, Encoder append) {
        writeUint8Array(encoder, toUint8Array(append));
    }

    /**
     * Append a fixed-length Uint8Array to the encoder, without a length prefix.
     *
     * @param encoder
     * @param uint8Array
     */
    public static void writeUint8Array(Encoder encoder, Uint8Array uint8Array) {
        int bufferLen = encoder.getCbuf().length();
        int cpos = encoder.getCpos();
        int length = uint8Array.length();
        // Fill what is left of the current buffer; any remainder becomes the new current buffer
        // itself.
        int leftCopyLen = Math.min(bufferLen - cpos, length);
        int rightCopyLen = length - leftCopyLen;

        encoder.getCbuf().set(uint8Array.subarray(0, leftCopyLen), cpos);
        encoder.setCpos(encoder.getCpos() + leftCopyLen);
        // When a remainder exists, the left copy filled the old buffer to its end, so adding it
        // whole keeps only written bytes. cpos is set to the new buffer's length, so the next
        // write starts a fresh buffer.
        if (rightCopyLen > 0) {
            // Still something to write, write right half..
            // Append new buffer
            encoder.getBufs().add(encoder.getCbuf());
            Uint8Array rightCopyUint8Array = uint8Array.subarray(leftCopyLen);
            encoder.setCbuf(rightCopyUint8Array);
            encoder.setCpos(rightCopyLen);
        }
    }

    /**
     * Append an Uint8Array to Encoder, with a var uint length prefix.
     *
     * @param encoder
     * @param uint8Array
     */
    public static void writeVarUint8Array(Encoder encoder, Uint8Array uint8Array) {
        writeVarUint(encoder, uint8Array.byteLength());
        writeUint8Array(encoder, uint8Array);
    }

    /**
     * Write a JS float.
     *
     * @param encoder
     * @param num
     */
    public static void writeFloat32(Encoder encoder, float num) {
        int len = 4;
        // verifyLen guarantees room in the current buffer before writing at cpos.
        verifyLen(encoder, len);
        DataViews.setFloat32(encoder.getCbuf(), encoder.getCpos(), num, false);
        encoder.setCpos(encoder.getCpos() + len);
    }

    /**
     * Write a JS double.
     *
     * @param encoder
     * @param num
     */
    public static void writeFloat64(Encoder encoder, double num) {
        int len = 8;
        verifyLen(encoder, len);
        DataViews.setFloat64(encoder.getCbuf(), encoder.getCpos(), num, false);
        encoder.setCpos(encoder.getCpos() + len);
    }

    /**
     * Write 8 bytes of data as a JS number BigInt64.
     *
     * @param encoder
     * @param num
     */
    public static void writeBigInt64(Encoder encoder, long num) {
        int len = 8;
        verifyLen(encoder, len);
        DataViews.setBigInt64(encoder.getCbuf(), encoder.getCpos(), num, false);
        encoder.setCpos(encoder.getCpos() + len);
    }

    @SuppressWarnings("unchecked")
    public static void writeAny(Encoder encoder, Object data) {
        // The tag byte must match readAny's table. Integer uses the variable-length form and Long
        // the fixed 8 bytes, so each decodes back to its own type. Any unlisted type, such as
        // Short or Byte, is written as 127 and reads back as null. Map keys must be Strings.
        if (data instanceof String) {
            // TYPE 119: STRING
            write(encoder, 119);
            writeVarString(encoder, (String) data);
        } else if (data instanceof Long) {
            // TYPE 122: BigInt64
            write(encoder, 122);
            writeBigInt64(encoder, (Long) data);
        } else if (data instanceof Integer) {
            // TYPE 125: INTEGER
            write(encoder, 125);
            writeVarInt(encoder, (Integer) data);
        } else if (data instanceof Float) {
            // TYPE 124: FLOAT32
            write(encoder, 124);
            writeFloat32(encoder, (Float) data);
        } else if (data instanceof Double) {
            // TYPE 123: FLOAT64
            write(encoder, 123);
            writeFloat64(encoder, (Double) data);
        } else if (data == null) {
            // CASE 126: null
            write(encoder, 126);
        } else if (data instanceof Boolean) {
            // TYPE 120/121: boolean
            write(encoder, (boolean) data ? 120 : 121);
        } else if (data instanceof List || Arrays.isArray(data)) { // List or Array type
            // TYPE 117: Array
            write(encoder, 117);
            // Lists and Java arrays share type 117, and both read back as a List.
            if (data instanceof List) {
                List<?> list = (List<?>) data;
                writeVarUint(encoder, list.size());
                for (Object item : list) {
                    writeAny(encoder, item);
                }
            } else {
                int length = Array.getLength(data);
                writeVarUint(encoder, length);
                for (int i = 0; i < length; i++) {
                    writeAny(encoder, Array.get(data, i));
                }
            }
        } else if (data instanceof Uint8Array) {
            // TYPE 116: ArrayBuffer
            write(encoder, 116);
            writeVarUint8Array(encoder, (Uint8Array) data);
        } else if (data instanceof Map) {
            // TYPE 118: Object
            write(encoder, 118);
            Map<String, Object> obj = (Map<String, Object>) data;
            writeVarUint(encoder, obj.size());
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                writeVarString(encoder, entry.getKey());
                writeAny(encoder, entry.getValue());
            }
        } else {
            // TYPE 127: UNDEFINED
            write(encoder, 127);
        }
    }

    /**
     * A count of 1 writes the value alone. A larger count writes the value negated and then count
     * - 2, since a count below 2 never needs storing: value 5 seen 3 times writes -5, 1.
     */
    static void flushUintOptRleEncoder(UintOptRleEncoder encoder) {
        if (encoder.count > 0) {
            // write the value, negative if a count follows
            writeVarInt(encoder.encoder, encoder.count == 1 ? encoder.s : -encoder.s);
            // write the count
            if (encoder.count > 1) {
                writeVarUint(encoder.encoder, encoder.count - 2);
            }
        }
    }

    /**
     * Same layout as flushUintOptRleEncoder.
     */
    static void flushIncUintOptRleEncoder(IncUintOptRleEncoder encoder) {
        if (encoder.count > 0) {
            // write the value, negative if a count follows
            writeVarInt(encoder.encoder, encoder.count == 1 ? encoder.s : -encoder.s);
            // write the count
            if (encoder.count > 1) {
                writeVarUint(encoder.encoder, encoder.count - 2);
            }
        }
    }

    /**
     * Doubling the diff frees the lowest bit as the count flag. Diff 3 seen once writes 6; diff 3
     * seen four times writes 7, then 2.
     */
    static void flushIntDiffOptRleEncoder(IntDiffOptRleEncoder encoder) {
        if (encoder.count > 0) {
            // lowest bit tells whether a count follows
            int encodedDiff = encoder.diff * 2 + (encoder.count == 1 ? 0 : 1);

            writeVarInt(encoder.encoder, encodedDiff);

            if (encoder.count > 1) {
                writeVarUint(encoder.encoder, encoder.count - 2);
            }
        }
    }
}
