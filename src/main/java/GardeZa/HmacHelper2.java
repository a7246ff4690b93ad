/*
 * Computes an HMAC over a digest with a 64-byte block. normalizeKey first turns any key into
 * exactly 64 bytes, then hmac XORs that key with the inner and outer pad bytes and hashes twice.
 */
package GardeZa;

import java.security.MessageDigest;

/**
 * HMAC helpers for digests with a 64-byte block.
 */
class HmacHelper2
{
    static byte[] hmac(MessageDigest Hash, byte[] key, byte[] data)
    {
        // key must hold at least 64 bytes, as normalizeKey returns, because shorter arrays throw
        // ArrayIndexOutOfBoundsException here.
        byte[] iKeyPad = new byte[64];
        for (int i = 0; i < 64; i++)
            iKeyPad[i] = (byte) (key[i] ^ 0x36);
        byte[] oKeyPad = new byte[64];
        for (int i = 0; i < 64; i++)
            oKeyPad[i] = (byte) (key[i] ^ 0x5c);
        byte[] temp = new byte[64 + data.length];
        System.arraycopy(iKeyPad, 0, temp, 0, 64);
        System.arraycopy(data, 0, temp, 64, data.length);
        // The inner hash covers the inner-padded key followed by the data, and the outer hash
        // covers the outer-padded key followed by that result.
        temp = Hash.digest(temp);
        byte[] out = new byte[64 + temp.length];
        System.arraycopy(oKeyPad, 0, out, 0, 64);
        System.arraycopy(temp, 0, out, 64, temp.length);
        temp = Hash.digest(out);
        return temp;
    }


    static byte[] normalizeKey(MessageDigest hash, byte[] key) throws ApiException
    {
        // Keys longer than 64 bytes are hashed first, and shorter ones are zero-filled at the end;
        // for example, a 20-byte key becomes 20 key bytes followed by 44 zeros.
        if (key.length > 64) {
            key = hash.digest(key);
        }
        byte[] out = new byte[64];
        System.arraycopy(key, 0, out, 0, Math.min(64, key.length));
        return out;
    }

}
