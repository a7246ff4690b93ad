package LanneTro;

/**
 * XORs data in place with bytes taken from a keystream.
 */
public class XorKeystreamCipher extends CipherParamSpec {

    /**
     * Fills a buffer the size of data from the stream, then XORs the two. Running this twice with
     * the same stream state restores the input.
     */
    static void xorInPlace(byte[] data, Rc4Cipher7 stream) {
        byte[] ks = new byte[data.length];
        stream.encrypt(ks);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= ks[i];
        }
    }

    static void xorDecrypt(byte[] px, Rc4Cipher7 rc4Cipher) {

        xorInPlace(px, rc4Cipher);

    }

}
