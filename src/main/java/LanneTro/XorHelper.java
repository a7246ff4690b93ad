package LanneTro;

/**
 * Applies a key stream by XOR, so the same call encrypts and decrypts.
 */
public class XorHelper extends CipherParamSpec {

    // XORs the data in place with the next bytes of the key stream
    static void xorKeystream(byte[] data, Rc4Cipher9 keyStream) {
        // Consumes exactly data.length bytes of the stream, moving the stream position forward.
        byte[] keys = new byte[data.length];
        keyStream.decode(keys);

        for(int i = 0; i < data.length; i++)
            data[i] = (byte)(data[i] ^ keys[i]);

    }

    static void applyKeystream(byte[] data, Rc4Cipher9 keystream) {
        xorKeystream(data, keystream);
    }
}
