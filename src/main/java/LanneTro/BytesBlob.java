/*
 * Keeps RC4's 256-entry permutation and its two indices: setKey resets the indices and schedules
 * the permutation from the key, nextBytes advances the state and writes one keystream byte per
 * output byte, and setSeed fills the given array with keystream.
 */
package LanneTro;

/**
 * RC4 keystream generator.
 */
public class BytesBlob extends RandomGenerator {

    private int[] state;
    private int[] indices;


    public BytesBlob() {
        this.state = new int[256];
        this.indices = new int[2];
        this.indices[1] = this.indices[0] = 0;
    }


    public void setKey(byte[] key) {
        this.indices[1] = this.indices[0] = 0;

        if (key == null || key.length == 0) {
            return;
        }

        for (int i = 0; i < 256; ++i) this.state[i] = i;

        int j = 0;
        int tmp = 0;

        for (int i = 0; i < 256; ++i) {
            // + binds tighter than &, so the whole sum is masked to 0..255, which also absorbs the
            // sign of negative key bytes.
            j = j + this.state[i] + (int) key[i % key.length] & 255;
            tmp = this.state[i];
            this.state[i] = this.state[j];
            this.state[j] = tmp;
        }
    }


    public int[] getState() {
        return this.state;
    }


    @Override
    public void setSeed(byte[] val) {
        nextBytes(val);
    }

    @Override
    public void nextBytes(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return;
        }
        int x = this.indices[0];
        int y = this.indices[1];
        int tmp = 0;

        for (int i = 0; i < bytes.length; ++i) {
            x = x + 1 & 255;
            y = y + this.state[x] & 255;
            tmp = this.state[x];
            this.state[x] = this.state[y];
            this.state[y] = tmp;
            bytes[i] = (byte) (this.state[this.state[x] + this.state[y] & 255] & 255);
        }
        // The indices are saved so the next call continues the same keystream.
        this.indices[0] = x;
        this.indices[1] = y;
    }
}
