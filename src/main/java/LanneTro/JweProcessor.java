/*
 * Encrypts, decrypts and parses JWE tokens in compact serialization. encrypt, decrypt and parse
 * each open the input and output streams, do their work on the shared JweContainer and then close
 * the streams in a finally block. Encryption picks a key-management path from the header algorithm
 * (RSA, direct, AES key wrap, AES-GCM key wrap, PBES2 or ECDH), and each path runs ContentCipher
 * with the content key. Decryption first splits the token and fills the container and
 * headerEntries from the decoded header, then takes the same path in reverse. Header members and
 * results reach an optional RecordSink3 listener.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class JweProcessor extends CryptoBase2 {
   /**
    * Holds the header, encrypted key, IV, ciphertext and tag shared by every encrypt, decrypt and
    * parse step; it is reused across calls and reset by clearState.
    */
   private JweContainer jwe;
   private TextBuilder inputBuffer;
   private TextBuilder outputBuffer;
   private TextBuilder inputFileName;
   private TextBuilder outputFileName;
   private ByteBufferWriter keyBytes;
   private TextBuilder keyPassword;
   /**
    * Set to false by clearState; while false, openStreams refuses to replace an existing output
    * file.
    */
   private boolean overwrite;
   private CertificateInfo3 certificate;
   private Vector headerEntries;
   /**
    * Byte count from InputStream.available() taken in openStreams, or -1 when that call throws.
    */
   private long inputAvailable;
   private long bytesCounted;
   /**
    * Algorithm last passed to setEncryptionAlgorithm; StrictValidation compares the decrypted
    * token's header against it.
    */
   private int expectedEncryptionAlgorithm;
   private int expectedContentEncryptionAlgorithm;
   /**
    * True when openStreams created the input stream itself, so closeStreams must close it and drop
    * the reference.
    */
   private boolean closeInput;
   private boolean closeOutput;
   private InputStream inputStream;
   private OutputStream outputStream;
   /**
    * Decides whether closeStreams also closes a stream that was already set when openStreams ran;
    * defaults to true and can be changed through processProperty.
    */
   private boolean closeInputAfterProcess;
   private boolean closeOutputAfterProcess;
   /**
    * Null unless the constructor's first argument is a RecordSink3, in which case every notify
    * call is forwarded to it.
    */
   protected RecordSink3 listener;
   /**
    * Encoding code passed to CodecUtil.applyEncoding to turn keyBytes into raw key material for
    * the direct and AES key-wrap paths.
    */
   private int keyEncoding;
   /**
    * 0 selects compact serialization; writeSerialized rejects any other value with 116, and
    * parseSerialized sets it to match the token it reads.
    */
   private int serializationMethod;
   private int pbes2SaltLength;
   private int pbes2Count;
   private boolean strictValidation;

   /**
    * Builds empty buffers and then calls clearState. The settings assigned after clearState
    * (serialization method, key encoding, PBES2 salt length and count, strict validation) are not
    * touched by clearState, so reset() keeps their current values rather than these defaults.
    */
   public JweProcessor(Object listenerObject, Object owner) {
      super(owner);
      this.jwe = new JweContainer();
      this.inputBuffer = new TextBuilder();
      this.outputBuffer = new TextBuilder();
      this.inputFileName = new TextBuilder();
      this.outputFileName = new TextBuilder();
      this.keyBytes = new ByteBufferWriter();
      this.keyPassword = new TextBuilder();
      this.certificate = null;
      this.headerEntries = new Vector();
      this.closeInput = false;
      this.closeOutput = false;
      this.inputStream = null;
      this.outputStream = null;
      this.closeInputAfterProcess = true;
      this.closeOutputAfterProcess = true;
      this.listener = null;
      // Any other listener type is ignored and leaves listener null, which silences onResult and
      // both notify methods.
      if(listenerObject instanceof RecordSink3) {
         this.listener = (RecordSink3)listenerObject;
      }

      this.clearState();
      this.serializationMethod = 0;
      this.keyEncoding = 0;
      this.pbes2SaltLength = 16;
      this.pbes2Count = 1000;
      this.strictValidation = false;
   }

   public void setInput(byte[] data) {
      this.inputBuffer.setBytes(data);
   }

   public void setInput(String text) {
      this.inputBuffer.setText(text);
   }

   /**
    * The payload to encrypt, or the token to decrypt or parse.
    */
   public TextBuilder getPayload() {
      return this.inputBuffer;
   }

   /**
    * Reads the same input buffer as getPayload, as text; encrypt writes its token to the output,
    * not here.
    */
   public String getCompactToken() {
      return this.inputBuffer.getText();
   }

   /**
    * Filled only by closeStreams, from the in-memory output stream that openStreams creates when
    * no output file or stream is set.
    */
   public byte[] getOutput() {
      return this.outputBuffer.getBytes();
   }

   public String getKeyId() {
      return this.jwe.header.getKid();
   }

   public void setKeyId(String keyId) {
      this.jwe.header.setKid(keyId);
   }

   public int getCompressionAlgorithm() {
      // Maps the header's zip string back to a code: empty gives 0, "DEF" gives 1, and anything
      // else throws 102.
      return this.compressionCode(this.jwe.header.getZip());
   }

   public void setCompressionAlgorithm(int algorithm) {
      String zip = this.compressionName(algorithm);
      this.jwe.header.setZip(zip);
   }

   public int getContentEncryptionAlgorithm() {
      return this.jwe.header.getEncryptionId();
   }

   public void setContentEncryptionAlgorithm(int algorithm) {
      // Also recorded as the expected value so a later decrypt with StrictValidation on can reject
      // tokens that use a different content algorithm.
      this.expectedContentEncryptionAlgorithm = algorithm;
      this.jwe.header.setEncryptionId(algorithm);
   }

   public int getEncryptionAlgorithm() {
      return this.jwe.header.getAlgorithm();
   }

   public void setEncryptionAlgorithm(int algorithm) {
      this.expectedEncryptionAlgorithm = algorithm;
      this.jwe.header.setAlgorithmId(algorithm);
   }

   public String getKeyPassword() {
      return this.keyPassword.getString();
   }

   public void setKeyPassword(String password) {
      this.keyPassword.setString(password);
   }

   public byte[] getKey() {
      return this.keyBytes.getBytes();
   }

   public void setKey(byte[] key) {
      this.keyBytes.setBytes(key);
   }

   /**
    * Returns the live vector; doParse and doDecrypt clear and refill it from the token header, and
    * encrypt copies it into the header as extra members.
    */
   public Vector getHeaders() {
      return this.headerEntries;
   }

   public void setCertificate(CertificateInfo3 cert) {
      this.certificate = cert;
   }

   public void reset() {
      // Clears buffers, key material, header and expected algorithms, but not the properties held
      // only in fields set by processProperty.
      this.clearState();
   }

   public void encrypt() {
      this.doEncrypt();
   }

   public void decrypt() {
      this.doDecrypt();
   }

   public void parse() {
      this.doParse();
   }

   public void addHeaderEntry(String name, String value, int dataType) {
      // Entries added here go into the header only when encrypt next runs, through
      // setExtraHeaders.
      JoseBase.addEntry(this.headerEntries, name, value, dataType);
   }

   @Override
   protected String processProperty(ConnectionOption param) throws ConfigException {
      // Each branch follows one rule: a key-only option returns the current value as a string,
      // otherwise the value is stored and the method falls through to return "".
      if(param.matchesKey("SerializationMethod")) {
         if(param.isKeyOnly()) {
            return "" + this.serializationMethod;
         }

         this.serializationMethod = param.getInt();
      } else if(param.matchesKey("PBES2Count")) {
         if(param.isKeyOnly()) {
            return "" + this.pbes2Count;
         }

         this.pbes2Count = param.getInt();
      } else if(param.matchesKey("PBES2SaltLength")) {
         if(param.isKeyOnly()) {
            return "" + this.pbes2SaltLength;
         }

         this.pbes2SaltLength = param.getInt();
      } else if(param.matchesKey("CloseInputStreamAfterProcess")) {
         if(param.isKeyOnly()) {
            return "" + this.closeInputAfterProcess;
         }

         this.closeInputAfterProcess = param.getBoolean();
      } else if(param.matchesKey("CloseOutputStreamAfterProcess")) {
         if(param.isKeyOnly()) {
            return "" + this.closeOutputAfterProcess;
         }

         this.closeOutputAfterProcess = param.getBoolean();
      } else if(param.matchesKey("CompressionAlgorithm")) {
         if(param.isKeyOnly()) {
            return "" + this.getCompressionAlgorithm();
         }

         // Goes through setCompressionAlgorithm, so values other than 0 and 1 throw 102 instead of
         // being stored.
         this.setCompressionAlgorithm(param.getInt());
      } else if(param.matchesKey("PartyUInfo")) {
         if(param.isKeyOnly()) {
            return this.jwe.header.getPartyU();
         }

         this.jwe.header.setPartyU(param.getRawValue());
      } else if(param.matchesKey("PartyVInfo")) {
         if(param.isKeyOnly()) {
            return this.jwe.header.getPartyV();
         }

         this.jwe.header.setPartyV(param.getRawValue());
      } else if(param.matchesKey("StrictValidation")) {
         if(param.isKeyOnly()) {
            return "" + this.strictValidation;
         }

         this.strictValidation = param.getBoolean();
      } else if(param.matchesKey("KeyEncoding")) {
         if(param.isKeyOnly()) {
            return "" + this.keyEncoding;
         }

         this.keyEncoding = param.getInt();
      } else {
         // RawHeader is read-only: a key-only request returns the header's JSON text, while
         // setting it or any unknown key is passed to the base class.
         if(!param.matchesKey("RawHeader") || !param.isKeyOnly()) {
            return super.processProperty(param);
         }

         return "" + this.jwe.header.toString();
      }

      return "";
   }

   /**
    * Does not touch the stream fields, so streams left open because closeInput or closeOutput was
    * false stay in place for the next call.
    */
   private void clearState() throws ConfigException {
      this.jwe.reset();
      this.inputBuffer.clear();
      this.outputBuffer.clear();
      this.inputFileName.clear();
      this.outputFileName.clear();
      this.keyBytes.reset();
      this.keyPassword.clear();
      this.headerEntries.clear();
      this.overwrite = false;
      this.closeInput = false;
      this.closeOutput = false;
      this.certificate = null;
      this.inputAvailable = 0L;
      this.bytesCounted = 0L;
      this.expectedContentEncryptionAlgorithm = 0;
      this.expectedEncryptionAlgorithm = 0;
   }

   /**
    * Clears the counters, then opens the input from inputStream if set, else from the named file,
    * else from the input buffer; the output is chosen the same way, with an in-memory stream as
    * the last choice.
    */
   private void openStreams() {
      this.bytesCounted = 0L;
      this.inputAvailable = 0L;
      // The existence check runs only when a file is about to be created, so a preset outputStream
      // is never blocked by it.
      if(this.outputStream == null && this.outputFileName.length() > 0 && !this.overwrite && CodecUtil.fileExists(this.outputFileName.getString())) {
         throw new ConfigException(107, "OutputFile already exists and Overwrite is False.");
      } else {
         this.closeOutput = false;
         this.closeInput = false;
         if(this.inputStream == null) {
            this.closeInput = true;
            if(this.inputFileName.length() > 0) {
               try {
                  this.inputStream = new FileInputStream(this.inputFileName.getString());
               } catch (FileNotFoundException e) {
                  throw new ConfigException(305, "An I/O exception has occurred: " + ConfigException.describe(e));
               }
            } else {
               this.inputStream = new ByteArrayInputStream(this.inputBuffer.getBytes());
            }
         } else {
            // Streams that were already present are closed only if the matching after-process
            // option allows it.
            this.closeInput = this.closeInputAfterProcess;
         }

         try {
            this.inputAvailable = (long)this.inputStream.available();
         } catch (IOException e) {
            this.inputAvailable = -1L;
         }

         if(this.outputStream == null) {
            this.closeOutput = true;
            if(this.outputFileName.length() > 0) {
               try {
                  this.outputStream = new FileOutputStream(this.outputFileName.getString());
               } catch (FileNotFoundException e) {
                  throw new ConfigException(306, "An I/O exception has occurred: " + ConfigException.describe(e));
               }
            } else {
               // An in-memory output is always marked for closing, which is what lets closeStreams
               // copy its bytes into outputBuffer.
               this.outputStream = new ByteArrayOutputStream();
            }
         } else {
            this.closeOutput = this.closeOutputAfterProcess;
         }

      }
   }

   /**
    * Runs from the finally block of every operation, so it executes after failures too.
    */
   private void closeStreams() {
      try {
         if(this.closeInput && this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
         }

         if(this.closeOutput && this.outputStream != null) {
            // The bytes must be copied before close, since the stream reference is dropped right
            // after.
            if(this.outputStream instanceof ByteArrayOutputStream) {
               this.outputBuffer.setBytes(((ByteArrayOutputStream)this.outputStream).toByteArray());
            }

            this.outputStream.close();
            this.outputStream = null;
         }

      } catch (IOException e) {
         throw new ConfigException(304, "Error writing data.");
      }
   }

   /**
    * Validates the inputs for the chosen algorithm before openStreams, so a missing certificate,
    * key or password fails with 110, 109 or 108 without any stream being opened.
    */
   private void doEncrypt() {
      if((!this.jwe.header.isRsa() && !this.jwe.header.isEcdh()) || this.hasCertificate()) {
         // Direct, AES key wrap and AES-GCM key wrap all need key bytes; an empty key gives 109.
         if((this.jwe.header.isDirect() || this.jwe.header.isAesGcmKw() || this.jwe.header.isAesKw()) && this.keyBytes.size() <= 0) {
            throw new ConfigException(109, "Key must be set for the selected algorithm.");
         } else if(this.jwe.header.isPbes2() && this.keyPassword.length() <= 0) {
            throw new ConfigException(108, "KeyPassword must be set for the selected algorithm.");
         } else {
            this.openStreams();

            try {
               this.encryptWithHeader(this.jwe);
               this.writeSerialized(this.jwe);
            } finally {
               this.closeStreams();
            }

         }
      } else {
         throw new ConfigException(110, "Certificate (or RecipientCert) must be set for the selected algorithm.");
      }
   }

   /**
    * Reads the whole input into memory, parses it into jwe, then decrypts it to the output stream.
    */
   private void doDecrypt() {
      this.openStreams();

      try {
         TextBuilder data = new TextBuilder();
         JweIo.copyStream(this.inputStream, data);
         this.parseSerialized(data.getString(), this.jwe);
         this.decryptWithHeader(this.jwe);
      } finally {
         this.closeStreams();
      }

   }

   /**
    * Does the same reading and parsing as decrypt but stops there, leaving the header values,
    * headerEntries and listener events as the result.
    */
   private void doParse() {
      this.openStreams();

      try {
         TextBuilder data = new TextBuilder();
         JweIo.copyStream(this.inputStream, data);
         this.parseSerialized(data.getString(), this.jwe);
      } finally {
         this.closeStreams();
      }

   }

   /**
    * Copies the whole payload into memory first, then attaches headerEntries to the header so
    * every branch encrypts with the same extra members.
    */
   private void encryptWithHeader(JweContainer container) {
      TextBuilder payload = new TextBuilder();
      JweIo.copyStream(this.inputStream, payload);
      this.jwe.header.setExtraHeaders(this.headerEntries);
      if(container.header.isRsa()) {
         encryptRsaKey(this.certificate, payload.getBytes(), container);
      } else if(container.header.isDirect()) {
         ByteBufferWriter key = new ByteBufferWriter();
         // The symmetric key is decoded through keyEncoding first; PBES2 uses the password as
         // given.
         CodecUtil.applyEncoding(this.keyBytes, this.keyEncoding, key);
         encryptDirect(key.getBytes(), payload.getBytes(), container);
      } else if(!container.header.isAesKw() && !container.header.isAesGcmKw()) {
         if(container.header.isPbes2()) {
            // Writes the configured iteration count into the header so encryptPbes2 reads it from
            // there and the token carries it.
            container.header.setP2c(this.pbes2Count);
            encryptPbes2(this.keyPassword.getString(), this.pbes2SaltLength, payload.getBytes(), container);
         } else {
            // Any algorithm that matches none of the earlier checks ends here and raises 104.
            if(!container.header.isEcdh()) {
               throw new ConfigException(104, "Unsupported EncryptionAlgorithm.");
            }

            encryptEcdh(this.certificate, payload.getBytes(), container);
         }
      } else {
         ByteBufferWriter key = new ByteBufferWriter();
         CodecUtil.applyEncoding(this.keyBytes, this.keyEncoding, key);
         encryptAesKw(key.getBytes(), payload.getBytes(), container);
      }

   }

   /**
    * With StrictValidation on, the header's algorithms must equal the ones last set on this
    * object; after reset those are 0, so a token must then also use 0 to pass.
    */
   private void decryptWithHeader(JweContainer container) {
      Object unused = null;
      if(this.strictValidation) {
         if(container.header.getAlgorithm() != this.expectedEncryptionAlgorithm) {
            throw new ConfigException(115, "Error decrypting: Invalid EncryptionAlgorithm.");
         }

         if(container.header.getEncryptionId() != this.expectedContentEncryptionAlgorithm) {
            throw new ConfigException(115, "Error decrypting: Invalid ContentEncryptionAlgorithm.");
         }
      }

      byte[] plaintext;
      if(container.header.isRsa()) {
         plaintext = unwrapKeyRsa(this.certificate, container);
      } else if(container.header.isDirect()) {
         ByteBufferWriter key = new ByteBufferWriter();
         CodecUtil.applyEncoding(this.keyBytes, this.keyEncoding, key);
         plaintext = decryptDirect(key.getBytes(), container);
      } else if(!container.header.isAesKw() && !container.header.isAesGcmKw()) {
         if(container.header.isPbes2()) {
            plaintext = decryptPbes2(this.keyPassword.getString(), container);
            // Keeps the token's iteration count, so a later encrypt on this object reuses it
            // unless PBES2Count is set again.
            this.pbes2Count = container.header.getP2c();
         } else {
            if(!container.header.isEcdh()) {
               throw new ConfigException(104, "Unsupported EncryptionAlgorithm.");
            }

            plaintext = decryptEcdh(this.certificate, container);
         }
      } else {
         ByteBufferWriter key = new ByteBufferWriter();
         CodecUtil.applyEncoding(this.keyBytes, this.keyEncoding, key);
         plaintext = decryptAesKw(key.getBytes(), container);
      }

      try {
         // A null result writes nothing, leaving an empty output.
         if(plaintext != null) {
            this.outputStream.write(plaintext, 0, plaintext.length);
         }

      } catch (IOException e) {
         throw new ConfigException(e, 112, "Error writing data.");
      }
   }

   // Compact serialization: header.encryptedKey.iv.ciphertext.tag
   private void writeSerialized(JweContainer container) {
      TextBuilder out = new TextBuilder();
      // Empty encrypted key, IV or tag segments still keep their dots; for example a result with
      // no encrypted key yields header..iv.ciphertext.tag. The ciphertext is encoded even when
      // empty.
      if(this.serializationMethod == 0) {
         container.header.encodeTo(out);
         out.appendChar('.');
         if(container.encryptedKey.length() > 0) {
            CodecUtil.compressTo(container.encryptedKey.getBytes(), 0, container.encryptedKey.length(), out);
         }

         out.appendChar('.');
         if(container.iv.length() > 0) {
            CodecUtil.compressTo(container.iv.getBytes(), 0, container.iv.length(), out);
         }

         out.appendChar('.');
         CodecUtil.compressTo(container.ciphertext.getBytes(), 0, container.ciphertext.length(), out);
         out.appendChar('.');
         if(container.authTag.length() > 0) {
            CodecUtil.compressTo(container.authTag.getBytes(), 0, container.authTag.length(), out);
         }

         try {
            this.outputStream.write(out.getBytes(), 0, out.length());
         } catch (IOException e) {
            throw new ConfigException(e, 112, "Error writing data.");
         }
      } else {
         throw new ConfigException(116, "JSON Serialization is not supported.");
      }
   }

   private void parseSerialized(String text, JweContainer container) {
      // Empty input raises 116 before splitting.
      if(lengthOf(text) <= 0) {
         throw new ConfigException(116, "No data to parse.");
      } else {
         ArgumentList parts = new ArgumentList();
         JweIo.splitInto(text, parts);
         // Exactly five dot-separated parts are taken as compact form; each binary part is decoded
         // into the container after clearing the previous value.
         if(parts.size() == 5) {
            this.serializationMethod = 0;
            this.parseCompactHeader(parts.getItem(0), container.header);
            container.encryptedKey.clear();
            CodecUtil.decompressStringTo(parts.getItem(1), container.encryptedKey);
            container.iv.clear();
            CodecUtil.decompressStringTo(parts.getItem(2), container.iv);
            container.ciphertext.clear();
            CodecUtil.decompressStringTo(parts.getItem(3), container.ciphertext);
            container.authTag.clear();
            CodecUtil.decompressStringTo(parts.getItem(4), container.authTag);
            // Checked only after every part has been decoded.
            if(!container.header.criticalHeadersUnderstood()) {
               throw new ConfigException(111, "A header parameter defined as critical is not present.");
            }
         } else {
            // Input with any other part count is run through the JSON reader; invalid JSON gives
            // 101, and valid JSON still raises 116 after serializationMethod is set to 1.
            JsonStreamWriter json = new JsonStreamWriter(this, this);
            json.setPendingName(text);
            json.setFlushOnEnd(true);

            try {
               json.processInput();
            } catch (ConfigException e) {
               throw new ConfigException(101, "Invalid JSON serialized JWE value.");
            }

            this.serializationMethod = 1;
            throw new ConfigException(116, "JSON deserialize is not supported.");
         }
      }
   }

   /**
    * Decodes the header into JSON and walks its members by position, recording each one in
    * headerEntries and the listener before mapping known names onto the header.
    */
   private void parseCompactHeader(String encodedHeader, JoseHeader header) {
      TextBuilder decoded = new TextBuilder();
      this.headerEntries.clear();
      header.reset();
      // Keeps the header exactly as encoded in the token in addition to the decoded members.
      header.setPayload(encodedHeader);
      CodecUtil.decompressStringTo(encodedHeader, decoded);
      int index = 1;
      TextBuilder path = new TextBuilder();
      TextBuilder valueBytes = new TextBuilder();
      JsonStreamWriter json = new JsonStreamWriter(null, new Object());
      json.setPendingName(decoded.getString());
      json.setFlushOnEnd(true);
      json.setStringOptions(1);
      json.setShowXTextForComplexElement(true);
      json.processInput();
      // The first member is addressed absolutely and later ones relative to the last match, as
      // ../[2], ../[3] and so on, until a lookup misses.
      path.setString("/json/[1]");
      boolean found = json.isXPathMatched(path.getString());

      while(found) {
         TextBuilder name = new TextBuilder();
         name.setString(json.getLastChunk());
         // As this loop uses them, getLastChunk gives the member name, getErrorMessage its value
         // and getStackDepth its data type.
         String value = json.getErrorMessage();
         int dataType = json.getStackDepth();
         JoseBase.addEntry(this.headerEntries, name.getString(), value, dataType);
         this.notifyEventWithIndex(name.getString(), value, dataType);
         // An unsupported alg or enc stops parsing at once with 104 or 103, so later members are
         // neither recorded nor notified.
         if(name.matches("alg")) {
            header.setAlgorithm(value);
            if(header.isUnknownAlg()) {
               TextBuilder message = new TextBuilder();
               message.appendString("Unsupported JWE key encryption algorithm ");
               message.appendString(value);
               throw new ConfigException(104, message.getString());
            }
         } else if(name.matches("enc")) {
            header.setEncryption(value);
            if(header.isUnknownEnc()) {
               TextBuilder message = new TextBuilder();
               message.appendString("Unsupported JWE ContentEncryptionAlgorithm.");
               message.appendString(value);
               throw new ConfigException(103, message.getString());
            }
         } else if(name.matches("zip")) {
            header.setZip(value);
         } else if(name.matches("cty")) {
            header.setContentType(value);
         } else if(name.matches("crit")) {
            header.setCritical(value);
         } else if(name.matches("jwk")) {
            header.setJwk(value);
         } else if(name.matches("jku")) {
            header.setJku(value);
         } else if(name.matches("kid")) {
            header.setKid(value);
         } else if(name.matches("typ")) {
            header.setType(value);
         } else if(name.matches("x5c")) {
            header.setX5c(value);
         } else if(name.matches("x5t")) {
            header.setX5t(value);
         } else if(name.matches("x5t#S256")) {
            header.setX5tS256(value);
         } else if(name.matches("x5u")) {
            header.setX5u(value);
         } else if(name.matches("p2s")) {
            // p2s, iv, tag, apu and apv hold encoded binary values; each is decoded into the
            // shared valueBytes buffer, which is cleared first so earlier members do not leak in.
            valueBytes.clear();
            CodecUtil.decompressStringTo(value, valueBytes);
            header.setP2sBytes(valueBytes.getBytes());
         } else if(name.matches("p2c")) {
            // A value Integer.parseInt cannot read throws NumberFormatException rather than a
            // ConfigException.
            header.setP2c(Integer.parseInt(value));
         } else if(name.matches("iv")) {
            valueBytes.clear();
            CodecUtil.decompressStringTo(value, valueBytes);
            header.setIv(valueBytes.getBytes());
         } else if(name.matches("tag")) {
            valueBytes.clear();
            CodecUtil.decompressStringTo(value, valueBytes);
            header.setTag(valueBytes.getBytes());
         } else if(name.matches("apu")) {
            valueBytes.clear();
            CodecUtil.decompressStringTo(value, valueBytes);
            header.setPartyUBytes(valueBytes.getBytes());
         } else if(name.matches("apv")) {
            valueBytes.clear();
            CodecUtil.decompressStringTo(value, valueBytes);
            header.setPartyVBytes(valueBytes.getBytes());
         } else if(name.matches("epk")) {
            // The epk member is passed as the whole JSON reader, still positioned on that member.
            header.setEpkJson(json);
         } else {
            // Unrecognised members are kept in the header with their data type.
            header.addHeader(name.getString(), value, dataType);
         }

         ++index;
         path.setString("../[");
         path.appendInt(index);
         path.appendChar(']');
         found = json.isXPathMatched(path.getString());
      }

      // After all members, one more event reports the key id with the algorithm name.
      this.notifyEvent(header.getKid(), header.getAlgorithmName());
   }

   private String compressionName(int algorithm) {
      // 0 means no zip member (empty string), 1 maps to "DEF", and any other code throws 102.
      if(algorithm == 0) {
         return "";
      } else if(algorithm == 1) {
         return "DEF";
      } else {
         throw new ConfigException(102, "Unsupported compression algorithm.");
      }
   }

   private int compressionCode(String zip) {
      TextBuilder zipName = new TextBuilder();
      zipName.setString(zip);
      if(zipName.length() <= 0) {
         return 0;
      } else if(zipName.matches("DEF")) {
         return 1;
      } else {
         throw new ConfigException(102, "Unsupported compression algorithm.");
      }
   }

   private boolean hasCertificate() {
      return this.certificate != null;
   }

   /**
    * Algorithm 0 turns OAEP off; 1 and 2 turn it on with SHA1 or SHA256; anything else throws 104.
    * Output is kept as raw bytes.
    */
   private static void configureRsa(RsaVerifier rsa, int algorithm) {
      if(algorithm == 0) {
         rsa.setUseOaep(false);
      } else if(algorithm == 1) {
         rsa.setUseOaep(true);
         rsa.setHashId(0);
         rsa.setHashName("SHA1");
      } else {
         if(algorithm != 2) {
            throw new ConfigException(104, "Invalid EncryptionAlgorithm.");
         }

         rsa.setUseOaep(true);
         rsa.setHashId(2);
         rsa.setHashName("SHA256");
      }

      rsa.setOutputEncoded(false);
   }

   /**
    * Builds a content key from the header's key length, encrypts it with the recipient certificate
    * into encryptedKey, then uses the same key for the content.
    */
   private static void encryptRsaKey(CertificateInfo3 cert, byte[] payload, JweContainer container) {
      TextBuilder contentKey = new TextBuilder();
      CodecUtil.writeIntBytes(contentKey, container.header.getKeyLength());
      RsaVerifier rsa = new RsaVerifier(null, new Object());
      rsa.setEncryptCertificate(cert);
      configureRsa(rsa, container.header.getAlgorithm());
      rsa.setInput(contentKey.getBytes());
      rsa.encrypt();
      container.encryptedKey.setBytes(rsa.getOutput());
      ContentCipher cipher = new ContentCipher();
      cipher.process(contentKey.getBytes(), payload, container);
   }

   /**
    * Decrypts encryptedKey with the certificate's key and uses the result as the content key for
    * ContentCipher.
    */
   private static byte[] unwrapKeyRsa(CertificateInfo3 cert, JweContainer container) {
      TextBuilder contentKey = new TextBuilder();
      int algorithm = container.header.getAlgorithm();
      RsaVerifier rsa = new RsaVerifier(null, new Object());
      rsa.setCertificate(cert);
      configureRsa(rsa, algorithm);
      rsa.setInput(container.encryptedKey.getBytes());

      try {
         rsa.decrypt();
         contentKey.setBytes(rsa.getOutput());
      } catch (ConfigException e) {
         // Only algorithm 0 swallows the failure; every other RSA variant rethrows it.
         if(algorithm != 0) {
            throw e;
         }
      }

      // For RSA1_5 a failed unwrap falls back to a generated key
      if(algorithm == 0 && contentKey.length() == 0) {
         CodecUtil.writeIntBytes(contentKey, container.header.getKeyLength());
      }

      ContentCipher cipher = new ContentCipher();
      return cipher.process(contentKey.getBytes(), container);
   }

   /**
    * Builds the inputs for KdfBuilder from length-prefixed fields: algorithm name, PartyUInfo,
    * PartyVInfo and the key size in bits. Algorithm 7 takes its length and name from the content
    * encryption; 8, 9 and 10 use 16, 24 and 32 bytes with the algorithm name; any other id leaves
    * keyLength at 0.
    */
   private static void deriveEcdhKey(EccKeyParams privateKey, EccKeyParams publicKey, JweContainer container, TextBuilder result) {
      int keyLength = 0;
      TextBuilder algorithmName = new TextBuilder();
      int algorithm = container.header.getAlgorithm();
      if(algorithm == 7) {
         keyLength = container.header.getKeyLength();
         algorithmName.setString(container.header.getEncryptionName());
      } else {
         if(algorithm == 8) {
            keyLength = 16;
         } else if(algorithm == 9) {
            keyLength = 24;
         } else if(algorithm == 10) {
            keyLength = 32;
         }

         algorithmName.setString(container.header.getAlgorithmName());
      }

      ByteBufferWriter algorithmIdInfo = new ByteBufferWriter();
      byte[] nameLength = new byte[4];
      // Each field starts with a 4-byte big-endian length; for a 7-byte name the prefix is 00 00
      // 00 07.
      writeBigEndianInt(algorithmName.length(), nameLength, 0);
      algorithmIdInfo.appendBytes(nameLength);
      algorithmIdInfo.append(algorithmName.getBytes(), algorithmName.length());
      byte[] partyU = container.header.getPartyUBytes();
      byte[] partyV = container.header.getPartyVBytes();
      ByteBufferWriter partyUInfo = new ByteBufferWriter();
      byte[] lengthBytes = new byte[4];
      writeBigEndianInt(partyU.length, lengthBytes, 0);
      partyUInfo.appendBytes(lengthBytes);
      partyUInfo.appendBytes(partyU);
      ByteBufferWriter partyVInfo = new ByteBufferWriter();
      writeBigEndianInt(partyV.length, lengthBytes, 0);
      partyVInfo.appendBytes(lengthBytes);
      partyVInfo.appendBytes(partyV);
      byte[] suppPubInfo = new byte[4];
      // Key size in bits; 16 bytes gives 128, written as 00 00 00 80.
      writeBigEndianInt(keyLength * 8, suppPubInfo, 0);
      KdfBuilder kdf = new KdfBuilder(null, new Object());
      kdf.setAlgorithmId(algorithmIdInfo.getBytes());
      kdf.setPartyU(partyUInfo.getBytes());
      kdf.setPartyV(partyVInfo.getBytes());
      kdf.setSuppPubInfo(suppPubInfo);
      kdf.setSuppPrivInfo((byte[])null);
      kdf.setDigestId(13);
      kdf.setPrivateKey(privateKey);
      kdf.setPublicKey(publicKey);
      kdf.compute();
      // Keeps only the first keyLength bytes of the KDF output.
      result.setBytes(kdf.getOutput(), keyLength);
   }

   /**
    * Any failure reading the certificate becomes 110; when allowPublicOnly is false a key without
    * its private part is also refused with 110.
    */
   private static EccKeyParams loadPublicKey(CertificateInfo3 cert, boolean allowPublicOnly) {
      Object unused = null;

      EccKeyParams key;
      try {
         key = JweIo.createResult(cert);
      } catch (ConfigException e) {
         throw new ConfigException(110, "Missing or invalid certificate.");
      }

      if(!allowPublicOnly && key.isPublicOnly()) {
         throw new ConfigException(110, "Certificate must have private key.");
      } else {
         return key;
      }
   }

   /**
    * Creates an ephemeral key pair on the recipient key's curve and derives a shared key from it.
    * Algorithm 7 uses that key as the content key and leaves encryptedKey empty; other ids wrap a
    * new content key with it.
    */
   private static void encryptEcdh(CertificateInfo3 cert, byte[] payload, JweContainer container) {
      EccKeyParams recipientKey = loadPublicKey(cert, true);
      KdfBuilder kdf = new KdfBuilder(null, new Object());
      kdf.setCurveId(recipientKey.getPointFormat());
      kdf.generateKeyPair();
      EccKeyParams ephemeralKey = kdf.getEphemeralKey();
      EccKeyParams epk = new EccKeyParams();
      // The ephemeral key is copied into its own object before being stored as the header's epk.
      epk.copyFrom(ephemeralKey);
      TextBuilder derivedKey = new TextBuilder();
      deriveEcdhKey(ephemeralKey, recipientKey, container, derivedKey);
      TextBuilder contentKey = new TextBuilder();
      if(container.header.getAlgorithm() == 7) {
         contentKey.appendBuilder(derivedKey);
         container.encryptedKey.clear();
      } else {
         TextBuilder wrappingKey = new TextBuilder();
         CodecUtil.writeIntBytes(contentKey, container.header.getKeyLength());
         wrappingKey.appendBuilder(derivedKey);
         KeyWrap keyWrap = new KeyWrap();

         byte[] wrapped;
         try {
            wrapped = keyWrap.wrap(wrappingKey.getBytes(), contentKey.getBytes(), 0, contentKey.length());
         } catch (Exception e) {
            throw new ConfigException(e, 114, "Error encrypting: Failed to wrap AES key");
         }

         container.encryptedKey.setBytes(wrapped);
      }

      container.header.setEpk(epk);
      ContentCipher cipher = new ContentCipher();
      cipher.process(contentKey.getBytes(), payload, container);
   }

   /**
    * Needs the epk from the token and a certificate with a private key on the same curve; an
    * absent epk gives 115 and a curve mismatch gives 110.
    */
   private static byte[] decryptEcdh(CertificateInfo3 cert, JweContainer container) {
      EccKeyParams epk = container.header.getEpk();
      if(epk.isEmpty()) {
         throw new ConfigException(115, "Error decrypting: The \"epk\" header parameter is not present.");
      } else {
         TextBuilder derivedKey = new TextBuilder();
         EccKeyParams ownKey = loadPublicKey(cert, false);
         if(ownKey.getPointFormat() != epk.getPointFormat()) {
            throw new ConfigException(110, "Invalid certificate.");
         } else {
            deriveEcdhKey(ownKey, epk, container, derivedKey);
            TextBuilder contentKey = new TextBuilder();
            if(container.header.getAlgorithm() == 7) {
               contentKey.appendBuilder(derivedKey);
            } else {
               KeyWrap keyWrap = new KeyWrap();

               try {
                  contentKey.setBytes(keyWrap.unwrap(derivedKey.getBytes(), container.encryptedKey.getBytes(), 0, container.encryptedKey.length()));
               } catch (Exception e) {
                  throw new ConfigException(e, 115, "Error decrypting: Failed to unwrap AES key.");
               }
            }

            ContentCipher cipher = new ContentCipher();
            return cipher.process(contentKey.getBytes(), container);
         }
      }
   }

   /**
    * The given key is the content key itself, so no encryptedKey is produced.
    */
   private static void encryptDirect(byte[] key, byte[] payload, JweContainer container) {
      ContentCipher cipher = new ContentCipher();
      cipher.process(key, payload, container);
   }

   private static byte[] decryptDirect(byte[] key, JweContainer container) {
      ContentCipher cipher = new ContentCipher();
      return cipher.process(key, container);
   }

   /**
    * Checks the key size, builds a content key and protects it either with AES-GCM key wrap,
    * recording the IV and tag in the header, or with AES key wrap, then encrypts the payload with
    * the content key.
    */
   private static void encryptAesKw(byte[] key, byte[] payload, JweContainer container) {
      TextBuilder contentKey = new TextBuilder();
      checkKeySize(key, container);
      CodecUtil.writeIntBytes(contentKey, container.header.getKeyLength());
      if(container.header.isAesGcmKw()) {
         TextBuilder iv = new TextBuilder();
         // A 12-byte IV with a 128-bit tag and no additional data.
         CodecUtil.writeIntBytes(iv, 12);
         ObjectPair gcm = new ObjectPair(null, new Object());
         gcm.setMode(6);
         gcm.setKey(key);
         gcm.setIv(iv.getBytes());
         gcm.setAdditionalAuthData(null);
         gcm.setTagLength(128);
         gcm.setInputData(contentKey.getBytes());
         gcm.encrypt();
         container.header.setIv(iv.getBytes());
         container.header.setTag(gcm.getAuthTag());
         container.encryptedKey.setBytes(gcm.getOutput());
      } else {
         KeyWrap keyWrap = new KeyWrap();

         try {
            container.encryptedKey.setBytes(keyWrap.wrap(key, contentKey.getBytes(), 0, contentKey.length()));
         } catch (Exception e) {
            throw new ConfigException(e, 114, "Error encrypting: Failed to wrap AES key");
         }
      }

      ContentCipher cipher = new ContentCipher();
      cipher.process(contentKey.getBytes(), payload, container);
   }

   /**
    * The GCM path needs both the iv and tag header values and raises 105 when either is missing; a
    * failed decrypt becomes 115 with the cause's text.
    */
   private static byte[] decryptAesKw(byte[] key, JweContainer container) {
      checkKeySize(key, container);
      TextBuilder contentKey = new TextBuilder();
      if(container.header.isAesGcmKw()) {
         byte[] iv = container.header.getIv();
         if(iv != null && iv.length > 0) {
            byte[] tag = container.header.getTag();
            if(tag != null && tag.length > 0) {
               ObjectPair gcm = new ObjectPair(null, new Object());
               gcm.setMode(6);
               gcm.setKey(key);
               gcm.setIv(iv);
               gcm.setAuthTag(tag);
               gcm.setAdditionalAuthData(null);
               gcm.setTagLength(128);
               gcm.setInputData(container.encryptedKey.getBytes());

               try {
                  gcm.decrypt();
                  contentKey.setBytes(gcm.getOutput());
               } catch (ConfigException e) {
                  TextBuilder message = new TextBuilder();
                  message.appendString("Error decrypting: ");
                  message.appendString(ConfigException.describe(e));
                  throw new ConfigException(115, message.getString());
               }
            } else {
               throw new ConfigException(105, "Error decrypting: The tag header is not present.");
            }
         } else {
            throw new ConfigException(105, "Error decrypting: The IV header is not present.");
         }
      } else {
         KeyWrap keyWrap = new KeyWrap();

         try {
            contentKey.setBytes(keyWrap.unwrap(key, container.encryptedKey.getBytes(), 0, container.encryptedKey.length()));
         } catch (Exception e) {
            throw new ConfigException(e, 115, "Error decrypting: Failed to unwrap AES key.");
         }
      }

      ContentCipher cipher = new ContentCipher();
      return cipher.process(contentKey.getBytes(), container);
   }

   /**
    * Ids 3 and 11 need 128 bits, 4 and 12 need 192, and every other id needs 256; for example a
    * 24-byte key under id 3 fails with 106 because 128/8 is 16.
    */
   private static void checkKeySize(byte[] key, JweContainer container) {
      int algorithm = container.header.getAlgorithm();
      int keyBits;
      if(algorithm != 3 && algorithm != 11) {
         if(algorithm != 4 && algorithm != 12) {
            keyBits = 256;
         } else {
            keyBits = 192;
         }
      } else {
         keyBits = 128;
      }

      if(key == null || key.length != keyBits / 8) {
         throw new ConfigException(106, "Invalid key size.");
      }
   }

   /**
    * Uses a fresh salt of saltLength bytes and the header's p2c to derive a wrapping key, stores
    * the salt as p2s, then wraps a new content key with it.
    */
   private static void encryptPbes2(String password, int saltLength, byte[] payload, JweContainer container) {
      TextBuilder salt = new TextBuilder();
      TextBuilder derivedKey = new TextBuilder();
      TextBuilder contentKey = new TextBuilder();
      CodecUtil.writeIntBytes(salt, saltLength);
      derivePbes2Key(password, salt.getBytes(), container.header.getP2c(), container, derivedKey);
      container.header.setP2sBytes(salt.getBytes());
      CodecUtil.writeIntBytes(contentKey, container.header.getKeyLength());
      KeyWrap keyWrap = new KeyWrap();

      try {
         container.encryptedKey.setBytes(keyWrap.wrap(derivedKey.getBytes(), contentKey.getBytes(), 0, contentKey.length()));
      } catch (Exception e) {
         throw new ConfigException(e, 114, "Error encrypting: Failed to wrap key with AESKeyWrap.");
      }

      ContentCipher cipher = new ContentCipher();
      cipher.process(contentKey.getBytes(), payload, container);
   }

   /**
    * Reads the count and salt only from the token header; either being absent gives 105.
    */
   private static byte[] decryptPbes2(String password, JweContainer container) {
      int iterations = container.header.getP2c();
      if(iterations <= 0) {
         throw new ConfigException(105, "Error decrypting: The p2c header is not present.");
      } else if(iterations > 1000000) {
         // The count comes from the token, so it is capped before any PBKDF2 work is done.
         throw new ConfigException(105, "Error decrypting: The p2c header exceeds 1000000.");
      } else {
         byte[] salt = container.header.getP2sBytes();
         if(salt != null && salt.length > 0) {
            TextBuilder derivedKey = new TextBuilder();
            derivePbes2Key(password, salt, iterations, container, derivedKey);
            KeyWrap keyWrap = new KeyWrap();

            byte[] contentKey;
            try {
               contentKey = keyWrap.unwrap(derivedKey.getBytes(), container.encryptedKey.getBytes(), 0, container.encryptedKey.length());
            } catch (Exception e) {
               throw new ConfigException(e, 115, "Error decrypting: Failed to unwrap key with AESKeyWrap");
            }

            ContentCipher cipher = new ContentCipher();
            return cipher.process(contentKey, container);
         } else {
            throw new ConfigException(105, "Error decrypting: The p2s header is not present.");
         }
      }
   }

   // The PBKDF2 salt is the algorithm name, a zero byte and the p2s value
   private static void derivePbes2Key(String password, byte[] salt, int iterations, JweContainer container, TextBuilder result) {
      // With a 10-byte name and the default 16-byte p2s value the PBKDF2 salt is 27 bytes.
      TextBuilder fullSalt = new TextBuilder();
      fullSalt.append(StringUtil3.encodeUtf8(container.header.getAlgorithmName()));
      fullSalt.appendByte((byte)0);
      fullSalt.appendBytes(salt, salt.length);
      int algorithm = container.header.getAlgorithm();
      String macName;
      int keyBits;
      // Id 14 uses HMAC-SHA256 for 128 bits, 15 uses HMAC-SHA384 for 192, and any other id uses
      // HMAC-SHA512 for 256.
      if(algorithm == 14) {
         macName = "hmacsha256";
         keyBits = 128;
      } else if(algorithm == 15) {
         macName = "hmacsha384";
         keyBits = 192;
      } else {
         macName = "hmacsha512";
         keyBits = 256;
      }

      byte[] passwordBytes = StringUtil3.encodeUtf8(password);

      try {
         result.setBytes((new Pbkdf2KeyDeriver()).pbkdf2(CryptoUtils.getRandomEngine(macName), passwordBytes, fullSalt.getBytes(), iterations, keyBits));
      } catch (ProcessingException e) {
         throw new ConfigException(e, 114, "Error encrypting: Failed to generate password with PBKDF2");
      }
   }

   /**
    * Writes value as four big-endian bytes; 300 becomes 00 00 01 2C.
    */
   private static void writeBigEndianInt(int value, byte[] buffer, int offset) {
      buffer[offset] = (byte)(value >>> 24 & 255);
      buffer[offset + 1] = (byte)(value >>> 16 & 255);
      buffer[offset + 2] = (byte)(value >>> 8 & 255);
      buffer[offset + 3] = (byte)(value & 255);
   }

   @Override
   public void onResult(int code, String message) {
      if(this.listener != null) {
         this.listener.putIndexed(code, message);
      }

   }

   /**
    * Called once after a header is parsed, with its key id and algorithm name.
    */
   public void notifyEvent(String keyId, String algorithm) {
      if(this.listener != null) {
         this.listener.put(keyId, algorithm);
      }

   }

   /**
    * Called for each header member during parsing, with the same name, value and type stored in
    * headerEntries.
    */
   public void notifyEventWithIndex(String name, String value, int dataType) {
      if(this.listener != null) {
         this.listener.putWithCount(name, value, dataType);
      }

   }
}
