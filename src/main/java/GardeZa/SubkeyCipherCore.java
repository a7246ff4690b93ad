package GardeZa;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Twofish on 16-byte blocks, handing on to Bouncy Castle's Twofish engine. expandKey builds the
 * encrypting and decrypting engines of the key and keeps them for the S-box table the caller
 * holds, which then stands for the key schedule in encryptBlock and decryptBlock.
 */
class SubkeyCipherCore
{
    private static final Map<int[], TwofishEngine[]> engines =
        Collections.synchronizedMap(new WeakHashMap<int[], TwofishEngine[]>());

    /** Keys shorter than 128, 192 or 256 bits are padded with zeros up to the next of these. */
    static void expandKey(byte[] key, int[] subkeys, int[] sBox)
    {
        byte[] padded = new byte[key.length <= 16 ? 16 : key.length <= 24 ? 24 : 32];
        System.arraycopy(key, 0, padded, 0, key.length);
        TwofishEngine encryptor = new TwofishEngine();
        encryptor.init(true, new KeyParameter(padded));
        TwofishEngine decryptor = new TwofishEngine();
        decryptor.init(false, new KeyParameter(padded));
        engines.put(sBox, new TwofishEngine[] { encryptor, decryptor });
    }

    /** Encrypts the first 16 bytes of block in place. */
    static void encryptBlock(byte[] block, int[] subkeys, int[] sBox)
    {
        engines.get(sBox)[0].processBlock(block, 0, block, 0);
    }

    /** Decrypts the first 16 bytes of block in place. */
    static void decryptBlock(byte[] block, int[] subkeys, int[] sBox)
    {
        engines.get(sBox)[1].processBlock(block, 0, block, 0);
    }
}
