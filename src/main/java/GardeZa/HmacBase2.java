package GardeZa;

/**
 * Keyed hash that pads the key to one block, hashes ipad before the data and opad before the inner
 * hash.
 */
abstract class HmacBase2
    extends Mac {

  private boolean started = false;
  private HashAlgorithm innerDigest = null;
  private HashAlgorithm outerDigest = null;
  private String algorithmName;
  private byte[] ipadKey;
  private byte[] opadKey;
  private byte[] buffer = null;
  private int bufferLength = 0;
  private int blockSize = 64;

  /**
   * Creates the keyed hash with a keyed-hash algorithm name and a
   * secret key.
   * @param algorithm the keyed-hash algorithm name.
   * @param key the secret key.
   * @throws CryptoException3 if the algorithm is unknown.
   */
  protected HmacBase2(String algorithm, byte[] key)
      throws CryptoException3 {
    // Order matters: configure sizes the pad arrays, initDigests creates the digest that setKey
    // uses to shrink long keys.
    configure(algorithm);
    initDigests(algorithm);
    setKey(key);
  }
  /**
   * Sets the block size for the keyed-hash algorithm and allocates the pad keys.
   * @param algorithm the keyed-hash algorithm name.
   * @throws CryptoException3 if the algorithm is not supported.
   */
  public void configure(String algorithm)
      throws CryptoException3 {
        // Block size in bytes per digest; SHA384 and SHA512 use 128, the others 64.
        if (StringUtil4.textEquals(algorithm, "SHA1")) {
          blockSize = 64;
        } else if (StringUtil4.textEquals(algorithm, "SHA224")) {
          blockSize = 64;
        } else if (StringUtil4.textEquals(algorithm, "SHA256")) {
          blockSize = 64;
        } else if (StringUtil4.textEquals(algorithm, "SHA384")) {
          blockSize = 128;
        } else if (StringUtil4.textEquals(algorithm, "SHA512")) {
          blockSize = 128;
        } else if (StringUtil4.textEquals(algorithm, "MD5")) {
          blockSize = 64;
        }
        else if (StringUtil4.textEquals(algorithm, "RIPEMD160")) {
          blockSize = 64;
        }
        else {
          throw new CryptoException3("Keyed hash algorithm " + algorithm + " is not supported.");
        }
    ipadKey = new byte[blockSize];
    opadKey = new byte[blockSize];
  }

  /**
   * Initializes the innerDigest and outerDigest to be the appropriate hash
   * engines based on the algorithm name entered.
   * @param algorithm the keyed-hash algorithm name.
   * @throws CryptoException3 if the algorithm name is invalid.
   */
  public void initDigests(String algorithm)
      throws CryptoException3 {
    this.algorithmName = algorithm;

    innerDigest = createDigest(algorithmName);
    outerDigest = createDigest(algorithmName);

    started = false;
        // macLength is in bits, so the result array holds macLength / 8 bytes, e.g. 256 bits gives
        // 32.
        this.macLength = CryptoFactory.getHashSize(this.outerDigest);
        this.macResult = new byte[this.macLength / 8];
    }

  /**
   * Creates the appropriate hash engine based on the algorithm name provided.
   * @param algorithm the keyed-hash algorithm name.
   * @return the hash engine for the given algorithm.
   * @throws CryptoException3 if the hash engine does not exist.
   */
  protected HashAlgorithm createDigest(String algorithm)
      throws CryptoException3 {
    return CryptoFactory.getDigest(algorithm);
  }

  /**
   * Sets the secret key.
   * @param key the secret key.
   * @throws CryptoException3 if hashing has started.
   */
  @Override
  public void setKey(byte[] key)
      throws CryptoException3 {
    // The inner digest has already absorbed ipadKey once started, so a new key would not take
    // effect.
    if (started) {
            throw new CryptoException3("Cannot set key once hashing has begun.");
        }

    // Fill secretKey with a copy of key; a key longer than the block size is
    // replaced by its hash
    if (key == null) {
      // A null key is treated as empty, giving pads of only 0x36 and 0x5C.
      this.secretKey = new byte[0];
    } else if (key.length > blockSize) {
      // A key longer than one block is hashed first, so it always fits the pad arrays.
      this.secretKey = this.innerDigest.computeHash(key);
    } else {
        secretKey = key.clone();
    }

    // Set ipadKey and opadKey with initial values of 0
    for (int i = 0; i < blockSize; i++) {
        // Clears bytes left from an earlier key, since a shorter key copies over only its own
        // length.
        ipadKey[i] = opadKey[i] = 0;
        }

    // Fills ipadKey with keyCopy, and opadKey with keyCopy
    System.arraycopy(this.secretKey, 0, this.ipadKey, 0, this.secretKey.length);
    System.arraycopy(this.secretKey, 0, this.opadKey, 0, this.secretKey.length);

    // EXOR ipadKey with constant 0x36 and opadKey with constant 0x5C
    for (int i = 0; i < blockSize; i++) {
      this.ipadKey[i] ^= 0x36;
      this.opadKey[i] ^= 0x5C;
        }
    }

  /**
   * Resets the hash engines.
   * @throws CryptoException3 if there is a problem with resetting the hash engines.
   */
  @Override
  public void reset() throws CryptoException3 {
    started = false;
    bufferLength = 0;
    innerDigest.reset(); // resets the engine
    outerDigest.reset(); // resets the engine
    }

  /**
   * Updates the hash engine with the byte array.
   * @param in the byte array that contains the input to calculate
   * keyed-hash on.
   * @param pos the byte position to start from.
   * @param len the number of bytes to process.
   * @throws CryptoException3 if the hash engine fails.
   */
  @Override
  protected void update(byte[] in, int pos, int len)
      throws CryptoException3 {
    // The first update feeds ipadKey as a full block and allocates the one-block buffer.
    if (!started) {
            innerDigest.reset();  // resets the digest
            innerDigest.transformBlock(ipadKey, 0, blockSize, ipadKey, 0);
            buffer = new byte[blockSize];
            started = true;
        }

        int pos2 = 0;
        while (pos2 < len) {
            // Copies only enough to fill the buffer, so a long input is split into whole blocks; a
            // partial block waits for doFinal.
            int n = Math.min(buffer.length - bufferLength, len - pos2);
            System.arraycopy(in, pos + pos2, buffer, bufferLength, n);
            bufferLength += n;
            pos2 += n;

            if (bufferLength == buffer.length) {
        innerDigest.transformBlock(buffer, 0, buffer.length, buffer, 0);
                bufferLength = 0;
            }
        }
    }

  /**
   * Performs final operations on the innerDigest and outerDigest, then outputs
   * the keyed-hash value of the input as a byte array.
   * @return the keyed-hash value of the input byte array
   * @throws CryptoException3 if the hash engine fails
   */
  @Override
  protected byte[] doFinal() throws CryptoException3 {
    // Flushes the leftover partial block; doFinal before any update leaves buffer null.
    innerDigest.transformFinalBlock(buffer, 0, bufferLength);
        bufferLength = 0;

    byte[] hash = CryptoFactory.finishHash(innerDigest);
        outerDigest.reset();  // resets the digest
        outerDigest.transformBlock(opadKey, 0, blockSize, opadKey, 0);
    outerDigest.transformFinalBlock(hash, 0, hash.length);
        // Returns the same macResult array on every call, so a later doFinal overwrites what a
        // caller holds.
        System.arraycopy(CryptoFactory.finishHash(outerDigest), 0, this.macResult, 0, this.macLength / 8);

        return this.macResult;
    }
}
