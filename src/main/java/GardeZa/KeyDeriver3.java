/*
 * Derives key bytes from a passphrase and a salt by repeated hashing with a chosen digest, MD5
 * unless set otherwise. deriveKey1, deriveKey2 and deriveKey3 differ only in the 64-byte mask of
 * 1s, 2s or 3s that is fed first into each hash, so the same settings give three different
 * outputs. deriveKeyBytes stretches the salt and the passphrase to whole 64-byte blocks and hashes
 * the mask plus that data for each output block. Before the next block it adds that block's result
 * back into the data.
 */
package GardeZa;

public class KeyDeriver3 {

    private static final int BLOCK_SIZE = 64;

    private String algorithm = "MD5";
    private String passphrase = "";
    private byte[] salt = new byte[0];

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public byte[] deriveKey1(int iterations, int length) throws Exception {
        byte[] unused = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            unused[i] = 0x01;
        }
        return deriveKeyBytes(iterations, unused, length);
    }

    public byte[] deriveKey2(int iterations, int length) throws Exception {
        byte[] unused = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            unused[i] = 0x02;
        }
        return deriveKeyBytes(iterations, unused, length);
    }

    public byte[] deriveKey3(int iterations, int length) throws Exception {
        byte[] unused = new byte[BLOCK_SIZE];
        for (int i = 0; i < BLOCK_SIZE; i++) {
            unused[i] = 0x03;
        }
        return deriveKeyBytes(iterations, unused, length);
    }

    private byte[] deriveKeyBytes(int iterations, byte[] mask, int length) throws Exception {
        HashAlgorithm digest = HashAlgorithm.getInstance(algorithm);
        // getCount divided by eight is taken as the digest length in bytes, and blockCount below
        // depends on it.
        int hashSize = digest.getCount() / 8;
        byte[] mangledSalt = null;
        if (salt == null || salt.length == 0) {
            mangledSalt = ByteDefaults.EMPTY_BYTES;
        } else {
            // The salt is repeated to fill whole 64-byte blocks, so a 10-byte salt becomes 64
            // bytes and a 70-byte salt becomes 128. A null or empty salt adds nothing.
            int newLength = BLOCK_SIZE * (int) (Math.ceil(salt.length / ((double) BLOCK_SIZE)));
            mangledSalt = new byte[newLength];
            for (int i = 0; i < mangledSalt.length; i++) {
                mangledSalt[i] = salt[i % salt.length];
            }
        }

        byte[] mangledPass = null;
        byte[] passBytes = encodePassphrase();
        if (passBytes == null || passBytes.length == 0) {
            mangledPass = ByteDefaults.EMPTY_BYTES;
        } else {
            int newLength = BLOCK_SIZE * (int) (Math.ceil(passBytes.length / ((double) BLOCK_SIZE)));
            mangledPass = new byte[newLength];
            for (int i = 0; i < mangledPass.length; i++) {
                mangledPass[i] = passBytes[i % passBytes.length];
            }
        }

        ByteBuilder2 buf = new ByteBuilder2();
        buf.appendBytes(mangledSalt);
        buf.appendBytes(mangledPass);
        byte[] data = buf.toByteArray();

        // This is the number of digest outputs needed to cover length. For example, 24 bytes with
        // a 16-byte digest needs 2 blocks, which produce 32 bytes, and the first 24 are returned.
        int blockCount = (int) Math.ceil(length / ((double) hashSize));

        byte[] tempKey = ByteDefaults.EMPTY_BYTES;

        for (int block = 0; block < blockCount; block++) {
            // The same digest serves every block and round, so it is reset before each use.
            digest.reset();
            digest.transformBlock(mask, 0, mask.length, mask, 0);
            digest.processBytes(data, 0, data.length);

            byte[] intermediate = CipherUtil.getKeyBytes(digest);

            // Each round after the first rehashes the previous output, so iterations of 0 and 1
            // both give a single hash.
            for (int i = 1; i < iterations; i++) {
                digest.reset();
                intermediate = digest.digest(intermediate);
            }

            byte[] expanded = new byte[BLOCK_SIZE];
            for (int i = 0; i < expanded.length; i++) {
                expanded[i] = intermediate[i % intermediate.length];
            }

            // add the expanded block plus one to every block of data
            for (int i = 0; i < data.length / BLOCK_SIZE; i++) {
                // Each 64-byte block of data is treated as a big-endian number. Bytes are added
                // from the last one upward, with the carry starting at 1, and any carry out of
                // byte 0 is dropped.
                int carry = 1;
                for (int j = BLOCK_SIZE - 1; j >= 0; j--) {
                    int v = carry + ((0x000000ff & ((int) data[i * BLOCK_SIZE + j])) + (0x000000ff & ((int) expanded[j])));
                    data[i * BLOCK_SIZE + j] = (byte) v;
                    carry = v >> 8;
                }
            }

            // Block outputs are appended in order, and the tail beyond length is cut off at the
            // end.
            byte[] shifted = ByteUtil.copyBytes(tempKey);
            byte[] merged = new byte[shifted.length + intermediate.length];
            System.arraycopy(shifted, 0, merged, 0, shifted.length);
            System.arraycopy(intermediate, 0, merged, shifted.length, intermediate.length);
            tempKey = merged;
        }

        ByteBuilder2 outBuf = new ByteBuilder2();
        outBuf.appendBytes(tempKey);
        return outBuf.copyOfRange(0, length);
    }

    private byte[] encodePassphrase() throws Exception {
        if (passphrase.length() == 0) {
            return ByteDefaults.EMPTY_BYTES;
        }
        // The result holds two bytes per char plus two trailing zero bytes. For example, "ab"
        // gives 6 bytes: 4 of UTF-16BE followed by 0 and 0.
        byte[] converted = new byte[(passphrase.length() + 1) * 2];
        byte[] utf16 = passphrase.getBytes("UTF-16BE");
        System.arraycopy(utf16, 0, converted, 0, utf16.length);
        return converted;
    }
}
