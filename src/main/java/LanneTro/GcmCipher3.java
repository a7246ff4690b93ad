/*
 * Provides authenticated encryption from two objects: ghash, which transforms buffers in place,
 * and counter, which accumulates a MAC. The first data call starts a message. ghash is initialized
 * with key, with the aad field as nonce and with aadBitLength as position. An encrypted 64-byte
 * zero block goes into the MAC, followed by the iv field padded to 16 bytes. Data is then
 * processed and its ciphertext MACed. processRange closes the message by padding, appending both
 * lengths, and either storing or checking the tag.
 */
package LanneTro;

public class GcmCipher3 {
    private ChaCha202 ghash = new ChaCha202();
    private Poly13054 counter = new Poly13054();
    /**
     * 0 means no message has started, 1 means the header has been MACed, and 2 means data is being
     * processed.
     */
    private int state = 0;
    /**
     * Counts the data bytes in the current message. It drives the final padding and the length
     * block.
     */
    private long dataLength = 0L;
    /**
     * Direction used by processRange. encrypt and decrypt each leave it set to their own
     * direction.
     */
    private boolean encrypting = true;
    /**
     * Holds the computed tag after encryption, or the expected tag for decryption.
     */
    private byte[] tag = new byte[16];
    private int tagLength = 128;
    private byte[] iv = null;
    private byte[] aad = null;
    private byte[] key = null;
    private long aadBitLength = 0L;

    public GcmCipher3() {
        this.reset();
    }

    public int reset() {
        this.ghash.reset();
        this.counter.reset();
        this.state = 0;
        this.dataLength = 0L;
        this.encrypting = true;
        this.tag = new byte[16];
        this.tagLength = 128;
        this.iv = null;
        this.aad = null;
        this.key = null;
        this.aadBitLength = 0L;
        return 0;
    }

    public byte[] getTag() {
        return this.tag;
    }

    /** Sets the tag that decryption checks. */
    public void setTag(byte[] tag) {
        this.tag = tag;
    }

    public void init(byte[] key, byte[] aad, byte[] iv, byte[] tag, int tagLength, long aadBitLength, boolean encrypting) throws Exception {
        this.key = key;
        this.aad = aad;
        this.iv = iv;
        this.tag = tag;
        this.tagLength = tagLength;
        this.aadBitLength = aadBitLength;
        this.encrypting = encrypting;
        // Only counter.reset2 runs here, leaving ghash, state and dataLength untouched. reinit, by
        // contrast, resets both objects and the state but keeps the key.
        this.counter.reset2();
    }

    public void reinit(byte[] aad, byte[] iv, byte[] tag, int tagLength) {
        this.aad = aad;
        this.iv = iv;
        this.tag = tag;
        this.tagLength = tagLength;
        this.ghash.reset();
        this.counter.reset();
        this.dataLength = 0L;
        this.state = 0;
    }

    public byte[] encrypt(byte[] data) throws Exception {
        byte[] result = this.processData(data, true);
        this.encrypting = true;
        return result;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        byte[] result = this.processData(data, false);
        this.encrypting = false;
        return result;
    }

    /**
     * Completes a message over data[start, start+length) in the current direction, using the
     * stored tag as the value to check when decrypting.
     */
    public byte[] processRange(byte[] data, int start, int length) throws Exception {
        return this.crypt(data, start, length, this.tag, this.encrypting);
    }

    private void processAad(byte[] key, byte[] nonce, long position) throws Exception {
        byte[] block = new byte[64];
        this.ghash.initialize(key, nonce, position);
        // The encrypted zero block is the first MAC input. State returns to 0 until the iv is fed
        // in.
        this.ghash.encrypt(block);
        this.counter.update(block);
        this.state = 0;
    }

    private void feedAad(byte[] data) {
        // Example: a 12-byte iv leaves remainder 12, so 4 zero bytes bring the MAC input to 16.
        int remainder = data.length % 16;
        this.counter.update(data, 0, data.length);
        if (remainder > 0) {
            byte[] padding = new byte[16 - remainder];
            this.counter.update(padding, 0, padding.length);
        }

        this.state = 1;
    }

    private byte[] processData(byte[] data, boolean encrypt) throws Exception {
        // Any call outside the data phase starts a new message and re-initializes ghash from key,
        // aad and aadBitLength.
        if (this.state != 2) {
            this.processAad(this.key, this.aad, this.aadBitLength);
            this.feedAad(this.iv);
        }

        if (this.state == 1) {
            this.state = 2;
        }

        if (this.state != 2) {
            throw new CryptoException3("Invalid arguments.");
        } else {
            if (data == null) {
                data = new byte[0];
            }

            this.dataLength += (long) data.length;
            // Encryption MACs the ciphertext it produces, and decryption MACs the incoming
            // ciphertext before decrypting, so both sides authenticate the same bytes.
            if (encrypt) {
                this.ghash.encrypt(data);
                this.counter.update(data, 0, data.length);
            } else {
                this.counter.update(data, 0, data.length);
                this.ghash.encrypt(data);
            }

            return data;
        }
    }

    private byte[] crypt(byte[] data, int offset, int length, byte[] expectedMac, boolean encrypt) throws Exception {
        if (offset + length > data.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        } else {
            Object placeholder = null;
            byte[] chunk = new byte[length];
            // Works on a copy, so the caller's array is left unmodified. The returned array holds
            // the processed bytes.
            System.arraycopy(data, offset, chunk, 0, length);
            byte[] result = this.processData(chunk, encrypt);
            if (this.state != 2) {
                throw new CryptoException3("Invalid arguments");
            } else {
                byte[] lengthBlock = new byte[8];
                // Pads the data to a 16-byte boundary. For example, 20 bytes leave remainder 4 and
                // get 12 zero bytes.
                int remainder = (int) (this.dataLength % 16L);
                if (remainder > 0) {
                    byte[] padding = new byte[16 - remainder];
                    this.counter.update(padding, 0, padding.length);
                }

                // The length block is the iv byte count followed by the data byte count, 8 bytes
                // each.
                writeLength(lengthBlock, (long) this.iv.length);
                this.counter.update(lengthBlock, 0, lengthBlock.length);
                writeLength(lengthBlock, this.dataLength);
                this.counter.update(lengthBlock, 0, lengthBlock.length);
                this.counter.finish();
                if (encrypt) {
                    // A missing tag array is allocated as tagLength/8 bytes, which is 16 for the
                    // default 128. Only that many MAC bytes are copied.
                    if (this.tag == null) {
                        this.tag = new byte[this.tagLength / 8];
                    }

                    System.arraycopy(this.counter.getMac(), 0, this.tag, 0, this.tagLength / 8);
                } else {
                    // Decryption needs a non-empty expected tag. A mismatch raises error 2001, but
                    // only after the data has already been processed.
                    if (expectedMac == null || expectedMac.length == 0) {
                        throw new CryptoException3("tag not exists.");
                    }

                    if (!ByteUtil.constantTimeEquals(expectedMac, this.counter.getMac())) {
                        throw new SshException(2001, "Failed to decrypt: invalid cipher/tag.");
                    }
                }

                // Returning to state 0 makes the next call start a fresh message.
                this.state = 0;
                this.dataLength = 0L;
                return result;
            }
        }
    }

    // Writes the value as 8 little-endian bytes
    private static void writeLength(byte[] dest, long bitLength) {
        // For 300, the bytes are 44, 1, 0, 0, 0, 0, 0, 0. The last four come from the high 32
        // bits.
        int high = (int) (bitLength >> 32);
        if (dest == null || dest.length < 8) {
            dest = new byte[8];
        }

        for (int i = 0; i < 4; ++i) {
            dest[i] = (byte) ((int) (bitLength >> 8 * i));
        }

        for (int i = 0; i < 4; ++i) {
            dest[4 + i] = (byte) (high >> 8 * i);
        }

    }
}
