package GardeZa;

/**
 * This class is used to generate a key from a password using one of the
 * industry standard key derivation functions such as PBKDF2.
 */
public class PasswordKeyDeriver2 extends SecurityConfig {
    private ByteBuffer2 password = new ByteBuffer2();
    private ByteBuffer2 salt = new ByteBuffer2();
    private ByteBuffer2 key = new ByteBuffer2();

    private int hashAlgorithm;
    private int iterations;
    private int keyLength;
    private int kdfType;
    /**
     * Stays null unless the constructor argument is an EncodableMarker.
     */
    protected EncodableMarker keyEngine = null;

    private boolean encodeKey;
    private boolean allowEmptyPassword;

    /**
     * 
     * @param keyEngine
     *            An optional key engine object.
     * @param parent
     *            An optional parent object.
     */
    public PasswordKeyDeriver2(Object keyEngine, Object parent) {
        super(parent);

        if (keyEngine instanceof EncodableMarker)
            this.keyEngine = (EncodableMarker)keyEngine;

        hashAlgorithm = 0;
        // The defaults are 10000 iterations, a key length of 1024 and PBKDF2 with code 0,
        // HMACSHA1. Under PBKDF1 this key length fails validation, since that path allows at most
        // 160.
        iterations = 10000;
        keyLength = 1024;
        kdfType = 1; // PBKDF2

        encodeKey = false;
        allowEmptyPassword = false;

        clearBuffers();
    }

    /**
     * Specifies the algorithm to use in the key generation.
     * @param hashAlgorithm
     *            The hash or MAC algorithm to use.
     */
    public void setHashAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    /**
     * Retrieves the algorithm to use in the key generation.
     * @return The hash or MAC algorithm to use.
     */
    public int getHashAlgorithm() {
        return hashAlgorithm;
    }

    /**
     * Specifies the key derivation function to use in the key generation.
     * @param kdfType1
     *            The key derivation function to use (0 = PBKDF1, 1 = PBKDF2).
     */
    public void setKdfType(int kdfType1) {
        this.kdfType = kdfType1;
    }

    /**
     * Retrieves the key derivation function to use in the key generation.
     * @return The key derivation function to use.
     */
    public int getKdfType() {
        return kdfType;
    }

    /**
     * Specifies the number of iterations for the generation algorithm.
     * @param iterations
     *            Contains the number of iterations for the algorithm.
     */
    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    /**
     * Retrieves the number of iterations for the generation algorithm.
     * @return The number of iterations for the algorithm.
     */
    public int getIterations() {
        return iterations;
    }

    /**
     * Specifies the desired size of the derived key.
     * @param keyLength
     *            Contains the desired size of the key to generate.
     */
    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    /**
     * Retrieves the desired size of the derived key.
     * @return Contains the desired size of the key to generate.
     */
    public int getKeyLength() {
        return keyLength;
    }

    /**
     * Retrieves the password that will be used when generating the key.
     * @return The password to use.
     */
    public byte[] getPassword() {
        return password.getContents();
    }

    /**
     * Specifies the password to use when generating the key.
     * @param password
     *            The password to use when generating the key.
     */
    public void setPassword(byte[] password) {
        this.password.setContents(password);
    }

    /**
     * Specifies the salt value for the password, as a byte array. In order to
     * use the same password with multiple keys, specify a unique salt for each
     * key.
     * @param salt
     *            Contains the salt to apply to the password, for this key.
     */
    public void setSalt(byte[] salt) {
        this.salt.setContents(salt);
    }

    /**
     * Retrieves the salt value for the password, as a byte array. In order to
     * use the same password with multiple keys, specify a unique salt for each
     * key.
     * @return The salt to apply to the password, for this key.
     */
    public byte[] getSalt() {
        return salt.getContents();
    }

    /**
     * Retrieves the generated key. The generated key may be encoded via the
     * EncodeKey property.
     * @return Contains the derived key.
     */
    public byte[] getKey() {
        if (encodeKey) {
            ByteBuffer2 tmp = new ByteBuffer2();

            // Each call encodes a fresh copy, and the stored key stays raw.
            CodecUtil2.writeEncodedBytes(key.getContents(), key.size(), tmp);
            return tmp.getContents();
        }
        return key.getContents();
    }

    /**
     * Returns true if the derived key is encoded when it is retrieved.
     * @return True if the key is encoded, false otherwise.
     */
    public boolean isEncodeKey() {
        return encodeKey;
    }

    /**
     * Specifies if the derived key should be encoded when it is retrieved.
     * @param bValue
     *            True if the key should be encoded, false otherwise.
     */
    public void setEncodeKey(boolean bValue) {
        encodeKey = bValue;
    }

    /**
     * Returns true if empty passwords are allowed.
     * @return True if empty passwords are allowed, false otherwise.
     */
    public boolean isAllowEmptyPassword() {
        return allowEmptyPassword;
    }

    /**
     * Allow passwords with a zero length.
     * @param bValue
     *            True if empty passwords are allowed, false otherwise.
     */
    public void setAllowEmptyPassword(boolean bValue) {
        allowEmptyPassword = bValue;
    }

    /**
     * Resets the engine to its initial state.
     */
    public void reset() {
        // Only the password, salt and key are cleared. The algorithm, iterations, length and flags
        // keep their values.
        clearBuffers();
    }

    /**
     * Generates the key from the password.
     */
    public void generateKey() {
        // Invalid settings throw before any derivation, so an earlier key stays in place.
        validateParameters();

        try {
            // Every kdfType other than 1 takes the PBKDF1 branch below.
            if (kdfType == 1) { // PBKDF2
                Pbkdf2KeyGenerator keyGen = new Pbkdf2KeyGenerator();

                key.setContents(keyGen.deriveKey(
                    BinaryCodec.getMac(hashAlgorithmName(hashAlgorithm)),
                    password.getContents(), salt.getContents(), iterations, keyLength));
            }
            else {
                // PBKDF1 takes the password as a string and the length in bytes, e.g. 160 becomes
                // 20.
                key.setContents(KeyDeriver2.deriveKey(iterations, hashAlgorithmName(hashAlgorithm),
                    password.getString(), salt.getContents(), keyLength / 8, false));
            }
        }
        catch (CryptoException ex) {
            // Derivation failures surface as code 117, while validation uses 116, 108 and 118.
            throw new CodedException2(117, ex.getMessage());
        }
    }

    /**
     * Processes the configuration properties specific to key derivation.
     * 
     * @param option
     *            Contains a key and value describing the property.
     * @return The current property value when queried, otherwise an empty
     *         string.
     */
    @Override
    protected String handleConfigProperty(KeyValueOption option)
        throws CodedException2 {

        // A query flag returns the current value as "true" or "false". A setting returns an empty
        // string.
        if (option.matches("EncodeKey")) {
            if (option.isFlag())
                return this.isEncodeKey() + "";
            setEncodeKey(option.getBoolean());
        }
        else if (option.matches("AllowEmptyPassword")) {
            if (option.isFlag())
                return this.isAllowEmptyPassword() + "";
            setAllowEmptyPassword(option.getBoolean());
        }
        else
            return super.handleConfigProperty(option);

        return "";
    }

    /**
     * Clears all intermediate values.
     */
    protected void clearBuffers() throws CodedException2 {
        password.clear();
        salt.clear();
        key.clear();
    }

    /**
     * Validates all configuration parameters for correctness. Throws an
     * exception if an error is found.
     */
    private void validateParameters() {
        // An empty password is rejected unless allowEmptyPassword is set.
        if (!allowEmptyPassword && password.size() <= 0)
            throw new CodedException2(116,
                "No password specified.");

        // The length must be a positive multiple of 8, e.g. 104 passes and 100 fails.
        if ((keyLength % 8) != 0 || keyLength < 1)
            throw new CodedException2(108,
                "Invalid key length, the value must be divisible by 8.");

        // Algorithms 7, 8 and 9 are SHA1, MD5 and MD2.
        if (kdfType == 0) { // PBKDF1
            // PBKDF1 accepts only the plain digests and cannot yield more than the digest size:
            // 128 bits for MD5 and MD2, and 160 for SHA1.
            if (!(hashAlgorithm == 7 ||
                  hashAlgorithm == 8 ||
                  hashAlgorithm == 9)) {
                throw new CodedException2(118,
                    "Invalid hash algorithm for PBKDF1.");
            }
            else if ((hashAlgorithm == 8 ||
                      hashAlgorithm == 9) && keyLength > 128) {
                throw new CodedException2(108,
                    "Invalid key length, the maximum value is 128.");
            }
            else if (hashAlgorithm == 7 && keyLength > 160) {
                throw new CodedException2(108,
                    "Invalid key length, the maximum value is 160.");
            }
        } else if (kdfType == 1 &&
                   (hashAlgorithm == 7 ||
                 hashAlgorithm == 8 ||
                 hashAlgorithm == 9)) {
            // PBKDF2 needs an HMAC code from 0 to 6, so the plain digests are refused.
            throw new CodedException2(118,
                    "Invalid hash algorithm for PBKDF2.");
        }
    }

    /**
     * Converts an internal hash algorithm code to its cryptography name.
     * @param hashAlgorithm
     *            The internal hash algorithm code to convert.
     * @return The name of the algorithm specified by the given internal code.
     */
    private String hashAlgorithmName(int hashAlgorithm) {
        // Codes 0 to 6 name HMACs for PBKDF2, and codes 7 to 9 name plain digests for PBKDF1.
        // validateParameters relies on this numbering.
        switch (hashAlgorithm) {
        case 0: return "HMACSHA1";
        case 1: return "HMACSHA224";
        case 2: return "HMACSHA256";
        case 3: return "HMACSHA384";
        case 4: return "HMACSHA512";
        case 5: return "HMACMD5";
        case 6: return "HMACRIPEMD160";
        case 7: return "SHA1";
        case 8: return "MD5";
        case 9: return "MD2";
        }
        return "";
    }
}
