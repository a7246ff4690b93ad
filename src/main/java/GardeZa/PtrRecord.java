package GardeZa;

/**
 * Applies an RC4 key stream by XOR, so the same call encrypts and decrypts.
 */
class PtrRecord {
    // XORs the data in place with the next data.length bytes of the key stream.
    static void configure(byte[] data, Rc4Cipher4 keyStream) {
        byte[] keys = new byte[data.length];
        keyStream.nextBytes(keys);

        for (int i = 0; i < data.length; i++)
            data[i] = (byte)(data[i] ^ keys[i]);
    }
}
