package LanneTro;

import java.security.MessageDigest;

/**
 * HMAC (RFC 2104) over a digest with a 64-byte block, such as MD5: the key is brought to the block
 * size once by hashKey, and computeMac signs data with that key.
 */
class HmacBase2 {
    private static final int BLOCK_SIZE = 64;

    /**
     * A key longer than the block is hashed first; the result is zero-padded to the block size.
     */
    static byte[] hashKey(MessageDigest digest, byte[] key) {
        if (key.length > BLOCK_SIZE) {
            key = digest.digest(key);
        }
        byte[] padded = new byte[BLOCK_SIZE];
        System.arraycopy(key, 0, padded, 0, Math.min(BLOCK_SIZE, key.length));
        return padded;
    }

    /**
     * H((key ^ opad) || H((key ^ ipad) || data)) with a key from hashKey.
     */
    static byte[] computeMac(MessageDigest digest, byte[] key, byte[] data) {
        byte[] inner = new byte[BLOCK_SIZE + data.length];
        byte[] outer = new byte[BLOCK_SIZE + digest.getDigestLength()];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            inner[i] = (byte) (key[i] ^ 0x36);
            outer[i] = (byte) (key[i] ^ 0x5c);
        }
        System.arraycopy(data, 0, inner, BLOCK_SIZE, data.length);
        byte[] innerHash = digest.digest(inner);
        System.arraycopy(innerHash, 0, outer, BLOCK_SIZE, innerHash.length);
        return digest.digest(outer);
    }
}
