/*
 * Implements the RC4 key schedule and keystream generator. setKey builds the 256-entry permutation
 * and resets both indices. Each write advances i and j and overwrites the given array with
 * keystream bytes, so successive writes continue one stream.
 */
package LanneTro;

public class Rc4Cipher3 extends ByteSink5 {
    private int[] sbox = new int[256];
    private int[] indexes = new int[2];

    public Rc4Cipher3() {
        this.indexes[0] = 0;
        this.indexes[1] = 0;
    }

    public void setKey(byte[] key) {
        this.indexes[0] = 0;
        this.indexes[1] = 0;
        // A null or empty key only resets the indices and leaves the permutation as it was.
        if (key != null && key.length != 0) {
            for (int i = 0; i < 256; i++) {
                this.sbox[i] = i;
            }
            int j = 0;
            int k = 0;
            for (int i2 = 0; i2 < 256; i2++) {
                // Adding a signed key byte still gives the right value modulo 256 after the & 255
                // mask.
                j = (j + this.sbox[i2] + key[i2 % key.length]) & 255;
                int tmp = this.sbox[i2];
                this.sbox[i2] = this.sbox[j];
                this.sbox[j] = tmp;
            }
            return;
        }
    }

    public int[] getSbox() {
        // Returns the live array, so changes made by the caller alter the stream.
        return this.sbox;
    }

    @Override
    public void writeBytes(byte[] rawBytes) {
        writeLine(rawBytes);
    }

    @Override
    public void writeLine(byte[] data) {
        if (data != null && data.length > 0) {
            int i = this.indexes[0];
            int j = this.indexes[1];
            int a = 0;
            int k = 0;
            for (int n = 0; n < data.length; n++) {
                int i2 = (i + 1) & 255;
                j = (j + this.sbox[i2]) & 255;
                int a2 = this.sbox[i2];
                this.sbox[i2] = this.sbox[j];
                this.sbox[j] = a2;
                k = this.sbox[i2] + this.sbox[j];
                int k2 = k & 255;
                a = this.sbox[k2] & 255;
                data[n] = (byte) a;
                k = k2;
                i = i2;
            }
            // Saving i and j lets the next call resume the stream where this one stopped.
            this.indexes[0] = i;
            this.indexes[1] = j;
        }
    }
}
