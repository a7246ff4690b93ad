package LanneTro;

/**
 * The RC4 stream cipher of CipherParamSpec under the name the provider gives for "rc4" and
 * "arcfour"; the key stream is applied by XOR, so the same call encrypts and decrypts.
 */
public class XorHelper2 extends CipherParamSpec {

    // XORs the data in place with the next bytes of the key stream
    static void xorWithKeystream(byte[] data, Rc4Cipher3 keyStream) {
        // Consumes exactly data.length bytes of the stream, moving the stream position forward.
        byte[] keys = new byte[data.length];
        keyStream.writeBytes(keys);

        for(int i = 0; i < data.length; i++)
            data[i] = (byte)(data[i] ^ keys[i]);
    }
}
