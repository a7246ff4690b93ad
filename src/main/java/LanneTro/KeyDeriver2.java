package LanneTro;

/**
 * implements algorithms to generate keys from a specified passphrase
 *
 */
public class KeyDeriver2 {

    private String algorithm = "MD5";
    private String password = "";
    private byte[] salt = new byte[0];

    /**
     * sets the hash algorithm
     *
     * @param algorithm algorithm
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * sets the passphrase
     *
     * @param password password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * sets the random value
     *
     * @param salt salt
     */
    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    /**
     * derives a key from a specified hash algorithm, with a specified number of iterations, up to a specific number of bytes
     *
     * @param iterations iters
     * @param bytes      bytes
     * @return byte array
     * @throws Exception on error
     */
    public byte[] deriveKeyPattern1(int iterations, int bytes) throws Exception {

        byte[] buffer = new byte[64];

        for (int i = 0; i < 64; i++) {
            buffer[i] = (byte) 0x01;
        }

        return deriveBytes(iterations, buffer, bytes);
    }

    /**
     * derives a key from a specified hash algorithm, with a specified number of iterations, up to a specific number of bytes
     *
     * @param iterations iters
     * @param bytes      bytes
     * @return byte array
     * @throws Exception on error
     */
    public byte[] deriveKeyPattern2(int iterations, int bytes) throws Exception {

        byte[] buffer = new byte[64];

        for (int i = 0; i < 64; i++) {
            buffer[i] = (byte) 0x02;
        }

        return deriveBytes(iterations, buffer, bytes);
    }

    /**
     * derives a key from a specified hash algorithm, with a specified number of iterations, up to a specific number of bytes
     *
     * @param iterations iters
     * @param bytes      bytes
     * @return byte array
     * @throws Exception on error
     */
    public byte[] deriveKeyPattern3(int iterations, int bytes) throws Exception {

        byte[] buffer = new byte[64];

        for (int i = 0; i < 64; i++) {
            buffer[i] = (byte) 0x03;
        }

        return deriveBytes(iterations, buffer, bytes);
    }

    /**
     * Each pass hashes the 64-byte prefix followed by salt and password, rehashes iterations - 1
     * times, then adds the digest into every 64-byte chunk of the salt-and-password array. The
     * digests are concatenated and cut to max bytes.
     */
    private byte[] deriveBytes(int iterations, byte[] prefix, int max) throws Exception {

        DigestBase hash = ArrayUtils.createDigest(algorithm);

        int hlen = hash.getDigestLength() / 8;

        byte[] expandedSalt = null;

        if (salt == null || salt.length == 0) {
            expandedSalt = CryptoBase2.EMPTY_BYTES;

        } else {

            // Rounds the salt up to whole 64-byte blocks by repeating it; a 10-byte salt fills 64
            // bytes, and a 70-byte salt fills 128.
            expandedSalt = new byte[64 * (int) Math.ceil((double) salt.length / 64.0)];

            for (int i = 0; i < expandedSalt.length; i++) {
                expandedSalt[i] = salt[i % salt.length];
            }
        }

        byte[] expandedPassword = null;
        byte[] pwd = encodePassword();

        if (pwd == null || pwd.length == 0) {
            expandedPassword = CryptoBase2.EMPTY_BYTES;

        } else {

            // Same repetition for the encoded password, so the combined array is always a multiple
            // of 64 bytes long, or empty when both inputs are empty.
            expandedPassword = new byte[64 * (int) Math.ceil((double) pwd.length / 64.0)];

            for (int i = 0; i < expandedPassword.length; i++) {
                expandedPassword[i] = pwd[i % pwd.length];
            }
        }

		/*
         * Build the array composed of the salt and password
		 */
        ByteBuilder arrayBuilder = new ByteBuilder();
        arrayBuilder.append(expandedSalt);
        arrayBuilder.append(expandedPassword);
        byte[] array = arrayBuilder.toArray();

        byte[] hashed = CryptoBase2.EMPTY_BYTES;

        // Number of digest blocks needed; with a 20-byte hash and max = 24 this is 2 blocks,
        // giving 40 bytes that are then cut to 24.
        int counter = (int) Math.ceil((double) max / (double) hlen);

        for (int i = 0; i < counter; i++) {

            hash.reset();
            hash.transformInto(prefix, 0, prefix.length, prefix, 0);
            hash.transform(array, 0, array.length);

            byte[] digest = ArrayUtils.getDigest(hash);

            // Iteration counts of 1 or less skip rehashing and keep the first digest.
            for (int n = 1; n < iterations; n++) {
                hash.reset();
                digest = hash.digest(digest);
            }

            // Repeats the digest to 64 bytes, so a 20-byte digest is reused cyclically to fill the
            // block.
            byte[] wrapped = new byte[64];

            for (int j = 0; j < wrapped.length; j++) {
                wrapped[j] = (digest[j % digest.length]);
            }

            /*
             * add the block to the array
             */
            int chunks = array.length / 64;

            for (int m = 0; m < chunks; m++) {

                // Each chunk gets chunk + wrapped + 1 as a big-endian 64-byte number; the carry
                // starts at 1 to add that one, and overflow past byte 0 is dropped.
                int carry = 1;
                int k;

                for (k = 63; k >= 0; k--) {

                    int a = array[(m * 64) + k] & 0xFF;;
                    int b = wrapped[k] & 0xFF;;

                    carry += a + b;
                    array[(m * 64) + k] = (byte) carry;
                    carry >>= 8;
                }

            }

			/*
             * concatenate the result to the output
			 */
            byte[] tmp1 = ByteUtil.copyOf(hashed);
            byte[] tmp2 = new byte[tmp1.length + digest.length];

            System.arraycopy(tmp1, 0, tmp2, 0, tmp1.length);
            System.arraycopy(digest, 0, tmp2, tmp1.length, digest.length);

            hashed = tmp2;
        }

        ByteBuilder outputBuilder = new ByteBuilder();

        outputBuilder.append(hashed);

        // Truncates to exactly max bytes, since the concatenated digests may run past it.
        return outputBuilder.subArray(0, max);
    }

    private byte[] encodePassword() throws Exception {

        if (password.length() == 0) {
            return CryptoBase2.EMPTY_BYTES;
        }

        // Two extra zero bytes follow the UTF-16BE characters as a terminator; "ab" encodes to 6
        // bytes.
        byte[] output = new byte[(password.length() + 1) * 2];
        byte[] temp = password.getBytes("UTF-16BE");

        System.arraycopy(temp, 0, output, 0, temp.length);

        return output;
    }

}
