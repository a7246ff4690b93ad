/*
 * Keccak digest with a 384-bit output whose block size is (1600 - 2 × 384) / 8 = 104 bytes; clone
 * builds a fresh instance and copies state into it with copyTo.
 */
package LanneTro;

public class Sha384Digest7 extends KeccakDigest {
    public Sha384Digest7() {
        super();
        hashSize = 384;
        blockSize = (1600 - (hashSize << 1)) / 8;

        try {
            super.reset();
        } catch (Exception ignored) {
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha384Digest7 out = new Sha384Digest7();
        super.copyTo(out);
        return out;
    }
}
