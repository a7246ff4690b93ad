/*
 * Serves the IsaacRandom stream as bytes and reseeds it from bytes. update fills a caller's array
 * from successive nextInt words written most significant byte first, and keeps the unused tail of
 * the last word in pending so the next call continues the same byte stream. transformBytes packs
 * bytes into big-endian ints and passes them to setSeed.
 */
package LanneTro;

public class BigEndianBlockBuffer extends IsaacRandom {

    private byte[] pending = new byte[4];
    /**
     * Number of bytes of the word in pending already handed out; kept in 0..3 between calls.
     */
    private int pendingLength = 0;

    public void update(byte[] buf) {
        if (buf == null || buf.length == 0)
            return;

        int bi, pos;
        bi = pos = 0;
        byte[] tmp = this.pending;

        if (pendingLength > 0) {
            bi = buf.length - pos < 4 - pendingLength ? buf.length - pos : (4 - pendingLength);
            System.arraycopy(this.pending, pendingLength, buf, 0, bi);
            pendingLength += bi;
            pos += bi;
        }

        bi = 0;
        int remaining = buf.length - pos;
        while (remaining > 0) {
            writeInt(this.nextInt(), tmp, 0);
            bi = remaining > 4 ? 4 : remaining;
            System.arraycopy(tmp, 0, buf, pos, bi);
            pos += bi;
            pendingLength += bi;
            remaining = buf.length - pos;
        }

        this.pending = tmp;
        // Example: six bytes from a fresh state use two words and leave 6 % 4 = 2, so the next
        // call starts by copying pending[2] and pending[3].
        pendingLength = (pendingLength % 4);
    }

    public void transformBytes(byte[] buf) {
        if (buf == null || buf.length == 0)
            return;

        // Pads with zero bytes to a multiple of 4, so 5 input bytes give two ints, the second
        // being byte 4 shifted left by 24.
        byte[] tmp = new byte[((buf.length + 3) / 4) * 4];
        System.arraycopy(buf, 0, tmp, 0, buf.length);

        int[] data = new int[(buf.length + 3) / 4];

        for (int i = 0; i < data.length; i++) {
            data[i] |= readInt(tmp, i * 4);
        }

        this.setSeed(data);
    }

    private static void writeInt(int i, byte[] buf, int bi) {
        buf[bi] = (byte) (i >>> 24);
        buf[bi + 1] = (byte) (i >>> 16);
        buf[bi + 2] = (byte) (i >>> 8);
        buf[bi + 3] = (byte) i;
    }

    private static int readInt(byte[] b, int i) {
        // Bytes are masked to 8 bits before the OR, so no byte sets the higher
        // bits.
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }
}
