/*
 * Authenticated stream encryption built from a ChaCha20 keystream and a Poly1305 MAC. init stores
 * the key, nonce, AAD, tag and counter; the first crypt call derives the MAC key from the
 * keystream and absorbs the AAD, after which encrypt and decrypt apply the keystream in place and
 * feed the ciphertext to the MAC. process handles the final chunk, closes the MAC with the length
 * block, writes or checks the tag and sets the phase back to 0. The phase field follows this: 0
 * needs setup, 1 has absorbed the AAD, 2 is processing data.
 */
package GardeZa;

import java.util.Arrays;

public class GcmCipher {
    private ChaCha20 ctr;
    private Poly1305 mac;
    private int phase;
    /**
     * Bytes of data fed to the MAC since the last setup; padded and written into the closing
     * length block.
     */
    private long dataLength;
    private boolean encrypting;
    private byte[] tag;
    private int tagBits;
    private byte[] aad;
    private byte[] nonce;
    private byte[] key;
    /**
     * Starting block counter for the keystream; reinit keeps it.
     */
    private long counter;
    private boolean streaming;

    public GcmCipher() {
        ctr = new ChaCha20();
        mac = new Poly1305();
        phase = 0;
        dataLength = 0;
        encrypting = true;
        tag = new byte[16];
        tagBits = 128;
        aad = null;
        nonce = null;
        key = null;
        counter = 0;
        streaming = false;
        reset();
    }

    public int reset() {
        ctr.reset();
        mac.reset();
        phase = 0;
        dataLength = 0;
        encrypting = true;
        tag = new byte[16];
        tagBits = 128;
        aad = null;
        nonce = null;
        key = null;
        counter = 0;
        streaming = false;
        return 0;
    }

    public byte[] getTag() {
        return tag;
    }

    public void setTag(byte[] newTag) {
        tag = newTag;
    }

    /**
     * Marks the cipher to be streaming data in chunks. When in this mode,
     * the resulting tag will not include the AAD length and data length
     * values. Default is disabled.
     * @param enabled True to enable, False to disable.
     */
    public void setStreaming(boolean enabled) {
        streaming = enabled;
    }

    public void init(byte[] keyData, byte[] nonceData, byte[] aadData, byte[] tagData, int tagBitCount, long counterValue, boolean encrypt) throws Exception {
        // The arrays are stored by reference; the keystream is not set up until the first crypt
        // call.
        key = keyData;
        nonce = nonceData;
        aad = aadData;
        tag = tagData;
        tagBits = tagBitCount;
        counter = counterValue;
        encrypting = encrypt;
        mac.clearState();
    }

    /**
     * Keeps the key and counter from init and resets the keystream, MAC and phase, so the next
     * crypt call starts a new message.
     */
    public void reinit(byte[] nonceData, byte[] aadData, byte[] tagData, int tagBitCount) {
        nonce = nonceData;
        aad = aadData;
        tag = tagData;
        tagBits = tagBitCount;
        ctr.reset();
        mac.reset();
        dataLength = 0;
        phase = 0;
    }

    public byte[] encrypt(byte[] input) throws Exception {
        byte[] result = crypt(input, true);
        // Records the direction so a following process call finalizes the same way.
        encrypting = true;
        return result;
    }

    public byte[] decrypt(byte[] input) throws Exception {
        byte[] result = crypt(input, false);
        encrypting = false;
        return result;
    }

    public byte[] process(byte[] input, int offset, int length) throws Exception {
        return cryptRange(input, offset, length, tag, encrypting);
    }

    /**
     * A zero 64-byte block is processed and the result becomes the MAC key, so data is processed
     * from the following keystream position.
     */
    private void initKeystream(byte[] keyData, byte[] nonceData, long counterValue) throws Exception {
        byte[] block = new byte[64];
        ctr.init(keyData, nonceData, counterValue);
        ctr.processBytes(block);
        mac.setKey(block);
        phase = 0;
    }

    private void processAad(byte[] aadData) {
        // Unless streaming, the AAD is zero-padded to a multiple of 16: 20 bytes of AAD get 12 pad
        // bytes.
        int padLength = aadData.length % 16;
        mac.update(aadData, 0, aadData.length);
        if (padLength > 0 && !streaming) {
            byte[] pad = new byte[16 - padLength];
            mac.update(pad, 0, pad.length);
        }
        phase = 1;
    }

    private byte[] crypt(byte[] data, boolean encrypt) throws Exception {
        // Any phase other than 2 restarts the keystream and reabsorbs the AAD. A null aad is
        // treated as empty.
        if (phase != 2) {
            if (aad == null) {
                aad = new byte[0];
            }
            initKeystream(key, nonce, counter);
            processAad(aad);
        }
        if (phase == 1) {
            phase = 2;
        }
        if (phase != 2) {
            throw new ConfigException("Invalid arguments.");
        }
        if (data == null) {
            data = new byte[0];
        }
        dataLength += data.length;
        // Encrypting MACs the output and decrypting MACs the input, so in both directions the MAC
        // covers the ciphertext.
        if (encrypt) {
            ctr.processBytes(data);
            mac.update(data, 0, data.length);
        } else {
            mac.update(data, 0, data.length);
            ctr.processBytes(data);
        }
        return data;
    }

    private byte[] cryptRange(byte[] input, int offset, int length, byte[] tagData, boolean encrypt) throws Exception {
        // Only the end is checked: length 10 at offset 8 of a 16-byte array is rejected.
        if (offset + length > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        }
        Object result = null;
        byte[] slice = new byte[length];
        System.arraycopy(input, offset, slice, 0, length);
        byte[] output = crypt(slice, encrypt);
        if (phase != 2) {
            throw new ConfigException("Invalid arguments");
        }
        // The closing block pads all data since setup to 16 bytes, e.g. 20 bytes get 12 pad bytes,
        // then appends the AAD length and the data length as 8-byte little-endian values;
        // streaming mode leaves all of this out.
        if (!streaming) {
            byte[] lengthBuf = new byte[8];
            int remainder = (int)(dataLength % 16);
            if (remainder > 0) {
                byte[] pad = new byte[16 - remainder];
                mac.update(pad, 0, pad.length);
            }
            writeLengthBlock(lengthBuf, aad.length);
            mac.update(lengthBuf, 0, lengthBuf.length);
            writeLengthBlock(lengthBuf, dataLength);
            mac.update(lengthBuf, 0, lengthBuf.length);
        }
        mac.finish();
        // Encryption copies the first tagBits/8 MAC bytes into the tag field, allocating it if
        // null; 128 bits gives 16 bytes.
        if (encrypt) {
            if (tag == null) {
                tag = new byte[tagBits / 8];
            }
            System.arraycopy(mac.getTag(), 0, tag, 0, tagBits / 8);
        } else {
            if (tagData == null || tagData.length == 0) {
                throw new ConfigException("tag not exists.");
            }
            // The supplied tag, at least tagBits/8 bytes, is compared against the MAC output
            // truncated to its length.
            if (tagData.length < tagBits / 8 || !ByteUtils.areEqual(tagData, Arrays.copyOf(mac.getTag(), tagData.length))) {
                throw new ApiException(2001, "Failed to decrypt: invalid cipher/tag.");
            }
        }
        // Clears per-message state so the next crypt call derives a fresh MAC key and absorbs the
        // AAD again.
        phase = 0;
        dataLength = 0;
        mac.reset();
        return output;
    }

    /**
     * Writes the count as an 8-byte little-endian value: 300 (0x12C) gives 2C 01 00 00 00 00 00
     * 00.
     */
    private static void writeLengthBlock(byte[] buf, long bytes) {
        int high = (int)(bytes >> 32);
        if (buf == null || buf.length < 8) {
            buf = new byte[8];
        }
        for (int i = 0; i < 4; i++) {
            buf[i] = (byte)(bytes >> 8 * i);
        }
        for (int i = 0; i < 4; i++) {
            buf[4 + i] = (byte)(high >> 8 * i);
        }
    }
}
