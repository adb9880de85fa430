package io.obrifen.doc.collab.lib0;

import java.security.SecureRandom;
import java.util.UUID;

public class Random {
    private Random() {
    }
    private static final SecureRandom _secureRandom = new SecureRandom();
    private static final java.util.Random _rand = new java.util.Random();

    /**
     * Generates a non-negative random int.
     *
     * @return
     */
    public static int uint32() {
        // The bound is exclusive, so results run from 0 to 2147483646.
        return _secureRandom.nextInt(Integer.MAX_VALUE);
    }

    /**
     * Combines two secure random longs into one: 21 bits of the first above 32 bits of the second
     * give a value from 0 to 2^53 - 1.
     *
     * @return
     */
    public static long ulong53() {
        long[] arr = _secureRandom.longs(2).toArray();
        return (arr[0] & 0x1fffffL) * 4294967296L + (arr[1] & 0xffffffffL);
    }

    public static <T> T oneOf(T[] arr) {
        // Uses the non-secure generator; arr must be non-empty.
        return arr[_rand.nextInt(arr.length)];
    }

    public static String uuidv4() {
        // randomUUID gives a random, version 4 UUID.
        return UUID.randomUUID().toString();
    }

}
