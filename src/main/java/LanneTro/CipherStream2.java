/*
 * Encrypts and decrypts with a symmetric cipher chosen by a numeric algorithm id. It works either
 * in one pass from a byte array, file or stream, or chunk by chunk through encrypt/decrypt(byte[],
 * boolean). processStream opens the streams, feeds 256 KiB reads to processChunk and closes what
 * it owns. processChunk keeps a state flag across calls, sets up the engine through initCipher on
 * the first chunk and holds input back until the final call. initCipher derives key and IV from a
 * password when one is set, checks IV and auth-tag settings, and swaps in an AEAD cipher for AES
 * in mode 6 or for ChaCha20 with ChaChaAEAD. Setters that change key, IV, data or files reset the
 * state flag, so the next chunk starts a fresh run.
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

public class CipherStream2 extends CryptoBase2 {
   private int algorithmId;
   protected BlockCipherSpec3 cipherEngine;
   /**
    * Caller-set or password-derived IV; initCipher copies it into ivBuffer, which holds the IV
    * actually used, including one filled in for an encryption that had none.
    */
   protected TextBuilder derivedIvBuffer = new TextBuilder();
   protected TextBuilder ivBuffer = new TextBuilder();
   private TextBuilder keyBuffer = new TextBuilder();
   private TextBuilder inputBuffer = new TextBuilder();
   private TextBuilder outputBuffer = new TextBuilder();
   private TextBuilder inputPathBuffer = new TextBuilder();
   private TextBuilder outputPathBuffer = new TextBuilder();
   /**
    * Holds the digest password; a non-empty value makes initCipher derive key and IV, overwriting
    * keyBuffer and derivedIvBuffer.
    */
   private TextBuilder saltBuffer = new TextBuilder();
   private int paddingMode;
   private int cipherMode;
   private InputStream inputStream = null;
   private OutputStream outputStream = null;
   private BlockTransform transform;
   /**
    * Bytes produced by the current processChunk call; cleared at the start of each call.
    */
   private ByteBufferWriter outputCollector = new ByteBufferWriter();
   /**
    * Input not yet passed to the transform; processChunk keeps held-back bytes here until the
    * final call.
    */
   private ByteBufferWriter inputCollector = new ByteBufferWriter();
   /**
    * Chunk state: 0 not started, 1 reading the IV prefix on decryption, 2 encrypting, 3
    * decrypting; set back to 0 after each final call and by most setters.
    */
   private int stateFlag;
   /**
    * Input size used for progress percentages; 0 or -1 means unknown, and updateProgress then
    * reports -1.
    */
   private long totalInputLength;
   private long processedBytes;
   private boolean overwriteAllowed;
   private boolean hexEncoded;
   private long initialCounter;
   private int teaVariant = 0;
   private int teaRounds;
   private int xteaAlgorithm;
   private TextBuilder aadBinary = new TextBuilder();
   private TextBuilder authTagBinary = new TextBuilder();
   private TextBuilder aadHex = new TextBuilder();
   private TextBuilder authTagHex = new TextBuilder();
   /**
    * In bits; reset sets 128, and processChunk divides by 8 to get the tag's byte count.
    */
   private int authTagLength;
   /**
    * Holds the key text recorded after a GCM encryption, which initCipher compares to refuse a
    * repeated key and IV.
    */
   private TextBuilder lastIv = new TextBuilder();
   private boolean chaChaAead;
   private ValueListener progressListener = null;
   /**
    * Whether closeStreams closes the input: true when openStreams created the stream, otherwise
    * the CloseInputStreamAfterProcessing setting.
    */
   private boolean ownsInput = false;
   private boolean ownsOutput = false;
   private boolean closeInputAfter = true;
   private boolean closeOutputAfter = true;
   /**
    * In bits; 0 means the engine's own block size is used.
    */
   private int blockSizeOverride;
   private TextBuilder keyPasswordAlgorithm = new TextBuilder();
   private TextBuilder keyPasswordSalt = new TextBuilder();
   private boolean includeIv;
   private boolean includeAuthTag;
   private int digestPasswordIterations;
   private boolean initialized;
   /**
    * IV byte length for ChaCha20 only (option IVLength); getIvLength derives it for other
    * algorithms.
    */
   private int ivLength;

   public CipherStream2(Object listener, Object lock, int algorithmId) {
      super(lock);
      if (listener instanceof ValueListener) {
         this.progressListener = (ValueListener)listener;
      }

      this.algorithmId = algorithmId;
      this.includeIv = false;
      this.includeAuthTag = false;
      this.initialized = false;
      this.chaChaAead = false;
      this.blockSizeOverride = 0;
      this.ivLength = 12;
      // The default KeyPasswordAlgorithm is set before reset, which does not clear it; initEngine
      // then picks the engine from algorithmId and throws 101 for an unknown id.
      this.setKeyPassword("MD5");
      this.initEngine();
      this.reset();
      this.setPaddingMode(0);
   }

   public void setIv(byte[] initialVector) {
      // Resetting the state flag makes a chunked run in progress start over, so the new value
      // takes effect at the next chunk.
      this.resetState();
      this.derivedIvBuffer.setBytes(initialVector);
   }

   public void setKey(byte[] encryptionKey) {
      this.resetState();
      this.keyBuffer.setBytes(encryptionKey);
   }

   public int getCipherMode() {
      return this.cipherMode;
   }

   public void setCipherMode(int mode) {
      this.cipherMode = mode;
   }

   public int getPaddingMode() {
      return this.paddingMode;
   }

   public void setPaddingMode(int n) {
      this.paddingMode = n;
   }

   public int getBlockSize() {
      return this.blockSizeOverride == 0 ? this.getEngineBlockSize() : this.blockSizeOverride;
   }

   public void setBlockSize(int size) {
      this.blockSizeOverride = size;
   }

   public void setEngineBlockSize(int size) {
      // Passes the size to the engine through setKeyBits; applyBlockSize calls this after changing
      // the block size.
      this.cipherEngine.setKeyBits(size);
   }

   public int getKeySize() {
      try {
         // The value is in bits: initCipher divides it by 8 for the derived key length.
         return CryptoUtils.getCipherBlockSize(this.cipherEngine);
      } catch (ProcessingException e) {
         throw new ConfigException(108, "Key size is not valid for this algorithm.");
      }
   }

   public void setKeySize(int size) {
      try {
         // A size the engine rejects is reported as error 108.
         CryptoUtils.setCipherParam(this.cipherEngine, size);
      } catch (ProcessingException e) {
         throw new ConfigException(108, "Key size is not valid for this algorithm.");
      }
   }

   public void setInputData(byte[] initialValue) {
      this.resetState();
      this.inputBuffer.setBytes(initialValue);
   }

   public byte[] getOutput() {
      return this.outputBuffer.getBytes();
   }

   /**
    * The IV given by the caller or derived from the password; when there is none, the IV in
    * effect, such as one generated for the last encryption.
    */
   public byte[] getIv() {
      return this.derivedIvBuffer.length() > 0 ? this.derivedIvBuffer.getBytes() : this.ivBuffer.getBytes();
   }

   public byte[] getKey() {
      return this.keyBuffer.getBytes();
   }

   public byte[] getInputData() {
      return this.inputBuffer.getBytes();
   }

   public String getInputFile() {
      return this.inputPathBuffer.getText();
   }

   public void setInputFile(String inputFile) {
      this.resetState();
      this.inputPathBuffer.setText(inputFile);
   }

   public String getOutputFile() {
      return this.outputPathBuffer.getText();
   }

   public void setOutputFile(String outputFile) {
      this.resetState();
      this.outputPathBuffer.setText(outputFile);
   }

   public boolean isOverwrite() {
      return this.overwriteAllowed;
   }

   public void setOverwrite(boolean overwrite) {
      this.overwriteAllowed = overwrite;
   }

   public boolean isUseHex() {
      return this.hexEncoded;
   }

   public void setUseHex(boolean useHex) {
      this.hexEncoded = useHex;
   }

   /**
    * The password the key and IV are derived from (see KeyPasswordAlgorithm).
    */
   public String getDigestPassword() {
      return this.saltBuffer.getText();
   }

   public void setDigestPassword(String password) {
      this.saltBuffer.setText(password);
   }

   public void setInputStream(InputStream inputStream) {
      this.inputStream = inputStream;
   }

   public void setOutputStream(OutputStream outputStream) {
      this.outputStream = outputStream;
   }

   /**
    * Closes the streams the engine opened itself, and those it was told to close after processing.
    */
   public void close() {
      this.closeStreams();
   }

   public boolean isIncludeIv() {
      return this.includeIv;
   }

   public void setIncludeIv(boolean includeIv) {
      this.includeIv = includeIv;
   }

   public boolean isIncludeAuthTag() {
      return this.includeAuthTag;
   }

   public void setIncludeAuthTag(boolean includeAuthTag) {
      this.includeAuthTag = includeAuthTag;
   }

   public void setAuthTagLength(int authTagLen) {
      this.authTagLength = authTagLen;
   }

   public void setTeaVariant(int variant) {
      this.teaVariant = variant;

      try {
         // Replaces the engine with a TEA family cipher; a variant other than 0, 1 or 2 leaves the
         // engine unchanged.
         if (this.teaVariant == 0) {
            this.cipherEngine = CryptoUtils.getSymmetricCipher("xxtea");
         } else if (this.teaVariant == 1) {
            this.cipherEngine = CryptoUtils.getSymmetricCipher("xtea");
         } else if (this.teaVariant == 2) {
            this.cipherEngine = CryptoUtils.getSymmetricCipher("tea");
         }

      } catch (ProcessingException e) {
         throw new ConfigException(101, e.getMessage());
      }
   }

   public void setTeaRounds(int rounds) {
      this.teaRounds = rounds;
      // Only the tea (2) and xtea (1) engines receive a round count; for xxtea the value is only
      // stored.
      if (this.teaVariant == 2) {
         ((CipherParams)this.cipherEngine).isValidBlockSize(this.teaRounds);
      } else if (this.teaVariant == 1) {
         ((CipherSpec)this.cipherEngine).isValidBlockSize(this.teaRounds);
      }

   }

   public void setInitialCounter(long n) {
      this.initialCounter = n;
   }

   public long getInitialCounter() {
      return this.initialCounter;
   }

   public void setKeyPassword(String password) {
      this.keyPasswordAlgorithm.setText(password);
   }

   public void setAuthTag(byte[] authTag) {
      this.authTagBinary.setBytes(authTag);
   }

   public byte[] getAuthTag() {
      return this.authTagBinary.getBytes();
   }

   public String getAuthTagHex() {
      // The hex form is computed once from the binary tag and cached; processChunk clears the
      // cache when it records a new tag.
      if (this.authTagHex.length() <= 0 && this.authTagBinary.length() > 0) {
         CodecUtil.computeHash(this.authTagBinary.getBytes(), this.authTagBinary.length(), this.authTagHex);
      }

      return this.authTagHex.getText();
   }

   public String getAdditionalAuthDataHex() {
      if (this.aadHex.length() <= 0 && this.aadBinary.length() > 0) {
         CodecUtil.computeHash(this.aadBinary.getBytes(), this.aadBinary.length(), this.aadHex);
      }

      return this.aadHex.getText();
   }

   public void setAdditionalAuthDataHex(String additionalAuthData) {
      // Stored as text only; initCipher checks that it is hex and decodes it into aadBinary,
      // replacing any binary AAD set before.
      this.aadHex.setText(additionalAuthData);
   }

   public void setAuthTagHex(String authTag) {
      // Clearing first drops the previous tag before the decoded bytes are written.
      this.authTagBinary.clear();
      CodecUtil.hexDecodeTo(authTag, this.authTagBinary);
   }

   public void setAdditionalAuthData(byte[] additionalAuthData) {
      this.aadBinary.setBytes(additionalAuthData);
   }

   public void encrypt() throws ConfigException {
      this.processStream(true);
   }

   public void decrypt() throws ConfigException {
      this.processStream(false);
   }

   public byte[] encrypt(byte[] input, boolean isFinal) {
      // Each call handles one chunk; isFinal ends the run, flushing the held-back bytes and, for
      // AEAD, the tag, then resetting the state.
      return this.processChunk(true, input, input.length, isFinal);
   }

   public byte[] decrypt(byte[] input, boolean isFinal) {
      return this.processChunk(false, input, input.length, isFinal);
   }

   @Override
   protected String processProperty(ConnectionOption opt) throws ConfigException {
      // Each option returns its current value as text when given without a value, and otherwise
      // stores the new value and returns an empty string.
      if (opt.matchesKey("CloseInputStreamAfterProcessing")) {
         if (opt.isKeyOnly()) {
            return "" + this.closeInputAfter;
         }

         this.closeInputAfter = opt.getBoolean();
      } else if (opt.matchesKey("CloseOutputStreamAfterProcessing")) {
         if (opt.isKeyOnly()) {
            return "" + this.closeOutputAfter;
         }

         this.closeOutputAfter = opt.getBoolean();
      } else if (opt.matchesKey("BlockSize") && !this.isAeadAlgorithm()) {
         if (opt.isKeyOnly()) {
            return "" + this.getBlockSize();
         }

         this.setBlockSize(opt.getInt());
      } else if (opt.matchesKey("KeySize")) {
         if (opt.isKeyOnly()) {
            return "" + this.getKeySize();
         }

         this.setKeySize(opt.getInt());
      } else if (opt.matchesKey("IncludeIV") && this.algorithmId != 6) {
         if (opt.isKeyOnly()) {
            return "" + this.isIncludeIv();
         }

         this.setIncludeIv(opt.getBoolean());
      } else if (opt.matchesKey("IncludeAuthTag")) {
         if (opt.isKeyOnly()) {
            return "" + this.isIncludeAuthTag();
         }

         this.setIncludeAuthTag(opt.getBoolean());
      } else if (opt.matchesKey("TeaRounds")) {
         if (opt.isKeyOnly()) {
            return "" + this.teaRounds;
         }

         this.setTeaRounds(opt.getInt());
      } else if (opt.matchesKey("XTEAAlgorithm")) {
         if (opt.isKeyOnly()) {
            return "" + this.xteaAlgorithm;
         }

         this.xteaAlgorithm = opt.getInt();
      } else if (opt.matchesKey("KeyPasswordAlgorithm")) {
         if (opt.isKeyOnly()) {
            return "" + this.keyPasswordAlgorithm.getText();
         }

         this.setKeyPassword(opt.getValue());
      } else if (opt.matchesKey("UseFIPSCompliantAPI")) {
         if (opt.isKeyOnly()) {
            return super.processProperty(opt);
         }

         // The engine is rebuilt only when the setting actually changes, because initEngine
         // creates a new engine and earlier engine settings such as KeySize are lost.
         if (this.fipsEnabled != opt.getBoolean()) {
            super.processProperty(opt);
            this.initEngine();
         }
      } else if (opt.matchesKey("CipherMode")) {
         if (opt.isKeyOnly()) {
            return "" + this.getCipherMode();
         }

         this.setCipherMode(opt.getInt());
      } else if (opt.matchesKey("KeyPasswordSalt")) {
         if (opt.isKeyOnly()) {
            return "" + this.keyPasswordSalt.getText();
         }

         this.keyPasswordSalt.setText(opt.getValue());
      } else if (opt.matchesKey("DigestPasswordIterations")) {
         if (opt.isKeyOnly()) {
            return "" + this.digestPasswordIterations;
         }

         this.digestPasswordIterations = opt.getInt();
      } else if (opt.matchesKey("AdditionalAuthData")) {
         if (opt.isKeyOnly()) {
            return this.getAdditionalAuthDataHex();
         }

         this.setAdditionalAuthDataHex(opt.getValue());
      } else if (opt.matchesKey("AuthTag")) {
         if (opt.isKeyOnly()) {
            return this.getAuthTagHex();
         }

         this.setAuthTagHex(opt.getValue());
      } else if (opt.matchesKey("AuthTagLength")) {
         if (opt.isKeyOnly()) {
            return "" + this.authTagLength;
         }

         this.authTagLength = opt.getInt();
      } else if (opt.matchesKey("InitialCounter")) {
         if (opt.isKeyOnly()) {
            return "" + this.getInitialCounter();
         }

         this.setInitialCounter(opt.getLong());
      } else if (opt.matchesKey("IVLength")) {
         if (opt.isKeyOnly()) {
            return "" + this.ivLength;
         }

         this.ivLength = opt.getInt();
      } else {
         if (!opt.matchesKey("ChaChaAEAD")) {
            return super.processProperty(opt);
         }

         if (opt.isKeyOnly()) {
            return "" + this.chaChaAead;
         }

         this.chaChaAead = opt.getBoolean();
      }

      return "";
   }

   protected void reset() throws ConfigException {
      // Clears all data, keys, IVs, AAD and tags, closes owned streams, then restores defaults;
      // algorithmId, the engine, KeyPasswordAlgorithm and the include and close flags are kept.
      this.resetState();
      this.inputBuffer.clear();
      this.outputBuffer.clear();
      this.inputPathBuffer.clear();
      this.outputPathBuffer.clear();
      this.outputCollector.clear();
      this.inputCollector.clear();
      this.keyBuffer.clear();
      this.derivedIvBuffer.clear();
      this.ivBuffer.clear();
      this.lastIv.clear();
      this.saltBuffer.clear();
      this.keyPasswordSalt.clear();
      this.aadBinary.clear();
      this.authTagBinary.clear();
      this.aadHex.clear();
      this.authTagHex.clear();
      this.closeStreams();
      this.totalInputLength = 0L;
      this.processedBytes = 0L;
      this.authTagLength = 128;
      this.overwriteAllowed = false;
      this.hexEncoded = false;
      this.paddingMode = 0;
      this.cipherMode = 0;
      this.initialCounter = 0L;
      this.xteaAlgorithm = 0;
      this.teaRounds = 64;
      this.teaVariant = 0;
      // -1 means initCipher picks the iteration count from the KeyPasswordAlgorithm.
      this.digestPasswordIterations = -1;
   }

   protected void initEngine() {
      try {
         // Maps algorithmId 0-11 to an engine name; TEA (7) goes through setTeaVariant instead,
         // and any other id throws 101.
         switch(this.algorithmId) {
         case 0:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("aes");
            break;
         case 1:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("blowfish");
            break;
         case 2:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("cast5");
            break;
         case 3:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("des");
            break;
         case 4:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("idea");
            break;
         case 5:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("rc2");
            break;
         case 6:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("rc4");
            break;
         case 7:
            if (this.teaVariant != 0 && this.teaVariant != 1 && this.teaVariant != 2) {
               throw new ConfigException(101, "Unsupported algorithm");
            }

            this.setTeaVariant(this.teaVariant);
            break;
         case 8:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("3des");
            break;
         case 9:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("twofish");
            break;
         case 10:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("Rijndael");
            break;
         case 11:
            this.cipherEngine = CryptoUtils.getSymmetricCipher("chacha20");
            break;
         default:
            throw new ConfigException(101, "Unsupported algorithm");
         }

      } catch (ProcessingException e) {
         throw new ConfigException(101, e.getMessage());
      }
   }

   protected void configureEngine(boolean forEncryption) {
      if (this.algorithmId == 7) {
         // XXTEA with a block size over 2048 bits is refused with padding modes 0, 3 and 4.
         if (this.teaVariant == 0 && this.getBlockSize() > 2048 && (this.getPaddingMode() == 0 || this.getPaddingMode() == 3 || this.getPaddingMode() == 4)) {
            throw new ConfigException(119, "Invalid PaddingMode.");
         }

         // Rounds and the XTEA setting are applied again on each run, since setTeaVariant may have
         // replaced the engine after they were set.
         this.setTeaRounds(this.teaRounds);
         if (this.teaVariant == 1) {
            ((CipherSpec)this.cipherEngine).setSaltLength(this.xteaAlgorithm);
         }

      }
   }

   private void openStreams() {
      this.processedBytes = 0L;
      this.totalInputLength = 0L;
      // The overwrite check applies only when writing to the OutputFile path without a caller-set
      // stream.
      if (this.outputStream == null && this.outputPathBuffer.length() > 0 && !this.overwriteAllowed && CodecUtil.fileExists(this.outputPathBuffer.getText())) {
         throw new ConfigException(111, "OutputFile already exists and Overwrite is False.");
      } else {
         this.ownsOutput = false;
         this.ownsInput = false;
         boolean resolvedFromFile = false;
         // With no caller stream the input file is opened, or inputBuffer is wrapped, and always
         // closed afterwards; a caller stream is closed only if CloseInputStreamAfterProcessing is
         // true.
         if (this.inputStream == null) {
            this.ownsInput = true;
            if (this.inputPathBuffer.length() > 0) {
               resolvedFromFile = true;

               try {
                  this.inputStream = new FileInputStream(this.inputPathBuffer.getText());
               } catch (FileNotFoundException e) {
                  throw new ConfigException(305, "An I/O exception has occurred: " + ConfigException.describe(e));
               }
            } else {
               this.inputStream = new ByteArrayInputStream(this.inputBuffer.getBytes());
            }
         } else {
            this.ownsInput = this.closeInputAfter;
         }

         try {
            // The file length is exact; available() on other streams is only an estimate, so the
            // percentage can run ahead and is then capped at 100.
            if (resolvedFromFile) {
               this.totalInputLength = CodecUtil.fileLength(this.inputPathBuffer.getText());
            } else {
               this.totalInputLength = (long)this.inputStream.available();
            }
         } catch (IOException e) {
            // -1 makes updateProgress report -1 instead of a percentage.
            this.totalInputLength = -1L;
         }

         if (this.outputStream == null) {
            this.ownsOutput = true;
            if (this.outputPathBuffer.length() > 0) {
               try {
                  this.outputStream = new FileOutputStream(this.outputPathBuffer.getText());
               } catch (FileNotFoundException e) {
                  throw new ConfigException(306, "An I/O exception has occurred: " + ConfigException.describe(e));
               }
            } else {
               // In-memory output is copied into outputBuffer by closeStreams, where getOutput
               // reads it.
               this.outputStream = new ByteArrayOutputStream();
            }
         } else {
            this.ownsOutput = this.closeOutputAfter;
         }

      }
   }

   private void closeStreams() {
      try {
         // Setting a closed stream to null makes the next openStreams create a new one; a stream
         // that is not owned stays set for reuse.
         if (this.ownsInput && this.inputStream != null) {
            this.inputStream.close();
            this.inputStream = null;
         }

         if (this.ownsOutput && this.outputStream != null) {
            if (this.outputStream instanceof ByteArrayOutputStream) {
               // The bytes are captured before the stream is closed and its reference dropped.
               this.outputBuffer.setBytes(((ByteArrayOutputStream)this.outputStream).toByteArray());
            }

            this.outputStream.close();
            this.outputStream = null;
         }

      } catch (IOException e) {
         throw new ConfigException(304, "Error writing data.");
      }
   }

   private void initCipher(boolean forEncryption) throws ConfigException {
      // Order matters: TEA checks run first, then the engine may be swapped for an AEAD cipher,
      // and mode, padding and block size go to whichever engine results.
      this.configureEngine(forEncryption);
      boolean useGcm = this.isGcmMode();
      int engineType = this.getEngineType();
      // useAead is true for AES in mode 6 (type 0) and for ChaCha20 with ChaChaAEAD (type 1).
      boolean useAead = engineType != 2;
      if (useAead) {
         if (useGcm) {
            try {
               this.cipherEngine = AeadCipher.getDefault();
            } catch (ProcessingException e) {
            }
         } else {
            try {
               this.cipherEngine = AeadCipher.forId(engineType);
            } catch (ProcessingException e) {
            }
         }
      }

      this.setEngineMode(this.cipherMode);
      this.setEnginePadding(this.paddingMode);
      if (this.hasExplicitBlockSize()) {
         this.applyBlockSize(this.blockSizeOverride);
      }

      try {
         // Both lengths are in bytes, e.g. a 256-bit key gives 32 and a 128-bit block gives 16 IV
         // bytes.
         int keyLength = this.getKeySize() / 8;
         int ivLength = this.getIvLength(this.getBlockSize());
         boolean foundKey;
         int iterations;
         // A password replaces any key and IV set directly: the derived bytes overwrite keyBuffer
         // and derivedIvBuffer.
         if (this.saltBuffer.length() > 0) {
            byte[] keyBinary = new byte[keyLength];
            byte[] ivBinary = new byte[ivLength];
            this.validateKeyPassword();
            TextBuilder digestAlgorithm = new TextBuilder();
            digestAlgorithm.setText(this.keyPasswordAlgorithm.getText());
            // Normalizes the name for the digest lookup, e.g. 'hmac-sha256' becomes 'HMACSHA256'.
            digestAlgorithm.replace("-", "");
            digestAlgorithm.replace("_", "");
            digestAlgorithm.toUpperCase();
            // The default count is 10, raised to 10000 when the normalized name contains HMAC.
            if (this.digestPasswordIterations == -1) {
               iterations = 10;
               foundKey = digestAlgorithm.indexOf("HMAC") >= 0;
               if (foundKey) {
                  iterations = 10000;
               }
            } else {
               iterations = this.digestPasswordIterations;
            }

            TextBuilder constraint = new TextBuilder();
            // The salt is used only when it starts with two hex digits; otherwise no salt is set
            // on the derivation.
            if (this.keyPasswordSalt.length() >= 2 && CodecUtil.isHexDigit(this.keyPasswordSalt.charAt(0)) && CodecUtil.isHexDigit(this.keyPasswordSalt.charAt(1))) {
               constraint.setBytes(StringUtil3.decode(8, this.keyPasswordSalt.getBytes()));
            }

            KeyDerivation2 pbkdf = new KeyDerivation2();
            if (constraint.length() > 0) {
               pbkdf.setSalt(constraint.getBytes());
            }

            pbkdf.setAlgorithm(digestAlgorithm.getText());
            pbkdf.setPassword(this.saltBuffer.getText());
            // Fills keyBinary and ivBinary from one derivation with the chosen iteration count.
            pbkdf.fillInPlaceIterated(iterations, keyBinary, ivBinary);
            this.derivedIvBuffer.copyBytes(ivBinary, ivLength);
            this.keyBuffer.copyBytes(keyBinary, keyLength);
         }

         // GCM must not encrypt twice with the same key and IV
         if (useGcm && forEncryption && this.ivBuffer.equalsBytes(this.derivedIvBuffer.getBytes(), this.derivedIvBuffer.length()) && this.lastIv.equalsBytes(this.keyBuffer.getBytes(), this.keyBuffer.length())) {
            throw new ConfigException(129, "Cannot reuse IV for AES GCM encryption.");
         }

         // Checked after derivation, so a password alone is enough.
         if (this.keyBuffer.length() <= 0) {
            throw new ConfigException(102, "No Key specified.");
         }

         // The key bytes go to the engine through setIv, and the IV bytes further down through
         // setKey or setKeyValidated.
         this.cipherEngine.setIv(this.keyBuffer.getBytes());
         // ivBuffer holds the IV for this run and is what getIv returns when derivedIvBuffer is
         // empty.
         this.ivBuffer.copyFrom(this.derivedIvBuffer);
         // RC4 and cipher mode 1 run without an IV; otherwise decryption needs one, and encryption
         // fills ivLength bytes through CodecUtil.writeIntBytes.
         if (this.algorithmId != 6 && this.getCipherMode() != 1 && this.ivBuffer.length() <= 0) {
            if (!forEncryption) {
               throw new ConfigException(103, "IV must be specified.");
            }

            CodecUtil.writeIntBytes(this.ivBuffer, ivLength);
         }

         if (this.ivBuffer.length() > 0) {
            if (useAead) {
               // The AEAD cipher reports an IV of the wrong size by returning false rather than by
               // throwing.
               foundKey = ((AeadCipher)this.cipherEngine).setKeyValidated(this.ivBuffer.getBytes());
               if (!foundKey) {
                  throw new ConfigException(123, "Specified IV is not a valid size for this algorithm.");
               }
            } else {
               this.cipherEngine.setKey(this.ivBuffer.getBytes());
            }
         }

         if (useAead) {
            // Hex AAD, when set, takes priority and replaces any binary AAD.
            if (this.aadHex.length() > 0) {
               if (!CodecUtil.isHex(this.aadHex.getText())) {
                  throw new ConfigException(127, "AdditionalAuthData must be hex encoded.");
               }

               this.aadBinary.clear();
               CodecUtil.hexDecodeTo(this.aadHex.getText(), this.aadBinary);
            }

            ((AeadCipher)this.cipherEngine).setNonce(this.aadBinary.getBytes());
            if (forEncryption) {
               if (useGcm) {
                  // Records the key so that a later GCM encryption with the same IV and key is
                  // refused by the check above.
                  this.lastIv.setText(this.keyBuffer.getText());
               }
            } else if (this.authTagBinary.length() > 0) {
               try {
                  ((AeadCipher)this.cipherEngine).setAssociatedData(this.authTagBinary.getBytes());
               } catch (ProcessingException e) {
                  throw new ConfigException(125, ConfigException.describe(e));
               }
            } else if (!this.includeAuthTag) {
               throw new ConfigException(126, "AuthTag must be specified.");
            }

            // The value is in bits and is passed on unchanged.
            if (this.authTagLength > 0) {
               try {
                  ((AeadCipher)this.cipherEngine).setTagLength(this.authTagLength);
               } catch (ProcessingException e) {
                  throw new ConfigException(125, ConfigException.describe(e));
               }
            }
         }

         if (!useAead) {
            // Plain ChaCha20 takes InitialCounter as the engine's starting value.
            if (this.algorithmId == 11) {
               ((BlockCipherFactory)this.cipherEngine).setSeed(this.getInitialCounter());
            }

            if (forEncryption) {
               this.transform = this.cipherEngine.createEncryptor();
            } else {
               this.transform = this.cipherEngine.createDecryptor();
            }
         } else {
            // With ChaChaAEAD the counter goes to the AEAD engine instead.
            if (this.chaChaAead) {
               ((AesGcmCipher2)this.cipherEngine).setNonce(this.getInitialCounter());
            }

            if (forEncryption) {
               this.transform = ((AeadCipher)this.cipherEngine).createEncryptor();
            } else {
               this.transform = ((AeadCipher)this.cipherEngine).createDecryptor();
            }
         }

         BufferedBlockCipher paddedTransform = (BufferedBlockCipher)this.transform;
         // Modes 5 and 7 share engine modes with 2 and 3 (see setEngineMode) and differ only in
         // passing false here.
         boolean usePadding = this.getCipherMode() != 5 && this.getCipherMode() != 7;
         paddedTransform.setEncrypting(usePadding);
      } catch (ProcessingException e) {
         throw new ConfigException(e);
      }
   }

   /**
    * expectEncrypted is true when encrypting; closeAfter marks the final chunk, whose output
    * includes the held-back bytes and, for AEAD, the tag.
    */
   private byte[] processChunk(boolean expectEncrypted, byte[] encryptedInput, int length, boolean closeAfter) {
      int inputBlockBytes = 0;
      // The tag length in bytes, e.g. 128 bits gives 16.
      int authTagBytes = this.authTagLength / 8;
      int blockBytes = 0;
      boolean useGcm = this.isGcmMode();
      boolean useAead = this.isAeadAlgorithm();
      boolean isAead = this.getEngineType() != 2;
      this.outputCollector.clear();
      // A chunk going the other way from the run in progress (2 encrypting, 3 decrypting) abandons
      // that run and starts over.
      if ((this.stateFlag == 2 || this.stateFlag == 3) && this.stateFlag != (expectEncrypted ? 2 : 3)) {
         this.stateFlag = 0;
      }

      // A partly read IV prefix (state 1) belongs to decryption, so an encrypting call starts
      // over.
      if (expectEncrypted && this.stateFlag == 1) {
         this.stateFlag = 0;
      }

      int blockSizeBits = this.getBlockSize();
      blockBytes = blockSizeBits / 8;
      int ivBytes = this.getIvLength(blockSizeBits);
      if (this.stateFlag == 0 || this.stateFlag == 1) {
         // On decryption the IV is read from the start of the input
         if (this.includeIv && !expectEncrypted) {
            // The IV may arrive split across calls: state 1 keeps the bytes read so far, and
            // nothing is returned until ivBytes have arrived.
            if (this.stateFlag == 0) {
               this.derivedIvBuffer.clear();
               this.stateFlag = 1;
            }

            int bytesCopied = 0;
            byte[] buffer = encryptedInput;

            while(this.derivedIvBuffer.length() < ivBytes && bytesCopied < length) {
               this.derivedIvBuffer.append(buffer[bytesCopied++]);
            }

            // E.g. with a 16-byte IV and a first chunk of 10 bytes, all 10 are kept and an empty
            // array is returned; a next chunk of 30 bytes supplies 6 more, and its other 24 go on
            // to the cipher.
            if (this.derivedIvBuffer.length() < ivBytes) {
               return EMPTY_BYTES;
            }

            // Drops the IV bytes from this chunk so only ciphertext reaches the cipher.
            length -= bytesCopied;
            buffer = new byte[length];
            ArrayUtil.copy(encryptedInput, bytesCopied, buffer, 0, length);
            encryptedInput = buffer;
         }

         // The engine is set up once per run, on the first chunk after the IV is known.
         this.initCipher(expectEncrypted);
         this.inputCollector.clear();
         if (this.includeIv && expectEncrypted) {
            // Encryption starts its output with the IV when IncludeIV is set.
            this.outputCollector.set(this.ivBuffer.getBytes(), this.ivBuffer.length());
         }

         this.stateFlag = expectEncrypted ? 2 : 3;
      }

      this.inputCollector.append(encryptedInput, length);
      // Works out how much collected input runs now: block ciphers keep back at least one full
      // block, plus the tag when it is included. E.g. 16-byte blocks and 50 bytes with a 16-byte
      // tag give (50-16)/16-1 = 1, so 16 bytes run and 34 wait. Fewer bytes than a tag give a
      // negative count, and nothing runs.
      if (useGcm && !expectEncrypted && this.includeAuthTag) {
         inputBlockBytes = (this.inputCollector.length() - authTagBytes) / blockBytes - 1;
         inputBlockBytes *= blockBytes;
      } else if (isAead && !expectEncrypted && this.includeAuthTag) {
         inputBlockBytes = (this.inputCollector.length() - this.authTagLength / 8) / blockBytes - 1;
         inputBlockBytes *= blockBytes;
      } else if (useAead) {
         inputBlockBytes = this.inputCollector.length();
      } else {
         // E.g. 40 bytes with 16-byte blocks give 40/16-1 = 1, so 16 run and 24 stay; 20 bytes
         // give 0 and all stay.
         inputBlockBytes = this.inputCollector.length() / blockBytes - 1;
         inputBlockBytes *= blockBytes;
      }

      int readBytes;
      if (inputBlockBytes > 0) {
         try {
            byte[] transformedOutput = new byte[inputBlockBytes];
            readBytes = this.transform.processInto(this.inputCollector.toByteArray(), 0, inputBlockBytes, transformedOutput, 0);
            this.outputCollector.append(transformedOutput, readBytes);
         } catch (Exception e) {
            throw new ConfigException(0, ConfigException.describe(e));
         }

         // Only the processed prefix is dropped; the rest waits for the next chunk.
         this.inputCollector.removeFirst(inputBlockBytes);
      }

      if (closeAfter) {
         readBytes = this.inputCollector.length();
         // On AEAD decryption with an included tag, the last authTagBytes of the remaining input
         // are split off and handed to the transform as the tag.
         if (isAead && !expectEncrypted && this.includeAuthTag) {
            if (readBytes < authTagBytes) {
               throw new ConfigException(128, "No AuthTag found!");
            }

            readBytes -= authTagBytes;
            ((BinaryValue2)this.transform).setBytes(this.inputCollector.bytesFrom(readBytes));
         }

         try {
            // The final call processes everything left, including the held-back block, so the
            // transform's last step sees the end of the data.
            byte[] lastTransformedOutput = this.transform.process(this.inputCollector.toByteArray(), 0, readBytes);
            this.outputCollector.append(lastTransformedOutput, lastTransformedOutput.length);
         } catch (Exception e) {
            int errorNumber = ConfigException.errorCodeOf(e);
            // Error 2001 from the transform is reported as 128, invalid cipher text.
            if (errorNumber == 2001) {
               throw new ConfigException(128, "Invalid cipher text.");
            }

            throw new ConfigException(errorNumber, ConfigException.describe(e));
         }

         // The run is over, so the next chunk sets up the engine again.
         this.resetState();
         // After AEAD encryption the tag is read from the transform, appended to the output if
         // IncludeAuthTag is set, and kept for getAuthTag; clearing authTagHex makes its hex form
         // be computed again.
         if (isAead && expectEncrypted) {
            this.authTagBinary.clear();
            this.authTagHex.clear();
            byte[] authTagValue = ((BinaryValue2)this.transform).getBytes();
            if (this.includeAuthTag) {
               this.outputCollector.appendAll(authTagValue);
            }

            this.authTagBinary.copyBytes(authTagValue, authTagValue.length);
         }
      }

      return this.outputCollector.toByteArray();
   }

   private void processStream(boolean expectEncrypted) throws ConfigException {
      // Input is read in 256 KiB pieces, and each piece goes through processChunk as a non-final
      // chunk.
      byte[] rawBuffer = new byte[262144];
      TextBuilder hexBuffer = new TextBuilder();
      this.openStreams();

      try {
         int readBytes;
         do {
            readBytes = this.inputStream.read(rawBuffer);
            if (readBytes > 0) {
               // With UseHex, encryption output is written as the text from CodecUtil.computeHash,
               // and decryption input first passes through CodecUtil.writeHash; the chunk state
               // carries across pieces either way.
               if (this.hexEncoded) {
                  byte[] writeBuffer;
                  hexBuffer.clear();
                  if (expectEncrypted) {
                     writeBuffer = this.processChunk(expectEncrypted, rawBuffer, readBytes, false);
                     CodecUtil.computeHash(writeBuffer, writeBuffer.length, hexBuffer);
                     this.outputStream.write(hexBuffer.getBytes(), 0, hexBuffer.length());
                  } else {
                     CodecUtil.writeHash(rawBuffer, 0, readBytes, hexBuffer);
                     writeBuffer = this.processChunk(expectEncrypted, hexBuffer.getBytes(), hexBuffer.length(), false);
                     this.outputStream.write(writeBuffer);
                  }
               } else {
                  this.outputStream.write(this.processChunk(expectEncrypted, rawBuffer, readBytes, false));
               }
            }

            // A read of -1 at end of input is ignored by updateProgress.
            this.updateProgress((long)readBytes);
         } while(readBytes > 0);

         // A decryption that never reached state 3 had no usable input, e.g. an empty file or only
         // part of an IV; this is an error except for RC4. Encrypting empty input is allowed.
         if (readBytes <= 0 && !expectEncrypted && this.stateFlag != 3 && this.algorithmId != 6) {
            throw new ConfigException(112, "Input cannot be empty.");
         }

         // The final empty chunk flushes the held-back bytes and, for AEAD, the tag.
         byte[] writeBuffer = this.processChunk(expectEncrypted, EMPTY_BYTES, 0, true);
         if (this.hexEncoded && expectEncrypted) {
            hexBuffer.clear();
            CodecUtil.computeHash(writeBuffer, writeBuffer.length, hexBuffer);
         } else {
            hexBuffer.setBytes(writeBuffer);
         }

         this.outputStream.write(hexBuffer.getBytes(), 0, hexBuffer.length());
      } catch (IOException e) {
         throw new ConfigException(104, "An I/O exception has occurred: " + ConfigException.describe(e));
      } finally {
         // Runs on success and on failure, so owned streams are closed and in-memory output is
         // copied into outputBuffer.
         this.closeStreams();
      }

   }

   private void resetState() {
      this.stateFlag = 0;
   }

   private void setEnginePadding(int paddingMode) {
      this.resetState();
      // Maps PaddingMode 0-4 to the engine's flag values; any other mode passes -1 to
      // CryptoUtils.setCipherFlag.
      int padFlag = -1;
      if (paddingMode == 0) {
         padFlag = 2;
      } else if (paddingMode == 1) {
         padFlag = 3;
      } else if (paddingMode == 2) {
         padFlag = 1;
      } else if (paddingMode == 3) {
         padFlag = 4;
      } else if (paddingMode == 4) {
         padFlag = 5;
      }

      CryptoUtils.setCipherFlag(this.cipherEngine, padFlag);
   }

   private void setEngineMode(int cipherMode) {
      this.resetState();
      int modeValue = 0;
      // Modes 2 and 5 map to the same engine mode, as do 3 and 7. Mode 6 sets no engine mode (for
      // AES, isGcmMode takes it as GCM). An unknown mode throws 101.
      switch(cipherMode) {
      case 0:
         modeValue = 1;
         break;
      case 1:
         modeValue = 2;
         break;
      case 2:
      case 5:
         modeValue = 3;
         break;
      case 3:
      case 7:
         modeValue = 4;
         break;
      case 4:
         modeValue = 5;
         break;
      case 6:
         return;
      default:
         throw new ConfigException(101, "Invalid CipherMode.");
      }

      CryptoUtils.setCipherMode(this.cipherEngine, modeValue);
   }

   private void validateKeyPassword() {
      TextBuilder keyAlgorithm = new TextBuilder();
      keyAlgorithm.setText(this.keyPasswordAlgorithm.getText());
      keyAlgorithm.toLowerCase();
      // Accepts, ignoring case, names that start with 'hmac' and contain one of the listed
      // digests, or names that are exactly sha1, md5 or md2; e.g. 'HMAC-SHA256' passes and
      // 'sha256' alone throws 101.
      if (keyAlgorithm.indexOf("hmac") != 0 || keyAlgorithm.indexOf("ripemd160") < 0 && keyAlgorithm.indexOf("sha1") < 0 && keyAlgorithm.indexOf("md5") < 0 && keyAlgorithm.indexOf("sha224") < 0 && keyAlgorithm.indexOf("sha256") < 0 && keyAlgorithm.indexOf("sha384") < 0 && keyAlgorithm.indexOf("sha512") < 0) {
         if (!keyAlgorithm.equalsText("sha1") && !keyAlgorithm.equalsText("md5") && !keyAlgorithm.equalsText("md2")) {
            throw new ConfigException(101, "Invalid KeyPasswordAlgorithm.");
         }
      }
   }

   private int getIvLength(int blockSize) {
      // In bytes: GCM uses 12, ChaCha20 the IVLength option, and other ciphers one block, e.g. 128
      // bits gives 16.
      if (this.isGcmMode()) {
         return 12;
      } else {
         return this.algorithmId == 11 ? this.ivLength : blockSize / 8;
      }
   }

   private boolean isGcmMode() {
      // Mode 6 counts as GCM only for AES (id 0).
      return this.cipherMode == 6 && this.algorithmId == 0;
   }

   private int getEngineType() {
      // 0 for AES-GCM, 1 for ChaCha20 with ChaChaAEAD, and 2 for everything else, which uses the
      // plain engine.
      if (this.isGcmMode()) {
         return 0;
      } else {
         return this.algorithmId == 11 && this.chaChaAead ? 1 : 2;
      }
   }

   private boolean isAeadAlgorithm() {
      // True for RC4 and ChaCha20, whose input processChunk passes on without a block holdback.
      return this.algorithmId == 6 || this.algorithmId == 11;
   }

   private boolean hasExplicitBlockSize() {
      // An override equal to the engine's own size is treated as no override.
      return this.blockSizeOverride > 0 && this.blockSizeOverride != this.getEngineBlockSize();
   }

   private int getEngineBlockSize() {
      return CryptoUtils.getCipherOutputSize(this.cipherEngine);
   }

   private void applyBlockSize(int blockSizeBits) {
      try {
         this.cipherEngine.setBlockSize(blockSizeBits);
      } catch (ProcessingException e) {
         throw new ConfigException(107, "Block size is not valid for this algorithm.");
      }

      int ivLength = this.getIvLength(blockSizeBits);
      // Both IV buffers are resized to the IV length for the new block size.
      this.derivedIvBuffer.setLength(ivLength);
      this.ivBuffer.setLength(ivLength);
      this.setEngineBlockSize(blockSizeBits);
   }

   public void updateProgress(long bytesProcessed) {
      if (bytesProcessed <= 0L) {
         return;
      }

      this.processedBytes += bytesProcessed;
      int percentCompleted = -1;
      if (this.totalInputLength > 0L) {
         // E.g. 300000 of 1000000 bytes gives 30; the cap covers inputs larger than the starting
         // estimate.
         percentCompleted = (int)(this.processedBytes * 100L / this.totalInputLength);
         if (percentCompleted > 100) {
            percentCompleted = 100;
         }
      }

      this.fireProgress(this.processedBytes, percentCompleted);
   }

   @Override
   public void onResult(int errorCode, String errorMessage) {
      // Messages are forwarded only when the constructor was given a ValueListener.
      if (this.progressListener != null) {
         this.progressListener.onMessage(errorCode, errorMessage);
      }

   }

   public void fireProgress(long processedBytes, int percentComplete) {
      if (this.progressListener != null) {
         this.progressListener.onCount(processedBytes, percentComplete);
      }

   }
}
