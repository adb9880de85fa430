package io.obrifen.doc.collab.lib0;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Static readers over a Decoder. Each read starts at the decoder's position and moves it past the
 * bytes consumed; peek methods leave the position where it was.
 */
public class Decoding {

    private Decoding() {}

    /**
     * A Decoder handles the decoding of an Uint8Array.
     */
    public static Decoder createDecoder(Uint8Array uint8Array) {
        return new Decoder(uint8Array);
    }

    /**
     * Check whether there is still content left to read for this decoder.
     */
    public static boolean hasContent(Decoder decoder) {
        // True until the position equals the array length exactly.
        return decoder.getPos() != decoder.getArr().length();
    }

    /**
     * Clone a decoder instance.
     * Optionally set a new position parameter.
     */
    public static Decoder clone(Decoder decoder) {
        return clone(decoder, decoder.getPos());
    }

    /**
     * The clone reads the same array as the source. Only the position is separate, so reading from
     * one never moves the other.
     */
    public static Decoder clone(Decoder decoder, int newPos) {
        Decoder clone = createDecoder(decoder.getArr());
        clone.setPos(newPos);
        return clone;
    }

    /**
     * Create an Uint8Array view of the next `len` bytes and advance the position by `len`.
     *
     * Important: The Uint8Array still points to the underlying ArrayBuffer. Make sure to discard the result as soon as possible to prevent any memory leaks.
     *            Use `buffer.copyUint8Array` to copy the result into a new Uint8Array.
     */
    public static Uint8Array readUint8Array(Decoder decoder, int len) {
        // Checked before the position moves, so a failed read leaves the decoder unchanged. With
        // length 10 and position 7, len 4 throws while len 3 succeeds.
        if (len < 0 || len > decoder.getArr().length() - decoder.getPos()) {
            throw new RuntimeException("Unexpected end of array");
        }
        Uint8Array view = new Uint8Array(decoder.getArr().buffer(), decoder.getPos(), len);
        decoder.setPos(decoder.getPos() + len);
        return view;
    }

    /**
     * Read variable length Uint8Array.
     *
     * Important: The Uint8Array still points to the underlying ArrayBuffer. Make sure to discard the result as soon as possible to prevent any memory leaks.
     *            Use `buffer.copyUint8Array` to copy the result into a new Uint8Array.
     *
     * @param decoder Decoding Decoder
     * @return Uint8Array
     */
    public static Uint8Array readVarUint8Array(Decoder decoder) {
        // The length prefix uses the 7-bit variable-length format of readRealVarUint. That many
        // raw bytes follow it.
        return readUint8Array(decoder, readRealVarUint(decoder));
    }

    /**
     * Read the rest of the content as a Uint8Array.
     *
     * Important: The Uint8Array still points to the underlying ArrayBuffer. Make sure to discard the result as soon as possible to prevent any memory leaks.
     *            Use `buffer.copyUint8Array` to copy the result into a new Uint8Array.
     *
     * @param decoder
     * @return Rest of Uint8Array
     */
    public static Uint8Array readTailAsUint8Array(Decoder decoder) {
        // The length asked for is exactly what remains, so this never fails the bounds check. At
        // the end it returns an empty view.
        return readUint8Array(decoder, decoder.getArr().length() - decoder.getPos());
    }

    /**
     * Skip one byte, advancing the position by one.
     *
     * @param decoder
     */
    public static void skip8(Decoder decoder) {
        decoder.setPos(decoder.getPos() + 1);
    }

    /**
     * Read one byte as unsigned integer.
     *
     * @param decoder
     * @return Unsigned byte
     */
    public static int readUint8(Decoder decoder) {
        Uint8Array arr = decoder.getArr();
        int pos = decoder.getPos();
        // Checked before moving, so reading past the end throws and leaves the position as it was.
        if (pos < 0 || pos >= arr.length()) {
            throw new RuntimeException("Unexpected end of array");
        }
        decoder.setPos(pos + 1);
        return arr.get(pos);
    }

    public static int readUint16(Decoder decoder) {
        // Low byte first: bytes 0x34, 0x12 give 0x1234.
        int uint = decoder.getArr().get(decoder.getPos()) + (decoder.getArr().get(decoder.getPos() + 1) << 8);
        decoder.setPos(decoder.getPos() + 2);
        return uint;
    }

    public static int readUint32(Decoder decoder) {
        // Low byte first. The result is an int and `>>> 0` leaves an int unchanged, so values of
        // 2^31 or more come back negative.
        int uint = (decoder.getArr().get(decoder.getPos()) + (decoder.getArr().get(decoder.getPos() + 1) << 8) + (decoder.getArr().get(decoder.getPos() + 2) << 16) + (decoder.getArr().get(decoder.getPos() + 3) << 24)) >>> 0;
        decoder.setPos(decoder.getPos() + 4);
        return uint;
    }

    public static int readUint32BigEndian(Decoder decoder) {
        // Same bytes as readUint32 taken in the other order: the first byte is the most
        // significant.
        int uint = (decoder.getArr().get(decoder.getPos() + 3) + (decoder.getArr().get(decoder.getPos() + 2) << 8) + (decoder.getArr().get(decoder.getPos() + 1) << 16) + (decoder.getArr().get(decoder.getPos()) << 24)) >>> 0;
        decoder.setPos(decoder.getPos() + 4);
        return uint;
    }

    /**
     * Look ahead without incrementing the position
     * to the next byte and read it as unsigned integer.
     *
     * @param decoder
     * @return An unsigned integer
     */
    public static int peekUint8(Decoder decoder) {
        return decoder.getArr().get(decoder.getPos());
    }

    public static int peekUint16(Decoder decoder) {
        return decoder.getArr().get(decoder.getPos()) + (decoder.getArr().get(decoder.getPos() + 1) << 8);
    }

    public static int peekUint32(Decoder decoder) {
        return (decoder.getArr().get(decoder.getPos()) + (decoder.getArr().get(decoder.getPos() + 1) << 8) + (decoder.getArr().get(decoder.getPos() + 2) << 16) + (decoder.getArr().get(decoder.getPos() + 3) << 24)) >>> 0;
    }

    /**
     * Read up to 8 bytes as a big-endian long.
     *
     * @param decoder
     * @return decoded long
     */
    public static long readVarUint(Decoder decoder) {
        // Pairs with Encoding.write(Encoder, long), which always writes 8 bytes. When fewer than 8
        // remain, flip sets the limit below 8 and getLong throws BufferUnderflowException.
        Uint8Array arr = decoder.getArr();
        int pos = decoder.getPos();
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        int limit = buffer.limit();
        byte[] arrBuffer = arr.buffer();
        int nextAvailableLength = arrBuffer.length - pos;
        int dataBytesLength = Math.min(limit, nextAvailableLength);
        buffer.put(arrBuffer, pos, dataBytesLength);
        // flip resets the read index to 0 so that getLong starts at the first copied byte.
        buffer.flip();
        // Read before the position moves, so a failed read leaves the decoder unchanged.
        long num = buffer.getLong();
        decoder.setPos(pos + dataBytesLength);

        return num;
    }

    /**
     * Same as {@link #readVarUint(Decoder)}.
     *
     * @param decoder
     * @return decoded long
     */
    public static long readVarInt(Decoder decoder) {
        return readVarUint(decoder);
    }

    /**
     * Looks ahead.
     *
     * @param decoder
     * @return A long
     */
    public static long peekVarUint(Decoder decoder) {
        int pos = decoder.getPos();
        long s = readVarUint(decoder);
        decoder.setPos(pos);
        return s;
    }

    /**
     * Looks ahead.
     *
     * @param decoder
     * @return A long
     */
    public static long peekVarInt(Decoder decoder) {
        return peekVarUint(decoder);
    }

    /**
     * This function assumes the coding output may only have unsigned integer value.
     *
     * @param decoder
     * @return an integer from decoded
     */
    public static int readRealVarUint(Decoder decoder) {
        // Each byte carries seven value bits, lowest group first, and a set high bit means another
        // byte follows. Bytes 0xAC, 0x02 give 44 + 2 * 128 = 300. Throws if the array ends while a
        // continuation bit is set.
        int num = 0;
        int mult = 1;
        int len = decoder.getArr().length();
        int r;
        Uint8Array arr = decoder.getArr();
        while (decoder.getPos() < len) {
            int pos = decoder.getPos();
            decoder.setPos(pos + 1);
            r = arr.get(pos);
            num = num + (r & 0x7f) * mult; // addition is faster than shift
            mult *= 128; // next iteration, shift 7 "more to the left"
            if (r < 128) {
                return num;
            }
        }
        throw new RuntimeException("Unexpected end of array");
    }

    /**
     * This function keeps the sign for the first bit.
     *
     * @param decoder
     * @return an integer from decoded
     */
    public static int readRealVarInt(Decoder decoder) {
        // The first byte holds a continuation bit (0x80), a sign bit (0x40) and the six lowest
        // value bits. Later bytes add 7 bits each, so mult starts at 64. Bytes 0xEC, 0x04 give
        // -(44 + 4 * 64) = -300, matching Encoding.writeVarInt.
        int r = readUint8(decoder);
        int num = r & 0x3f;
        int mult = 64;
        int sign = (r & 0x40) > 0 ? -1 : 1;
        if ((r & 0x80) == 0) {
            // don't continue reading
            return sign * num;
        }
        int len = decoder.getArr().length();
        int pos;
        while (decoder.getPos() < len) {
            pos = decoder.getPos();
            r = decoder.getArr().get(pos);
            decoder.setPos(pos + 1);
            num = num + (r & 0x7f) * mult;
            mult *= 128;
            if (r < 128) {
                return sign * num;
            }
        }
        throw new RuntimeException("Unexpected end of array");
    }

    /**
     * Look ahead and read varUint without incrementing position.
     *
     * @param decoder
     * @return The num.
     */
    public static int peekRealVarUint(Decoder decoder) {
        int pos = decoder.getPos();
        int s = readRealVarUint(decoder);
        decoder.setPos(pos);
        return s;
    }

    /**
     * Look ahead and read varInt without incrementing position.
     *
     * @param decoder
     * @return The num.
     */
    public static int peekRealVarInt(Decoder decoder) {
        int pos = decoder.getPos();
        int s = readRealVarInt(decoder);
        decoder.setPos(pos);
        return s;
    }

    /**
     * Read a big-endian float32.
     *
     * @param decoder
     * @return num
     */
    public static float readFloat32(Decoder decoder) {
        float float32 = DataViews.getFloat32(decoder.getArr(), decoder.getPos(), false);
        decoder.setPos(decoder.getPos() + 4);
        return float32;
    }

    /**
     * Read a big-endian float64.
     *
     * @param decoder
     * @return num
     */
    public static double readFloat64(Decoder decoder) {
        double float64 = DataViews.getFloat64(decoder.getArr(), decoder.getPos(), false);
        decoder.setPos(decoder.getPos() + 8);
        return float64;
    }

    public static long readBigInt64(Decoder decoder) {
        long bigInt64 = DataViews.getBigInt64(decoder.getArr(), decoder.getPos(), false);
        decoder.setPos(decoder.getPos() + 8);
        return bigInt64;
    }

    /**
     * Byte 0 ends the data and byte 1 escapes the byte after it, so the data may itself contain 0
     * and 1. Bytes 1, 0, 7, 0 decode to 0, 7. Without a terminator, readUint8 throws at the end of
     * the array.
     */
    public static Uint8Array readTerminatedUint8Array(Decoder decoder) {
        Encoder encoder = Encoding.createEncoder();
        int b;
        while (true) {
            b = readUint8(decoder);
            if (b == 0) {
                return Encoding.toUint8Array(encoder);
            }
            if (b == 1) {
                b = readUint8(decoder);
            }
            Encoding.write(encoder, b);
        }
    }

    /**
     * Read {@link #readTerminatedUint8Array(Decoder)} as a string.
     *
     * @param decoder
     * @return The decoded string.
     */
    public static String readTerminatedString(Decoder decoder) {
        return Strings.decodeUtf8(readTerminatedUint8Array(decoder));
    }

    /**
     * Look ahead and read readVarString without incrementing position.
     *
     * @param decoder
     * @return Read string without incrementing position.
     */
    public static String peekVarString(Decoder decoder) {
        int pos = decoder.getPos();
        String s = readVarString(decoder);
        decoder.setPos(pos);
        return s;
    }

    public static String readVarString(Decoder decoder) {
        // The prefix counts bytes, not characters.
        int remainingLen = readRealVarUint(decoder);
        if (remainingLen == 0) {
            return "";
        }

        return Strings.decodeUtf8(readUint8Array(decoder, remainingLen));
    }

    /**
     * Decode a value written by {@link Encoding#writeAny(Encoder, Object)}.
     *
     * @param decoder
     * @return The decoded value.
     */
    @SuppressWarnings("unchecked")
    public static Object readAny(Decoder decoder) {
        // each frame: {container, remaining count, pending key}
        Deque<Object[]> stack = new ArrayDeque<>();
        // Nested arrays and objects are decoded with an explicit stack instead of recursion, so
        // deep nesting does not grow the Java call stack.
        while (true) {
            int caseIndex = 127 - readUint8(decoder);
            // Bytes above 127 give a negative index and bytes below 116 run past the table. Both
            // throw, and the message reports the original byte.
            if (caseIndex < 0 || caseIndex >= _readAnyLookupTable.size()) {
                throw new RuntimeException("Unknown type: " + (127 - caseIndex));
            }
            Object value;
            // A non-empty container pushes a frame and goes on to read its first element. An empty
            // one is already a finished value.
            if (caseIndex == 9 || caseIndex == 10) { // CASE 118: object<string,any>, CASE 117: array<any>
                boolean isObject = caseIndex == 9;
                int len = readRealVarUint(decoder);
                Object container = isObject ? new HashMap<String, Object>() : new ArrayList<Object>();
                if (len > 0) {
                    // The count sits in an int[] so it can be decremented in place inside the
                    // frame. For an object, the key of the first entry is read now, before its
                    // value.
                    stack.push(new Object[] {container, new int[] {len}, isObject ? readVarString(decoder) : null});
                    continue;
                }
                value = container;
            } else {
                value = _readAnyLookupTable.get(caseIndex).apply(decoder);
            }
            // Put the finished value into the innermost open container. If that container still
            // expects items, go read the next one; if it is full, pop it and it becomes the
            // finished value for its parent. An empty stack means the top-level value is done.
            while (true) {
                Object[] frame = stack.peek();
                if (frame == null) {
                    return value;
                }
                int[] remaining = (int[]) frame[1];
                boolean isObject = frame[0] instanceof Map;
                if (isObject) {
                    ((Map<String, Object>) frame[0]).put((String) frame[2], value);
                } else {
                    ((List<Object>) frame[0]).add(value);
                }
                // The next key is read only when another entry remains, since the byte after the
                // last value belongs to the enclosing container or to whatever follows.
                if (--remaining[0] > 0) {
                    if (isObject) {
                        frame[2] = readVarString(decoder);
                    }
                    break;
                }
                stack.pop();
                value = frame[0];
            }
        }
    }

    // Indexed by 127 minus the type byte
    private static final List<Function<Decoder, Object>> _readAnyLookupTable = new ArrayList<>();

    static {
        // Order must follow the type bytes 127 down to 116, and adding or removing an entry shifts
        // every later type. Undefined and null both decode to null.
        _readAnyLookupTable.add((decoder) -> null);                                  // CASE 127: undefined
        _readAnyLookupTable.add((decoder) -> null);                                 // CASE 126: null
        _readAnyLookupTable.add((decoder) -> readRealVarInt(decoder));                  // CASE 125: integer
        _readAnyLookupTable.add((decoder) -> readFloat32(decoder));                               // CASE 124: float32
        _readAnyLookupTable.add((decoder) -> readFloat64(decoder));                               // CASE 123: float64
        _readAnyLookupTable.add((decoder) -> readBigInt64(decoder));                              // CASE 122: bigint64

        _readAnyLookupTable.add((decoder) -> false);                                 // CASE 121: false
        _readAnyLookupTable.add((decoder) -> true);                                  // CASE 120: true
        _readAnyLookupTable.add((decoder) -> readVarString(decoder));                           // CASE 119: string
        _readAnyLookupTable.add((decoder) -> {                                       // CASE 118: object<string,any>
            int len = readRealVarUint(decoder);
            Map<String, Object> obj = new HashMap<>();
            for (int i = 0; i < len; i++) {
                String key = readVarString(decoder);
                obj.put(key, readAny(decoder));
            }
            return obj;
        });
        _readAnyLookupTable.add((decoder) -> {                                      // CASE 117: array<any>
            int len = readRealVarUint(decoder);
            List<Object> arr = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                arr.add(readAny(decoder));
            }
            return arr;
        });
        _readAnyLookupTable.add((decoder) -> readVarUint8Array(decoder));                       // CASE 116: Uint8Array
    }
}
