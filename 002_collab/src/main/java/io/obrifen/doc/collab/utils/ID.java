package io.obrifen.doc.collab.utils;

import io.obrifen.doc.collab.lib0.Decoder;
import io.obrifen.doc.collab.lib0.Decoding;
import io.obrifen.doc.collab.lib0.Encoder;
import io.obrifen.doc.collab.lib0.Encoding;
import io.obrifen.doc.collab.types.AbstractType;

import java.util.Map;

/**
 * A (client, clock) pair that names one unit of content. The clock can be moved with setClock.
 */
public class ID {
    private final int _client;
    private int _clock;

    public ID(int client, int clock) {
        _client = client;
        _clock = clock;
    }

    public int getClient() {
        return _client;
    }

    public int getClock() {
        return _clock;
    }

    public void setClock(int clock) {
        _clock = clock;
    }

    public static ID createID(int client, int clock) {
        return new ID(client, clock);
    }

    /**
     * Null-safe equality: two nulls are equal, a null and an id are not.
     */
    public static boolean compareIDs(ID a, ID b) {
        return a == b || (a != null && b != null && a._client == b._client && a._clock == b._clock);
    }

    /**
     * Returns the key under which a root type is stored in its doc's share.
     */
    public static String findRootTypeKey(AbstractType type) {
        for (Map.Entry<String, AbstractType> entry : type.getDoc().getShare().entrySet()) {
            if (entry.getValue() == type) {
                return entry.getKey();
            }
        }
        throw new IllegalStateException("Unexpected case: the type is not a root type of its doc");
    }

    /**
     * Writes client and clock as two var uints.
     */
    public static void writeID(Encoder encoder, ID id) {
        Encoding.writeVarUint(encoder, id._client);
        Encoding.writeVarUint(encoder, id._clock);
    }

    public static ID readID(Decoder decoder) {
        return createID(Decoding.readRealVarUint(decoder), Decoding.readRealVarUint(decoder));
    }
}
