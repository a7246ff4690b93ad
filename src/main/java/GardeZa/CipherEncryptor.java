/*
 * Encrypts text pushed in through encryptText and emits the ciphertext as Base64 text. initialize
 * must run first: it picks AES (with optional GCM), DES or a fallback cipher from the algorithm
 * name, sets key and IV, and resets the buffers. Each encrypt call appends ciphertext to
 * cipherBuffer and encodes only whole 3-byte groups, so the chunks join into one continuous Base64
 * string. finish encrypts the final block and encodes whatever remains. Chunks go to the sink's
 * writeEvent, or collect in pendingOutput when no sink was given.
 */
package GardeZa;

class CipherEncryptor extends CryptoTaskBase
{
  private NamespaceStack outputSink;
  private DesEngine desCipher;
  private ConfiguredS3Client aesCipher;
  private ConfigurableChannel fallbackCipher;
  private ByteBuffer2 cipherBuffer = new ByteBuffer2();
  private ByteBuffer2 encodedResult = new ByteBuffer2();
  private ByteBuffer2 pendingOutput = new ByteBuffer2();

  public CipherEncryptor()
  {
    super(null, new Object());
  }

  public void initialize(NamespaceStack sink, ByteBuffer2 key, String algoName)
  {
    ByteBuffer2 algorithmParams = new ByteBuffer2();
    this.outputSink = sink;

    algorithm.setName(algoName);
    this.prepareKey(algoName, algorithmParams);
    this.pendingOutput.clear();
    this.encodedResult.clear();

    if (sink != null)
    {
      // The sink's channel takes this encryptor's log messages too.
      this.setLogger(this.outputSink.getLogger());
    }

    this.logInfo("Starting to encrypt data.");
    this.logInfo(format("Algorithm: {0}.", algoName));

    if (isAes())
    {
      // Initialize the AES cipher.
      // Key size
      aesCipher = new ConfiguredS3Client(null, new Object());
      int keySize = 128;
      // The checks run in order, so a name containing both AES192 and AES256 ends at 256; any
      // other name stays at 128.
      if (this.nameContains(algorithm.getName(), "AES192"))
        keySize = 192;
      if (this.nameContains(algorithm.getName(), "AES256"))
        keySize = 256;
      aesCipher.setKeySize(keySize);
      // Key and IV
      aesCipher.setKey(key.getBytes());
      aesCipher.setIv(algorithmParams.getBytes());
      // GCM
      if (isGcm())
      {
        // GCM adds a 128-bit authentication tag to the output.
        aesCipher.setIncludeAuthTag(true);
        aesCipher.setAuthTagLength(128);
        aesCipher.setCipherMode(6);
      }
    }
    else if (this.nameMatches(algorithm.getName(), "DES"))
    {
      // Initialize the DES cipher.
      desCipher = new DesEngine(null, new Object());
      desCipher.setKey(key.getBytes());
      desCipher.setIv(algorithmParams.getBytes());
    }
    else
    {
      // Unknown/other cipher algorithm: initialize by fallback.
      fallbackCipher = new ConfigurableChannel(null, new Object());
      fallbackCipher.setKey(key.getBytes());
      fallbackCipher.setIv(algorithmParams.getBytes());
    }

    // Prepare cipher buffer.
    cipherBuffer.setBytes(algorithmParams.getBytes(), algorithmParams.length());
  }

  @Override
  public void encryptText(String text)
  {
    this.encryptBytes(ByteUtil2.toBytes(text), false);
  }

  @Override
  public void finish()
  {
    this.encryptBytes(EMPTY_BYTES, true);
    this.logInfo("Encrypting finished.");
    this.logDebug(format("Encrypt result: {0}", this.encodedResult.getValue()));
    this.encodedResult.clear();
  }

  private void encryptBytes(byte[] clearData, boolean finalBlock)
  {
    byte[] outputBuffer = null;

    // Encrypt with AES, DES or the fallback cipher.
    if (isAes())
      outputBuffer = aesCipher.encrypt(clearData, finalBlock);
    else if (this.nameMatches(this.algorithm.getName(), "DES"))
      outputBuffer = desCipher.encrypt(clearData, finalBlock);
    else
      outputBuffer = fallbackCipher.encrypt(clearData, finalBlock);

    // Add buffer to waiting bytes.
    if (outputBuffer.length > 0)
    {
      cipherBuffer.append(outputBuffer);

      // Base64 encode in blocks whose length is a multiple of 3 bytes.
      int blockLength = (cipherBuffer.length() / 3) * 3;
      ByteBuffer2 base64Result = new ByteBuffer2();
      ByteBuffer2 block = new ByteBuffer2();

      if (finalBlock)
        blockLength = cipherBuffer.length();

      block.setBytes(cipherBuffer.getBytes(), blockLength);
      base64Result.setValue(ByteUtil2.toText(ByteUtil2.encodeBase64(block.getBytes(), false)));

      // Remove the used buffer.
      this.removeBytes(cipherBuffer, blockLength);

      // Add encoded result for later use.
      this.appendEncoded(base64Result.getValue());

      // Flush to output sink
      if (this.outputSink != null)
      {
        this.outputSink.writeEvent(0, base64Result.getValue());
      }
      else
        // Add to pending output
        this.pendingOutput.append(base64Result.getValue());
    }
  }

  private void appendEncoded(String hash)
  {
    // The encoded text is collected only at log level 3, where finish writes it to the debug log
    // and then clears it.
    if (this.getLogConfig() != null && this.getLogConfig().getLevel() == 3)
      this.encodedResult.append(hash);
  }

  private void prepareKey(String algName, ByteBuffer2 buffer)
  {
    // Prepare IV
    int ivSize = 0; // IV size in bits
    // Later checks override earlier ones, so GCM wins. The size written is 16 bytes for AES, 8 for
    // DES or 3DES, and 12 for GCM.
    if (isAes())
      ivSize = 128;
    if (this.nameMatches(algName, "DES") || this.nameMatches(algName, "3DES"))
      ivSize = 64;
    if (isGcm())
      ivSize = 96; // GCM

    buffer.clear();
    CodecUtil2.writeEncodedInt(buffer, ivSize / 8); // In Bytes
  }
}
