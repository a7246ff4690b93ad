package LanneTro;

/**This class is used to decrypt the input data while we are receiving data.
 */
class DecryptStream extends AesAlgorithmChecker {
  private ProcessorBase consumer;
  private TaggedPair desCipher;
  private ObjectPair aesCipher;
  private GenericBlockCipher streamCipher;
  private int blockSize;
  private ByteBufferWriter inputBuffer = new ByteBufferWriter();
  private ByteBufferWriter blockBuffer = new ByteBufferWriter();
  /**
   * While state is 0, incoming bytes fill blockBuffer until blockSize bytes are there; those bytes
   * become the IV.
   */
  private int state; // 0 collecting the first block, 1 decrypting.
  private TextBuilder resultBuffer = new TextBuilder();
  private TextBuilder plainBuffer = new TextBuilder();

  /**
   * the constructor.
   */
  public DecryptStream() {
    super(null, new Object());
  }

  /**
   * Init this to decrypt the data
   * @param consumer the pipe that receive the decrypted data
   * @param input the key data
   * @param algorithm the algorithm used to decrypt the data
   */
  public void init(ProcessorBase consumer, ByteBufferWriter input, String algorithm) {
    this.consumer = consumer;
    this.plainBuffer.clear();
    if (consumer != null)
      this.setListener(consumer.getContext());
    this.algorithmSettings.setValue(algorithm);
    this.blockBuffer.clear();
    this.resultBuffer.clear();
    this.log("Starting to decrypt data.");
    this.log(this.formatMessage("Algorithm: {0}.", algorithm));
    this.state = 0;
    //now let's init the cipher
    if (this.isAes()) { //Rijndael
      this.aesCipher = new ObjectPair(null, new Object());
      // The default key size is 128; the AES256 check comes last, so it wins if a name contains
      // both markers.
      int keySize = 128;
      if (nameContains(this.algorithmSettings.getValue(), "AES192"))
        keySize = 192;
      if (nameContains(this.algorithmSettings.getValue(), "AES256"))
        keySize = 256;
      this.aesCipher.setKeySize(keySize);
      this.aesCipher.setKey(input.getBytes());

      this.blockSize = 16;
      if (this.isAesGcm()) { // AEAD
        // In AEAD mode the first 12 bytes are the nonce, and the tag length is given in bits (128
        // bits = 16 bytes).
        this.blockSize = 12; // iv
        this.aesCipher.setAead(true);
        this.aesCipher.setTagLength(128); // tagLength
        this.aesCipher.setMode(6);
      }
    } else if (nameMatches(this.algorithmSettings.getValue(), "DES")) {
      this.desCipher = new TaggedPair(null, new Object());
      this.desCipher.setKey(input.getBytes());
      this.blockSize = 8;
    } else {
      this.streamCipher = new GenericBlockCipher(null, new Object());
      this.streamCipher.setKey(input.getBytes());
      this.blockSize = 8;
    }
  }

  /**
   * Converts the input text to bytes, buffers them and decrypts what can be decrypted.
   * @param s the input data
   */
  @Override
  public void update(String s) {
    // The input text passes through HmacEngine in mode 1 before it is buffered. The buffered data
    // is its output, not the raw text.
    HmacEngine digest = new HmacEngine(null, syncObject);
    digest.setInput(StringUtil3.toBytes(s));
    digest.setMode(1);
    digest.run();
    this.inputBuffer.append(digest.getOutput());

    this.processBlocks(false);
  }

  /**
   * finish this engine. The buffered data is processed as the last block.
   */
  @Override
  public void finish() {
    this.processBlocks(true);
    this.log("Decrypting finished.");
    this.logDetail(this.formatMessage("Decrypt result: {0}", this.resultBuffer.getText()));
  }

  /**
   * Process the buffered data. The first block initializes the cipher, the rest is decrypted.
   */
  private void processBlocks(boolean lastBlock) {
    int msgLen = this.inputBuffer.size();
    ByteBufferWriter data = new ByteBufferWriter();
    data.set(this.inputBuffer.getBytes(), msgLen);

    // All buffered input moves into data, so inputBuffer is empty after every call.
    this.inputBuffer.removeFirst(msgLen);

    boolean isProcessing = false;

    switch (state) {
      case 0: // Initializing state
        // Only initialize the cipher after we got the first block
        int initCount = data.size() > (blockSize - blockBuffer.size()) ? (blockSize - blockBuffer.size()) : data.size();
        if (initCount > 0) {
          blockBuffer.append(data.getBytes(), initCount);
          data.removeFirst(initCount);
        }
        if (blockBuffer.size() == blockSize) {
          // Init here
          this.feedCipher(blockBuffer.getBytes());
          state = 1;
          isProcessing = true;
        }
        break;
      case 1:
        isProcessing = true;
        break;
      default:
        break;
    }

    // In state 0, bytes are decrypted only once the IV is complete. If finish comes before a full
    // IV arrives, nothing is decrypted at all.
    if (isProcessing)
      this.decryptChunk(data.getBytes(), lastBlock);
  }

  private void feedCipher(byte[] iv) {
    if (this.isAes()) { // Rijndael DEC
      this.aesCipher.setIv(iv);
    } else if (nameMatches(this.algorithmSettings.getValue(), "DES")) {
      this.desCipher.setIv(iv);
    } else {
      this.streamCipher.setIv(iv);
    }
  }

  /**
   * Decrypt the cipher block.
   *
   * @param buffer the data to process.
   */
  private void decryptChunk(byte[] buffer, boolean lastBlock) {
    byte[] data = null;
    if (this.isAes()) { // Rijndael DEC
      data = this.aesCipher.decrypt(buffer, lastBlock);
    } else if (nameMatches(this.algorithmSettings.getValue(), "DES")) {
      data = this.desCipher.decrypt(buffer, lastBlock);
    } else {
      data = this.streamCipher.decrypt(buffer, lastBlock);
    }
    // With no consumer, the plain text collects in plainBuffer; resultBuffer grows only for
    // context type 3.
    if (data.length > 0) {
      this.appendResult(data);
      if (this.consumer != null)
        this.consumer.write(0, StringUtil3.toText(data));
      else
        this.plainBuffer.append(StringUtil3.toText(data));
    }
  }

  private void appendResult(byte[] data) {
    if (this.getContext() != null && this.getContext().getLevel() == 3)
      this.resultBuffer.append(StringUtil3.toText(data));
  }
}
