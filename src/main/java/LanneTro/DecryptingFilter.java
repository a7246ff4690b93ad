/*
 * Decrypts a stream of encoded text and passes the plaintext on. init must run first: it picks
 * AES, DES or another block cipher from the algorithm name, loads the key and sets the header
 * size. Each parse decodes its text through a Pipeline and buffers the bytes. startElement then
 * collects the first blockSize bytes as the cipher's IV and decrypts everything after them.
 * finishParse makes the last call with finalBlock true. Output goes to the parser sink when one is
 * set, otherwise into outBuffer. plainText is kept only for verbose logging.
 */
package LanneTro;

class DecryptingFilter extends AesAlgorithmChecker {
   private NamespaceXmlParser sink;
   private TaggedPair desCipher;
   private ObjectPair aesCipher;
   private GenericBlockCipher otherCipher;
   private int blockSize;
   private TextBuffer inBuffer;
   private TextBuffer headerBuffer;
   private int state5;
   private TextBuffer3 plainText;
   private TextBuffer3 outBuffer;

   public DecryptingFilter() {
      super((TextBuffer)null, new Object());
      this.inBuffer = new TextBuffer();
      this.headerBuffer = new TextBuffer();
      this.plainText = new TextBuffer3();
      this.outBuffer = new TextBuffer3();
   }

   public void init(NamespaceXmlParser parser, TextBuffer key, String algorithm) {
      this.sink = parser;
      this.outBuffer.clear();
      if (parser != null) {
         this.setListener(parser.getLogger());
      }

      this.algorithmSettings.setValue(algorithm);
      this.headerBuffer.clear();
      this.plainText.clear();
      this.logDebug("Starting to decrypt data.");
      this.logDebug(formatMessage("Algorithm: {0}.", algorithm));
      this.state5 = 0;
      // The key size defaults to 128. AES256 is checked after AES192, so a name containing both
      // picks 256.
      if (this.isAes()) {
         this.aesCipher = new ObjectPair((TextBuffer)null, new Object());
         int keySize = 128;
         if (nameContains(this.algorithmSettings.getValue(), "AES192")) {
            keySize = 192;
         }

         if (nameContains(this.algorithmSettings.getValue(), "AES256")) {
            keySize = 256;
         }

         this.aesCipher.setKeySize(keySize);
         this.aesCipher.setKey(key.toBytes());
         this.blockSize = 16;
         // GCM uses a 12-byte leading header instead of 16, with AEAD on and a 128-bit tag.
         if (this.isAesGcm()) {
            this.blockSize = 12;
            this.aesCipher.setAead(true);
            this.aesCipher.setTagLength(128);
            this.aesCipher.setMode(6);
         }
      } else if (nameMatches(this.algorithmSettings.getValue(), "DES")) {
         this.desCipher = new TaggedPair((TextBuffer)null, new Object());
         this.desCipher.setKey(key.toBytes());
         this.blockSize = 8;
      } else {
         this.otherCipher = new GenericBlockCipher((TextBuffer)null, new Object());
         this.otherCipher.setKey(key.toBytes());
         this.blockSize = 8;
      }

   }

   @Override
   public void parse(String text) {
      // The cipher sees the Pipeline's decoded bytes (mode 1), not the raw text.
      Pipeline decoder = new Pipeline((TextBuffer)null, syncObject);
      decoder.setInput(ByteUtils.stringToBytes(text));
      decoder.setMode(1);
      decoder.run();
      this.inBuffer.appendBytes(decoder.getOutput());
      this.startElement(false);
   }

   @Override
   public void finishParse() {
      this.startElement(true);
      this.logDebug("Decrypting finished.");
      this.logVerbose(formatMessage("Decrypt result: {0}", this.plainText.toText()));
   }

   private void startElement(boolean finalBlock) {
      int available = this.inBuffer.length();
      TextBuffer chunk = new TextBuffer();
      chunk.assignBytesLimit(this.inBuffer.toBytes(), available);
      // Keeping the range from the full length empties inBuffer, since all of its content has
      // moved into chunk.
      this.inBuffer.keepRange(available, this.inBuffer.length());
      switch(this.state5) {
      case 0:
         // The leading block of the input is collected first and handed to the cipher before decrypting.
         int needed = chunk.length() > this.blockSize - this.headerBuffer.length() ? this.blockSize - this.headerBuffer.length() : chunk.length();
         if (needed > 0) {
            this.headerBuffer.appendBytesLimit(chunk.toBytes(), needed);
            chunk.keepRange(needed, chunk.length());
         }

         // While the header is short, input is held back; a final call with a short header
         // decrypts nothing.
         if (this.headerBuffer.length() != this.blockSize) {
            return;
         }

         this.cipherUpdate(this.headerBuffer.toBytes());
         this.state5 = 1;
      // Case 0 has no break, so once the IV is set, the rest of the same chunk is decrypted in
      // this call.
      case 1:
         this.decryptBytes(chunk.toBytes(), finalBlock);
      default:
      }
   }

   private void cipherUpdate(byte[] iv) {
      if (this.isAes()) {
         this.aesCipher.setIv(iv);
      } else if (nameMatches(this.algorithmSettings.getValue(), "DES")) {
         this.desCipher.setIv(iv);
      } else {
         this.otherCipher.setIv(iv);
      }

   }

   /**
    * Picks the cipher by the same name test as init and cipherUpdate, so the algorithm must not
    * change between init and decryption.
    */
   private void decryptBytes(byte[] input, boolean finalBlock) {
      Object unused = null;
      byte[] output;
      if (this.isAes()) {
         output = this.aesCipher.decrypt(input, finalBlock);
      } else if (nameMatches(this.algorithmSettings.getValue(), "DES")) {
         output = this.desCipher.decrypt(input, finalBlock);
      } else {
         output = this.otherCipher.decrypt(input, finalBlock);
      }

      // Empty cipher output produces no callback and no log entry.
      if (output.length > 0) {
         this.logPlaintext(output);
         if (this.sink != null) {
            this.sink.handleText(0, ByteUtils.bytesToString(output));
         } else {
            // Without a sink, text accumulates in outBuffer, which only init clears.
            this.outBuffer.append(ByteUtils.bytesToString(output));
         }
      }

   }

   private void logPlaintext(byte[] output) {
      // Plaintext is only kept when the log level is 3.
      if (this.getLogger() != null && this.getLogger().getLevel() == 3) {
         this.plainText.append(ByteUtils.bytesToString(output));
      }

   }
}
