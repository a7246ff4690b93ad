/*
 * Applies an RC4 keystream in place. setKey builds the 256-entry permutation from the key, and
 * each decode or encode call XORs the bytes with the next stream bytes. The two indices and the
 * permutation persist between calls, so successive calls continue one stream.
 */
package LanneTro;

public class Rc4Cipher9 extends ByteTransform {
    private int[] sbox = new int[256];
    /**
     * Stream positions, reset to 0 by setKey.
     */
    private int[] indices = new int[2];

    public Rc4Cipher9() {
        int[] state = this.indices;
        this.indices[1] = 0;
        state[0] = 0;
    }

    public void setKey(byte[] key) {
        int[] state = this.indices;
        this.indices[1] = 0;
        state[0] = 0;
        // A null or empty key resets the indices but leaves the permutation as it was.
        if (key != null && key.length != 0) {
            for (int i = 0; i < 256; i++) {
                this.sbox[i] = i;
            }
            int y = 0;
            int j = 0;
            for (int x = 0; x < 256; x++) {
                // Key bytes are signed Java bytes, and the masking keeps y in 0..255; for example,
                // a key byte of -1 adds the same as 255.
                y = ((((this.sbox[x] + y) + key[x % key.length]) & 255) + 256) & 255;
                j = this.sbox[x];
                this.sbox[x] = this.sbox[y];
                this.sbox[y] = j;
            }
        }
    }

    @Override
    public void encode(byte[] text) {
        // XOR with the same stream undoes itself, so encoding and decoding are one operation.
        decode(text);
    }

    @Override
    public void decode(byte[] text) {
        if (text != null && text.length > 0) {
            int xIndex = this.indices[0];
            int yIndex = this.indices[1];
            int tmp = 0;
            for (int i = 0; i < text.length; i++) {
                xIndex = ((xIndex + 1) + 256) & 255;
                yIndex = (((yIndex + this.sbox[xIndex]) & 255) + 256) & 255;
                tmp = this.sbox[xIndex];
                this.sbox[xIndex] = this.sbox[yIndex];
                this.sbox[yIndex] = tmp;
                byte using = (byte) ((this.sbox[(this.sbox[xIndex] + this.sbox[yIndex]) & 255] + 256) & 255);
                text[i] = (byte) (text[i] ^ using);
            }
            this.indices[0] = xIndex;
            this.indices[1] = yIndex;
        }
    }
}
