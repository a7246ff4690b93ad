/*
 * Encrypts or decrypts bytes, files or caller streams with a symmetric cipher chosen by an
 * algorithm id, optionally as AES GCM or ChaCha20 AEAD. Settings such as key or key password, IV,
 * modes, padding and auth data are kept in fields and applied lazily: processBlock calls
 * prepareCipher while the state field is 0 or 1, and the key, IV, input and file setters drop the
 * state to 0 so the next block rebuilds the cipher. processStream opens input and output, feeds
 * chunks through processBlock, flushes with a final empty call and closes what it owns.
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

/**
 * Symmetric encryption/decryption engine.
 */
public class Schema extends MimeConstants {
    /**
     * Algorithm id used by initEngine: 0 aes, 1 blowfish, 2 cast5, 3 des, 4 idea, 5 rc2, 6 rc4, 7
     * the TEA family, 8 3des, 9 twofish, 10 Rijndael, 11 chacha20.
     */
    private int algorithm;
    protected SymmetricAlgorithm engine; // The encryption engine
    protected TextBuffer3 ivBuffer = new TextBuffer3(); // IV set by the caller, derived from the key password or read from the input
    protected TextBuffer3 iv = new TextBuffer3(); // IV in effect for the current operation
    private TextBuffer3 key = new TextBuffer3(); // The key
    private TextBuffer3 input = new TextBuffer3(); // The cleartext or ciphertext being processed
    private TextBuffer3 outputBytes = new TextBuffer3(); // The memory output contains the modified input
    private TextBuffer3 inputFile = new TextBuffer3(); // Path to file to be read for input
    private TextBuffer3 outputFile = new TextBuffer3(); // Path to file to contain decrypted or encrypted results (or not set if outputBytes are to be used)
    private TextBuffer3 keyPassword = new TextBuffer3(); // Password to generate key and iv
    private int paddingMode;
    private int cipherMode;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private Transformer operator; // encryption or decryption operator
    private TextBuffer3 outBuffer = new TextBuffer3(); // The output buffer during processBlock.
    private TextBuffer3 inBuffer = new TextBuffer3(); // The input buffer during processBlock.
    /**
     * The key, IV, input and file setters put this back to 0, which makes processBlock run
     * prepareCipher again on its next call.
     */
    private int state; // 0 = new, 1 = after reading IV, 2 = encrypting, 3 = decrypting
    private long inputLength; // The number of input bytes
    private long bytesProcessed; // The number of bytes processed
    private boolean overwrite; // Overwrite existing outputFile ?
    private boolean base64Output; // Base64 encode encrypted output and decode input before decrypting
    private long initialCounter; // Initial counter for ChaCha20
    private int xteaVariant = 0; // encryption algo for xTea, Tea, xxTea
    /**
     * Round count handed to the tea or xtea engine by setTeaRounds; resetState sets it to 64.
     */
    private int teaRounds;
    /**
     * Value of the XTEAAlgorithm setting, which applyPaddingSettings passes to the xtea engine on
     * each preparation.
     */
    private int xteaMode;
    private TextBuffer3 additionalAuthData = new TextBuffer3();
    private TextBuffer3 authTag = new TextBuffer3();
    private TextBuffer3 additionalAuthDataHex = new TextBuffer3();
    private TextBuffer3 authTagHex = new TextBuffer3();
    /**
     * resetState sets 128; processBlock divides by 8 to get the tag size in bytes, so 128 bits
     * means a 16-byte tag.
     */
    private int authTagLength; // n bits
    /**
     * Holds the key of the last AES GCM encryption so that, together with iv, prepareCipher can
     * refuse the same key and IV pair a second time.
     */
    private TextBuffer3 usedIvKeys = new TextBuffer3(); // key used with the last AES GCM IV
    private boolean chaCha;
    private StatusCallback3 progressListener = null;
    /**
     * Decides whether closeStreams may close a stream: streams created by openStreams are always
     * owned, caller streams only when the matching close-after flag is true.
     */
    private boolean ownsInput = false;
    private boolean ownsOutput = false;
    private boolean closeInputAfter = true;
    private boolean closeOutputAfter = true;
    private int blockSize; // Blocksize of 0 means use standard defaults for the current cipher mode.
    private TextBuffer3 keyPasswordAlgorithm = new TextBuffer3();
    private TextBuffer3 keyPasswordSalt = new TextBuffer3();
    private boolean includeIV; // if true, prepend the IV to the encrypted output and read it from the decrypted input
    private boolean includeAuthTag; // if true, append the Tag at the end
    /**
     * The resetState default of -1 lets prepareCipher choose 10 iterations, or 10000 for HMAC
     * algorithm names.
     */
    private int digestIterations; // Number of iterations when deriving the key from the password
    private boolean pendingFlag;
    /**
     * Read only for algorithm 11 by computeIvLength; the constructor sets 12 and resetState leaves
     * it alone.
     */
    private int ivLength; // IV length for ChaCha20

    /**
     * The listener is kept only if it implements StatusCallback3, otherwise progress and status
     * calls are dropped. initEngine runs before resetState while xteaVariant still holds 0 from
     * its initializer, so algorithm 7 starts with xxtea; resetState then sets defaults without
     * rebuilding the engine.
     */
    public Schema(Object listener, Object parent, int algorithm) {
        super(parent);
        if (listener instanceof StatusCallback3) {
            this.progressListener = (StatusCallback3)listener;
        }
        this.algorithm = algorithm;
        this.includeIV = false;
        this.includeAuthTag = false;
        this.pendingFlag = false;
        this.chaCha = false;
        this.blockSize = 0;
        this.ivLength = 12;
        setKeyPasswordAlgorithm("MD5");
        initEngine();
        resetState();
        setPaddingMode(0);
    }

    /**
     * Returns the IV set by the caller or derived from the key password, and falls back to the IV
     * last in effect, so after an encryption that generated its own IV this returns that IV.
     */
    public byte[] getIV () {
        return this.ivBuffer.length() > 0 ? this.ivBuffer.toBytes() : this.iv.toBytes();
    }

    /**
     * WARNING: DO NOT CHANGE THE IV WHILE ENCRYPTING
     */
    public void setIV (byte[] value) {
        // Dropping the state makes the next block run prepareCipher again with the new IV.
        clearState();
        this.ivBuffer.setBytes(value);
    }

    public byte[] getKey () {
        return this.key.toBytes();
    }

    /**
     * WARNING: DO NOT CHANGE THE KEY WHILE ENCRYPTING
     */
    public void setKey (byte[] value) {
        clearState();
        this.key.setBytes(value);
    }

    public int getCipherMode () {
        return this.cipherMode;
    }

    public void setCipherMode (int mode) {
        this.cipherMode = mode;
    }

    public int getPaddingMode () {
        return this.paddingMode;
    }

    public void setPaddingMode (int mode) {
        this.paddingMode = mode;
    }

    /**
     * Get the cipher block size. Not used for rc4.
     */
    public int getBlockSize () {
        // Sizes here are in bits: processBlock and computeIvLength divide by 8, so an engine block
        // size of 128 gives 16-byte blocks and 16-byte IVs.
        return this.blockSize == 0
            ? getEngineBlockSize()
            : this.blockSize;
    }

    public void setBlockSize (int size) {
        this.blockSize = size;
    }

    /**
     * Passes the size to the engine's updateBlockSize; applyBlockSizeSettings calls this last,
     * after setting the block size and resizing the IV buffers.
     */
    public void applyBlockSize (int size) {
        this.engine.updateBlockSize(size);
    }

    /**
     * prepareCipher divides this by 8 for the key length in bytes when it derives a key from a
     * password, so 256 gives a 32-byte key.
     */
    public int getKeySize () {
        try {
            return this.engine.getKeySize();
        }
        catch (CryptoException2 e) {
            throw new PgpException(108, "Key size is not valid for this algorithm.");
        }
    }

    public void setKeySize (int size) {
        try {
            this.engine.setKeySize(size);
        }
        catch (CryptoException2 e) {
            throw new PgpException(108, "Key size is not valid for this algorithm.");
        }
    }

    public byte[] getInput () {
        return this.input.toBytes();
    }

    /**
     * Used by openStreams only when neither an input stream nor an input file is set.
     */
    public void setInput (byte[] value) {
        clearState();
        this.input.setBytes(value);
    }

    /**
     * Filled by closeStreams when the output went to the in-memory stream that openStreams
     * creates.
     */
    public byte[] getOutputBytes () {
        return this.outputBytes.toBytes();
    }

    public String getInputFile () {
        return this.inputFile.getString();
    }

    public void setInputFile (String value) {
        clearState();
        this.inputFile.setString(value);
    }

    public String getOutputFile () {
        return this.outputFile.getString();
    }

    public void setOutputFile(String value) {
        clearState();
        this.outputFile.setString(value);
    }

    public void setAlgorithm(int value) {
        this.algorithm = value;
    }

    public int getAlgorithm() {
        return this.algorithm;
    }

    public boolean isBase64Output() {
        return this.base64Output;
    }

    public void setBase64Output (boolean value) {
        this.base64Output = value;
    }

    public boolean isOverwrite() {
        return this.overwrite;
    }

    public void setOverwrite (boolean value) {
        this.overwrite = value;
    }

    public boolean isIncludeIV() {
        return includeIV;
    }

    public void setIncludeIV(boolean value) {
        includeIV = value;
    }

    public boolean isIncludeAuthTag() {
        return includeAuthTag;
    }

    public void setIncludeAuthTag(boolean value) {
        includeAuthTag = value;
    }

    /**
     * Sets the number of bits
     */
    public void setAuthTagLength (int length) {
        authTagLength = length;
    }

    /**
     * Set a key password instead of an encryption key
     * @param value String
     */
    public void setKeyPassword (String value) {
        this.keyPassword.setString(value);
    }

    public String getKeyPassword () {
        return this.keyPassword.getString();
    }

    /**
     * Replaces the engine with xxtea, xtea or tea for variants 0, 1 and 2; any other value is
     * stored but the engine is kept. A replaced engine loses the settings of the old one, so
     * applyPaddingSettings re-applies the round count before each preparation.
     */
    public void setXteaVariant (int variant) {
        xteaVariant = variant;
        try {
            if (xteaVariant == 0) {
                engine = CryptoUtils3.getSymmetricCipher("xxtea");
            }
            else if (xteaVariant == 1) {
                engine = CryptoUtils3.getSymmetricCipher("xtea");
            }
            else if (xteaVariant == 2) {
                engine = CryptoUtils3.getSymmetricCipher("tea");
            }
        }
        catch (CryptoException2 e) {
            throw new PgpException(101, e.getMessage());
        }
    }

    public int getXteaVariant() {
        return xteaVariant;
    }

    /**
     * Variant 2 takes the rounds as an iteration count and variant 1 through setMacBits; for
     * variant 0 the value is only stored.
     */
    public void setTeaRounds (int rounds) {
        this.teaRounds = rounds;
        if (xteaVariant == 2) {
            ((BlockCipherConfig)this.engine).setIterationCount(this.teaRounds);
        }
        else if (xteaVariant == 1) {
            ((AbstractEcKey)this.engine).setMacBits(this.teaRounds);
        }
    }

    public void setInitialCounter (long counter) {
        this.initialCounter = counter;
    }

    public long getInitialCounter () {
        return this.initialCounter;
    }

    /**
     * Set an algorithm to use for key password hashing.
     * @param value String
     */
    public void setKeyPasswordAlgorithm(String value) {
        this.keyPasswordAlgorithm.setString(value);
    }

    public void setAuthTag(byte[] value) {
        this.authTag.setBytes(value);
    }

    public byte[] getAuthTag() {
        return this.authTag.toBytes();
    }

    /**
     * Set in hex format
     * @param value String
     */
    public void setAuthTagHex(String value) {
        // The hex string is decoded into the tag bytes, which prepareCipher hands to the engine
        // when decrypting.
        this.authTag.clear();
        CodecUtil.hexDecodeTo(value, this.authTag);
    }

    /**
     * Get in hex format
     * @return String
     */
    public String getAuthTagHex() {
        // The hex form is built from the tag bytes only when none is cached; processBlock clears
        // the cache whenever encryption stores a new tag.
        if (authTagHex.length() <= 0 && authTag.length() > 0) {
            CodecUtil.computeHash(authTag.toBytes(), authTag.length(), authTagHex);
        }
        return authTagHex.getString();
    }

    public void setAdditionalAuthDataHex(String value) {
        this.additionalAuthDataHex.setString(value);
    }

    public String getAdditionalAuthDataHex() {
        // Uses the same caching as getAuthTagHex. A hex form set through setAdditionalAuthDataHex
        // is decoded back into bytes by prepareCipher for AEAD ciphers and then replaces the byte
        // form.
        if (additionalAuthDataHex.length() <= 0 && additionalAuthData.length() > 0) {
            CodecUtil.computeHash(additionalAuthData.toBytes(), additionalAuthData.length(), additionalAuthDataHex);
        }
        return additionalAuthDataHex.getString();
    }

    public void setAdditionalAuthData(byte[] value) {
        this.additionalAuthData.setBytes(value);
    }

    public byte[] getAdditionalAuthData() {
        return this.additionalAuthData.toBytes();
    }

    public boolean isChaCha() {
        return this.chaCha;
    }

    public void setChaCha(boolean value) {
        this.chaCha = value;
    }

    public void encrypt () throws PgpException {
        this.processStream(true);
    }

    public void decrypt () throws PgpException {
        this.processStream(false);
    }

    /**
     * May return fewer bytes than it was given, since the last block, and for AEAD decryption with
     * an included tag also the tag, is held back until a call with finish true.
     */
    public byte[] encryptBytes (byte[] input, boolean finish) {
        return this.processBlock(true, input, input.length, finish);
    }

    public byte[] decryptBytes (byte[] input, boolean finish) {
        return this.processBlock(false, input, input.length, finish);
    }

    public byte[] encrypt (byte[] input, boolean finish) { return encryptBytes(input, finish); }

    public byte[] decrypt (byte[] input, boolean finish) { return decryptBytes(input, finish); }

    /**
     * Unlike the setters, this also clears the key, IV, input, file paths and auth data and closes
     * owned streams.
     */
    public void reset () {
        this.resetState();
    }

    public void dispose () { close(); }

    /**
     * Override the default input stream
     */
    public void setInputStream (InputStream stream) {
        // Takes precedence over inputFile and the input bytes in openStreams; the stream is closed
        // after processing only when CloseInputStreamAfterProcessing is true.
        this.inputStream = stream;
    }

    /**
     * Override the default output stream
     */
    public void setOutputStream (OutputStream stream) {
        // Takes precedence over outputFile and outputBytes in openStreams; the stream is closed
        // afterwards only when CloseOutputStreamAfterProcessing is true.
        this.outputStream = stream;
    }

    /**
     * A known key with no value reads the setting and returns it as text; with a value it writes
     * the setting and returns an empty string. Unknown keys, and keys whose extra condition fails,
     * go to the superclass.
     */
    @Override
    protected String getConfigProperty(ConfigEntry4 entry) throws PgpException {
        if (entry.matchesKey("CloseInputStreamAfterProcessing")) {
            if (entry.isValueless()) {
                return ""+this.closeInputAfter;
            }
            this.closeInputAfter = entry.asBoolean();
        }
        else if (entry.matchesKey("CloseOutputStreamAfterProcessing")) {
            if (entry.isValueless()) {
                return ""+this.closeOutputAfter;
            }
            this.closeOutputAfter = entry.asBoolean();
        }
        else if (entry.matchesKey("BlockSize") && !this.isStreamCipher()) {
            if (entry.isValueless()) {
                return "" + this.getBlockSize();
            }
            this.setBlockSize(entry.asInt());
        }
        else if (entry.matchesKey("KeySize")) {
            if (entry.isValueless()) {
                return "" + this.getKeySize();
            }
            this.setKeySize(entry.asInt());
        }
        else if (entry.matchesKey("IncludeIV") && this.algorithm != 6) { // any cipher except rc4
            if (entry.isValueless()) {
                return "" + this.isIncludeIV();
            }
            this.setIncludeIV(entry.asBoolean());
        }
        else if (entry.matchesKey("IncludeAuthTag")) {
            if (entry.isValueless()) {
                return "" + this.isIncludeAuthTag();
            }
            this.setIncludeAuthTag(entry.asBoolean());
        }
        else if (entry.matchesKey("TeaRounds")) {
            if (entry.isValueless()) {
                return "" + this.teaRounds;
            }
            this.setTeaRounds(entry.asInt());
        }
        else if (entry.matchesKey("XTEAAlgorithm")) {
            if (entry.isValueless()) {
                return "" + this.xteaMode;
            }
            // Only stored here; applyPaddingSettings hands it to the xtea engine on the next
            // preparation.
            this.xteaMode = entry.asInt();
        }
        else if (entry.matchesKey("KeyPasswordAlgorithm")) {
            if (entry.isValueless()) {
                return "" + this.keyPasswordAlgorithm.getString();
            }
            this.setKeyPasswordAlgorithm(entry.getValue());
        }
        else if (entry.matchesKey("UseFIPSCompliantAPI")) {
            if (entry.isValueless()) {
                return super.getConfigProperty(entry);
            }
            // Only a real change is passed to the superclass and rebuilds the engine, and the
            // rebuild drops settings that were applied to the old engine, such as a key size.
            if (this.useFipsCompliantApi != entry.asBoolean()) {
                super.getConfigProperty(entry);
                this.initEngine();
            }
        }
        else if (entry.matchesKey("CipherMode")) {
            if (entry.isValueless()) {
                return ""+this.getCipherMode();
            }
            this.setCipherMode(entry.asInt());
        }
        else if (entry.matchesKey("KeyPasswordSalt")) {
            if (entry.isValueless()) {
                return "" + this.keyPasswordSalt.getString();
            }
            // prepareCipher uses the salt only if its first two characters are hex digits.
            this.keyPasswordSalt.setString(entry.getValue());
        }
        else if (entry.matchesKey("DigestPasswordIterations")) {
            if (entry.isValueless()) {
                return "" + this.digestIterations;
            }
            this.digestIterations = entry.asInt();
        }
        else if (entry.matchesKey("AdditionalAuthData")) {
            if (entry.isValueless()) {
                return this.getAdditionalAuthDataHex();
            }
            // prepareCipher requires hex here and rejects other text with error 127 when it
            // prepares an AEAD cipher.
            this.setAdditionalAuthDataHex(entry.getValue());
        }
        else if (entry.matchesKey("AuthTag")) {
            if (entry.isValueless()) {
                return this.getAuthTagHex();
            }
            this.setAuthTagHex(entry.getValue());
        }
        else if (entry.matchesKey("AuthTagLength")) {
            if (entry.isValueless()) {
                return "" + this.authTagLength;
            }
            this.authTagLength = entry.asInt();
        }
        else if (entry.matchesKey("InitialCounter")) {
            if (entry.isValueless()) {
                return "" + this.getInitialCounter();
            }
            this.setInitialCounter(entry.asLong());
        }
        else if (entry.matchesKey("IVLength")) {
            if (entry.isValueless())
                return "" + this.ivLength;
            // Read only for algorithm 11 by computeIvLength.
            this.ivLength = entry.asInt();
        }
        else if (entry.matchesKey("ChaChaAEAD")) {
            if (entry.isValueless())
                return "" + this.chaCha;
            this.chaCha = entry.asBoolean();
        }
        else {
            return super.getConfigProperty(entry);
        }
        return "";
    }

    /**
     * Reset everything to its default value, except for the algorithm.
     * Clear all member values used for processing.
     */
    protected void resetState()  throws PgpException {
        // Dropping the state first means the next block prepares the cipher with the cleared
        // values.
        clearState();

        this.input.clear();
        this.outputBytes.clear();
        this.inputFile.clear();
        this.outputFile.clear();
        this.outBuffer.clear();
        this.inBuffer.clear();
        this.key.clear();
        this.ivBuffer.clear();
        this.iv.clear();
        this.usedIvKeys.clear();
        this.keyPassword.clear();
        this.keyPasswordSalt.clear();
        this.additionalAuthData.clear();
        this.authTag.clear();
        this.additionalAuthDataHex.clear();
        this.authTagHex.clear();

        // Only owned streams are closed and nulled; a caller stream that is not owned stays set
        // and is used again by the next run.
        closeStreams();

        // Defaults follow: 128-bit tag, 64 TEA rounds, padding and cipher mode 0, and -1
        // iterations. includeIV, includeAuthTag, chaCha, blockSize, ivLength, the close-after
        // flags and the key password algorithm are left as they are.
        this.inputLength = 0;
        this.bytesProcessed = 0;
        this.authTagLength = 128;
        this.overwrite = false; // Overwrite existing outputFile ?
        this.base64Output = false;
        this.paddingMode = 0;
        this.cipherMode = 0;
        this.initialCounter = 0;
        this.xteaMode = 0;
        this.teaRounds = 64;
        this.xteaVariant = 0;
        this.digestIterations = -1;
    }

    /**
     * Creates the engine for the current algorithm.
     */
    protected void initEngine()  {
        try {
            // Each call replaces the engine, so a key size, block size or mode already set on the
            // old engine is gone.
            switch (this.algorithm) {
                case 0: {
                    engine = CryptoUtils3.getSymmetricCipher("aes");
                    break;
                }

                case 1: {
                    engine = CryptoUtils3.getSymmetricCipher("blowfish");
                    break;
                }

                case 2: {
                    engine = CryptoUtils3.getSymmetricCipher("cast5");
                    break;
                }

                case 3: {
                    engine = CryptoUtils3.getSymmetricCipher("des");
                    break;
                }

                case 4: {
                    engine = CryptoUtils3.getSymmetricCipher("idea");
                    break;
                }

                case 5: {
                    engine = CryptoUtils3.getSymmetricCipher("rc2");
                    break;
                }

                case 6: {
                    engine = CryptoUtils3.getSymmetricCipher("rc4");
                    break;
                }

                case 7: {
                    // TEA family, chosen by xteaVariant
                    if (xteaVariant == 0 || xteaVariant == 1 || xteaVariant == 2) {
                        // Re-applies the stored variant, which builds xxtea for 0, xtea for 1 and
                        // tea for 2.
                        this.setXteaVariant(xteaVariant);
                    } else {
                        throw new PgpException(101, "Unsupported algorithm");
                    }
                    break;
                }

                case 8: {
                    engine = CryptoUtils3.getSymmetricCipher("3des");
                    break;
                }

                case 9: {
                    engine = CryptoUtils3.getSymmetricCipher("twofish");
                    break;
                }

                case 10: {
                    engine = CryptoUtils3.getSymmetricCipher("Rijndael");
                    break;
                }

                case 11: {
                    engine = CryptoUtils3.getSymmetricCipher("chacha20");
                    break;
                }

                default: {
                    throw new PgpException(101, "Unsupported algorithm");
                }
            }
        }
        catch (CryptoException2 x) {
            // Engine lookup failures surface as PgpException 101 carrying the engine's message.
            throw new PgpException(101, x.getMessage());
        }
    }

    protected void applyPaddingSettings(boolean encrypting) {
        // Only the TEA family is adjusted; every other algorithm passes through unchanged.
        if (this.algorithm == 7) {
            // These features fail when used together
            if (this.xteaVariant == 0 && this.getBlockSize() > 2048 &&
                (this.getPaddingMode() == 0 || this.getPaddingMode() == 3 || this.getPaddingMode() == 4)) {
                throw new PgpException(119, "Invalid PaddingMode.");
            }

            // Re-applied on every preparation because setXteaVariant or initEngine may have
            // swapped in a new engine since setTeaRounds last ran.
            this.setTeaRounds(this.teaRounds);
            if (this.xteaVariant == 1) {
                ((AbstractEcKey)this.engine).setTagBits(this.xteaMode);
            }
        }
    }

    /**
     * The overwrite check runs before any stream is opened, so an existing output file is refused
     * without touching the input. Input comes from inputStream if set, else inputFile, else the
     * input bytes. Output goes to outputStream if set, else outputFile, else an in-memory stream
     * that closeStreams copies into outputBytes.
     */
    private void openStreams () {
        this.bytesProcessed = 0;
        this.inputLength = 0;

        // Handle outputFile
        if (this.outputStream == null && this.outputFile.length() > 0) {
            if (!this.overwrite && CodecUtil.fileExists(this.outputFile.getString())) {
                throw new PgpException(111, "OutputFile already exists and Overwrite is False.");
            }
        }

        this.ownsOutput = this.ownsInput = false;

        // Handle inputFile
        boolean usesFile = false;
        if (this.inputStream == null) {
            this.ownsInput = true;
            if (this.inputFile.length() > 0) {
                try {
                    usesFile = true;
                    this.inputStream = new FileInputStream(this.inputFile.getString());
                }
                catch (FileNotFoundException e) {
                    throw new PgpException(305, "An I/O exception has occurred: " + PgpException.messageOf(e));
                }
            } else {
                this.inputStream = new ByteArrayInputStream(this.input.toBytes());
            }
        }
        else {
            // A caller stream is owned, and so closed later, only when
            // CloseInputStreamAfterProcessing is true.
            this.ownsInput = this.closeInputAfter;
        }
        try {
            if (usesFile) {
                this.inputLength = CodecUtil.fileLength(this.inputFile.getString());
            } else {
                // For memory input available() gives the whole length, while a caller stream may
                // report less, which can push the progress percentage over 100.
                this.inputLength = this.inputStream.available();
            }
        }
        catch (IOException x) {
            // An unknown length makes updateProgress report the percentage as -1.
            this.inputLength = -1;
        }

        // Handle outputBytes
        if (this.outputStream == null) {
            this.ownsOutput = true;
            if (this.outputFile.length() > 0) {
                try {
                    this.outputStream = new FileOutputStream(this.outputFile.getString());
                }
                catch (FileNotFoundException e) {
                    throw new PgpException(306, "An I/O exception has occurred: " + PgpException.messageOf(e));
                }
            } else {
                this.outputStream = new ByteArrayOutputStream();
            }
        }
        else {
            // A caller output stream is closed later only when CloseOutputStreamAfterProcessing is
            // true.
            this.ownsOutput = this.closeOutputAfter;
        }
    }

    /**
     * Owned streams are closed and set to null so the next openStreams creates fresh ones.
     */
    private void closeStreams () {
        try {
            if (this.ownsInput && this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }
            if (this.ownsOutput && this.outputStream != null) {
                // The memory output must be copied before the stream is dropped, or getOutputBytes
                // would have nothing to return.
                if (this.outputStream instanceof ByteArrayOutputStream) {
                    this.outputBytes.setBytes(((ByteArrayOutputStream)this.outputStream).toByteArray());
                }
                this.outputStream.close();
                this.outputStream = null;
            }
        }
        catch (IOException e) {
            throw new PgpException(304, "Error writing data.");
        }
    }

    /**
     * Configures the engine in a fixed order: TEA settings, AEAD engine swap, cipher mode and
     * padding, block size, key and IV (derived from the key password when one is set), AEAD data,
     * and last the encrypting or decrypting operator. Each step works on the engine chosen before
     * it, so the AEAD swap must come before the mode, key and IV are set.
     */
    private void prepareCipher (boolean encrypting) throws PgpException {
        this.applyPaddingSettings(encrypting);

        boolean aesGcm = this.isAesGcm();
        int cipherId = this.getEngineKind();
        // Lookup failures below are swallowed, which leaves the engine from initEngine in place.
        boolean aead = cipherId != 2;
        if (aead) {
            if (aesGcm) {
                try {
                    this.engine = AeadCipher2.getDefault();
                } catch (CryptoException2 ex) {
                    // Ignore
                }
            }
            else {
                try {
                    this.engine = AeadCipher2.fromId(cipherId);
                } catch (CryptoException2 ex) {
                    // Ignore
                }
            }
        }

        // Both calls reset the state; an explicit block size is applied only when it differs from
        // the engine's own size.
        this.setEngineCipherMode(this.cipherMode);
        this.setEngineMode(this.paddingMode);
        if (this.hasBlockSizeOverride()) {
            this.applyBlockSizeSettings(this.blockSize);
        }

        try {
            // Example: a 256-bit key gives keyLength 32, and a 128-bit block gives ivLength 16, or
            // 12 for AES GCM.
            int keyLength = this.getKeySize() / 8;
            int ivLength = this.computeIvLength(this.getBlockSize());

            // Use key password to generate key and iv (take precedence over any set explicitly)
            if (this.keyPassword.length() > 0) {
                byte[] keyData = new byte[keyLength];
                byte[] vectorData = new byte[ivLength];

                this.validateKeyPasswordAlgorithm();
                TextBuffer3 effectiveDigestName = new TextBuffer3();
                effectiveDigestName.setString(this.keyPasswordAlgorithm.getString());
                // Removing "-" and "_" and upper-casing turns a name such as hmac-sha256 into
                // HMACSHA256, which the generator gets and the HMAC test below looks for.
                effectiveDigestName.replace("-", "");
                effectiveDigestName.replace("_", "");
                effectiveDigestName.toUpperCase();

                // Default of 10 iterations
                int iterations = 0;
                if (this.digestIterations == -1) {
                    iterations = 10;
                    // MACs use a much larger number instead
                    if (effectiveDigestName.indexOf("HMAC") >= 0) {
                        iterations = 10000;
                    }
                } else {
                    iterations = this.digestIterations;
                }

                TextBuffer3 salt = new TextBuffer3();
                // A salt whose first two characters are not both hex digits, such as "salt", is
                // ignored and no salt bytes reach the generator.
                if (this.keyPasswordSalt.length() >= 2 && CodecUtil.isHexDigit(this.keyPasswordSalt.charAt(0)) && CodecUtil.isHexDigit(this.keyPasswordSalt.charAt(1))) {
                    salt.setBytes(ByteUtil.decodeHex(8, this.keyPasswordSalt.toBytes()));
                }

                PbkdfGenerator generator = new PbkdfGenerator();
                if (salt.length() > 0)
                    generator.setPassword(salt.toBytes());
                generator.setAlgorithm(effectiveDigestName.getString());
                generator.setSalt(keyPassword.getString());
                // Fills keyData and vectorData in one run, so the derived key and IV replace any
                // that were set explicitly.
                generator.generate(iterations, keyData, vectorData);

                // The derived IV goes into ivBuffer, so getIV returns it and the reuse check below
                // compares against it.
                this.ivBuffer.assign(vectorData, ivLength);
                this.key.assign(keyData, keyLength);
            }

            // IVs must not be re-used for AES GCM
            if (aesGcm && encrypting && this.iv.contentEquals(this.ivBuffer.toBytes(), this.ivBuffer.length()) && this.usedIvKeys.contentEquals(this.key.toBytes(), this.key.length())) {
                throw new PgpException(129, "Cannot reuse IV for AES GCM encryption.");
            }

            // Must check to see if IV and or Key were set
            if (this.key.length() <= 0) {
                throw new PgpException(102, "No Key specified.");
            }

            // Tell the cipher to use this key
            this.engine.setKey(this.key.toBytes());

            // Is there an explicit IV to be applied
            this.iv.copyFrom(this.ivBuffer);
            // rc4 and cipher mode 1 may run without an IV; in any other case encryption fills
            // ivLength bytes through CodecUtil.writeIntBytes and decryption fails.
            if (this.algorithm != 6 && this.getCipherMode() != 1 && this.iv.length() <= 0) {
                if (encrypting) {
                    // Generate one if none was specified
                    CodecUtil.writeIntBytes(this.iv, ivLength);
                }
                else {
                    throw new PgpException(103, "IV must be specified.");
                }
            }

            if (this.iv.length() > 0) {
                if (aead) {
                    // An AEAD engine receives the IV through setTag, and a false return means the
                    // engine refused its length.
                    if (!((AeadCipher2)this.engine).setTag(this.iv.toBytes())) {
                        throw new PgpException(123, "Specified IV is not a valid size for this algorithm.");
                    }
                }
                else {
                    this.engine.setIv(this.iv.toBytes());
                }
            }

            if (aead) {
                // These must be hex encoded
                if (this.additionalAuthDataHex.length() > 0) {
                    if (CodecUtil.isHex(this.additionalAuthDataHex.getString())) {
                        // When both forms of the auth data are set, the hex form wins: the bytes
                        // are cleared and rebuilt from it.
                        this.additionalAuthData.clear();
                        CodecUtil.hexDecodeTo(this.additionalAuthDataHex.getString(), this.additionalAuthData);
                    }
                    else {
                        throw new PgpException(127, "AdditionalAuthData must be hex encoded.");
                    }
                }
                ((AeadCipher2)this.engine).setAssociatedData(this.additionalAuthData.toBytes());

                if (encrypting) {
                    // Cannot use the same key/iv combination for AES GCM more than once
                    if (aesGcm) {
                        // Recorded during preparation, before any data is processed, so a later
                        // preparation with the same key and IV is refused even if this run never
                        // flushes.
                        this.usedIvKeys.setString(this.key.getString());
                    }
                }
                else {
                    // A tag given in advance is handed to the engine through setNonce; without
                    // one, the tag must sit at the end of the input, where processBlock splits it
                    // off at flush.
                    if (this.authTag.length() > 0) {
                        try {
                            ((AeadCipher2)this.engine).setNonce(this.authTag.toBytes());
                        }
                        catch (CryptoException2  ex) {
                            throw new PgpException(125, PgpException.messageOf(ex));
                        }
                    }
                    else {
                        // The tag must be given when it is not part of the input
                        if (!this.includeAuthTag) {
                            throw new PgpException(126, "AuthTag must be specified.");
                        }
                    }
                }

                try {
                    // A zero or negative length keeps the engine's own tag length.
                    if (this.authTagLength > 0) {
                        ((AeadCipher2)this.engine).setTagLength(this.authTagLength);
                    }
                }
                catch (CryptoException2  ex) {
                    throw new PgpException(125, PgpException.messageOf(ex));
                }
            }

            if (!aead) {
                // Plain chacha20 receives the initial counter through setNonce.
                if (this.algorithm == 11) {
                    ((AesParamsFactory)this.engine).setNonce(this.getInitialCounter());
                }
                if (encrypting) {
                    this.operator = this.engine.getEncryptor();
                }
                else {
                    this.operator = this.engine.getDecryptor();
                }
            }
            // AEAD ciphers
            else {
                // ChaCha20 AEAD receives the initial counter as a sequence number.
                if (this.chaCha) {
                    ((AeadCipher3)this.engine).setSequenceNumber(this.getInitialCounter());
                }
                if (encrypting) {
                    this.operator = ((AeadCipher2)this.engine).getEncryptor();
                }
                else {
                    this.operator = ((AeadCipher2)this.engine).getDecryptor();
                }
            }
            // Cipher modes 5 and 7 select the same engine modes as 2 and 3 (see
            // setEngineCipherMode) and differ only in this flag being false.
            boolean apply = this.getCipherMode() != 5 && this.getCipherMode() != 7;
            if (this.operator instanceof BufferedBlockCipher) ((BufferedBlockCipher)this.operator).setEncrypting(apply); else ((AbstractBlockMode)this.operator).setEncrypting(apply);
        }
        catch (CryptoException2 ex) {
            throw new PgpException(ex);
        }
    }

    /**
     * State 0 prepares the cipher. State 1 means a decryption is still collecting a leading IV,
     * and 2 and 3 mean the operator is ready for that direction. Input gathers in inBuffer, only
     * whole blocks are transformed, and at least one block (plus an included tag) is held back for
     * doFinal, which runs only when flush is true.
     */
    private byte[] processBlock (boolean encrypt, byte[] input, int length, boolean flush) {
        byte[] output;
        int chunkLength;
        int remainingLength;
        int bytesRead = 0;
        int bytesWritten = 0;
        // Tag size in bytes: the default of 128 bits gives 16.
        int effectiveTagSize = this.authTagLength / 8;
        int remaining = 0;

        boolean usesGcm = this.isAesGcm();
        boolean usesChaCha = this.isStreamCipher();
        boolean usesCompatibilityCipher = this.getEngineKind() != 2;

        this.outBuffer.clear();

        // Reset the state if the direction changed
        if ((this.state == 2 || this.state == 3)
            && this.state != (encrypt ? 2 : 3)) {
            // Switching between encrypting and decrypting forces a new preparation, which builds
            // the operator for the other direction.
            this.state = 0;
        }
        // State 1 has meaning only while decrypting, so an encrypt call throws away a partly read
        // IV.
        if (encrypt && this.state == 1) {
            this.state = 0;
        }

        int blockSize = this.getBlockSize() / 8;
        int ivLength = this.computeIvLength(this.getBlockSize());

        if (this.state == 0 || this.state == 1) {
            // Read the IV from the start of the input
            if (this.includeIV && !encrypt) {
                if (this.state == 0) {
                    this.ivBuffer.clear();
                    this.state = 1;
                }

                // If we don't have the whole iv yet, transfer what input we have
                while (this.ivBuffer.length() < ivLength && bytesRead < length) {
                    // Example: with a 16-byte IV, a first call of 10 bytes moves all 10 here and
                    // returns nothing in state 1; a second call of 20 bytes supplies the last 6,
                    // and its other 14 bytes go on to be processed.
                    this.ivBuffer.append(input[bytesRead++]);
                }

                // If we have collected the whole iv, remember what input remains
                // Otherwise, get out of here for another pass
                if (this.ivBuffer.length() < ivLength) {
                    return EMPTY_BYTES;
                }
                else if (bytesRead < length) {
                    // The bytes after the IV are copied into a fresh array so the code below can
                    // read from offset 0.
                    remaining = length - bytesRead;
                    byte[] temp = new byte[remaining];
                    ArrayUtil2.copy(input, bytesRead, temp, 0, remaining);
                    input = temp;
                }

                // Reset bytesRead
                length -= bytesRead;
                bytesRead = 0;
            }

            // Runs once per operation, after any included IV has been read, so prepareCipher finds
            // that IV in ivBuffer.
            this.prepareCipher(encrypt);
            this.inBuffer.clear();

            // Prepend the IV to the output
            if (this.includeIV && encrypt) {
                // The output starts with the IV actually in use, which prepareCipher may just have
                // generated.
                this.outBuffer.set(this.iv.toBytes(), this.iv.length());
            }

            // Set state for future invocations of this function
            this.state = encrypt ? 2 : 3;
        }

        // Append the input bytes to any left over input
        this.inBuffer.append(input, length);

        // Grab chunkLength input from inBuffer for processing
        if (usesGcm && !encrypt && this.includeAuthTag) {
            // Leave the last entire block for flush
            chunkLength = ((inBuffer.length() - effectiveTagSize) / blockSize - 1) * blockSize;
        }
        // Chacha ciphers
        else if (usesCompatibilityCipher && !encrypt && this.includeAuthTag) {
            // Example: 16-byte blocks, a 16-byte tag and 60 buffered bytes give ((60 - 16) / 16 -
            // 1) * 16 = 16, so 44 bytes wait for the flush, enough for a final block and the tag.
            chunkLength = ((inBuffer.length() - this.authTagLength/8) / blockSize - 1) * blockSize;
        }
        else if (usesChaCha) {
            // rc4 and chacha20 need no block alignment, so everything buffered is transformed now.
            chunkLength = inBuffer.length();
        }
        else {
            // Example: 40 buffered bytes with 16-byte blocks give (2 - 1) * 16 = 16; 10 bytes give
            // -16, so nothing is transformed until the flush.
            chunkLength = (inBuffer.length() / blockSize - 1) * blockSize;
        }

        // Decrypt or encrypt the previous chunk, if any
        if (chunkLength > 0) {
            try {
                byte[] in = inBuffer.toBytes();
                output = new byte[chunkLength];
                // update may write fewer bytes than it reads, so only bytesWritten bytes are kept.
                bytesWritten = this.operator.update(in, 0, chunkLength, output, 0);
                outBuffer.append(output, bytesWritten);
            }
            catch (Exception te) {
                throw new PgpException(0, PgpException.messageOf(te));
            }
            // Only the chunk given to update is dropped; the rest waits for the next call or the
            // flush.
            inBuffer.removeFirst(chunkLength);
        }

        // Flush if necessary
        if (flush) {
            // Bytes left in the input buffer
            remainingLength = inBuffer.length();

            if (usesCompatibilityCipher && !encrypt && this.includeAuthTag) {
                // A tail shorter than the tag size cannot hold the tag, so decryption stops with
                // code 128.
                if (remainingLength < effectiveTagSize) {
                    throw new PgpException(128, "No AuthTag found!");
                }
                remainingLength -= effectiveTagSize;
                // The last effectiveTagSize bytes are taken as the tag and given to the operator;
                // doFinal then reads only the bytes before them.
                byte[] dataCipherTag = inBuffer.bytesFrom(remainingLength);
                ((AeadTransform)this.operator).setTag(dataCipherTag);
            }

            // Decrypt and encrypt the last little bit, and possible padding
            try {
                byte[] in = this.inBuffer.toBytes();
                output = this.operator.doFinal(in, 0, remainingLength);
                this.outBuffer.append(output, output.length);
            }
            catch (Exception ex) {
                final int error = PgpException.codeOf(ex);
                if (error == 2001) {
                    throw new PgpException(128, "Invalid cipher text.");
                }
                throw new PgpException(error, PgpException.messageOf(ex));
            }
            // After a flush the next call prepares the cipher again, which for AES GCM encryption
            // runs the IV reuse check.
            this.clearState();

            // For AEAD encryption the tag is always stored for getAuthTag, whether or not it is
            // appended to the output, and the cached hex form is cleared so getAuthTagHex rebuilds
            // it.
            if (usesCompatibilityCipher && encrypt) {
                AeadTransform aeadCipher = (AeadTransform)this.operator;
                this.authTag.clear();
                this.authTagHex.clear();
                byte[] tag = aeadCipher.getTag();

                if (this.includeAuthTag) {
                    this.outBuffer.appendAll(tag);
                }
                this.authTag.assign(tag, tag.length);
            }
        }

        // Holds only this call's output, because outBuffer is cleared at the start of each call.
        return this.outBuffer.toBytes();
    }

    /**
     * Reads the whole input, transforms it and writes the result to the output.
     */
    private void processStream (boolean encrypt) throws PgpException {
        // Each read takes up to 256 KiB.
        byte[] input = new byte[256 * 1024];
        byte[] output;
        int count = 0;
        TextBuffer3 tb = new TextBuffer3();

        // Handle file paths
        this.openStreams();

        try {
            do {
                // Get the next block of input
                count = inputStream.read(input);

                // Process it
                if (count > 0) {
                    // With base64Output, each chunk's encrypted output passes through
                    // CodecUtil.computeHash before it is written, and when decrypting each raw
                    // chunk passes through CodecUtil.writeHash before processBlock sees it.
                    if (this.base64Output) {
                        tb.clear();
                        if (encrypt) {
                            output = processBlock(encrypt, input, count, false);
                            CodecUtil.computeHash(output, output.length, tb);
                            outputStream.write(tb.toBytes(), 0, tb.length());
                        } else {
                            CodecUtil.writeHash(input, 0, count, tb);
                            outputStream.write(processBlock(encrypt, tb.toBytes(), tb.length(), false));
                        }
                    } else {
                        output = processBlock(encrypt, input, count, false);
                        outputStream.write(output);
                    }
                }

                // Progress counts input bytes read, not output bytes, so the percentage follows
                // the input length found in openStreams.
                this.updateProgress(count);
            }
            while (count > 0);

            // count is always 0 or less here. When decrypting, a state other than 3 means the
            // cipher was never prepared, for example on empty input or input shorter than an
            // included IV; rc4 is exempt.
            if (count <= 0 && !encrypt && state != 3 && this.algorithm != 6) {
                throw new PgpException(112, "Input cannot be empty.");
            }

            // Flush any remaining input in the buffer
            output = processBlock(encrypt, EMPTY_BYTES, 0, true);
            // Base64 encode anything
            if (this.base64Output && encrypt) {
                tb.clear();
                CodecUtil.computeHash(output, output.length, tb);
            }
            else {
                tb.setBytes(output);
            }
            outputStream.write(tb.toBytes(), 0, tb.length());
        }
        catch (IOException ioe) {
            throw new PgpException(104, "An I/O exception has occurred: " + PgpException.messageOf(ioe));
        }
        finally {
            // Close input and output (if necessary and allowed to do so)
            closeStreams();
        }
    }

    /**
     * Marks the cipher as needing preparation before the next block.
     */
    private void clearState() {
        // Only the state changes; buffers are kept, and processBlock's next call prepares the
        // cipher again.
        this.state = 0;
    }

    /**
     * Maps padding modes 0 to 4 onto engine padding values 2, 3, 1, 4 and 5; any other mode passes
     * -1.
     */
    private void setEngineMode (int type) {
        this.clearState();
        int padding = -1;
        if (type == 0) {
            padding = 2;
        }
        else if (type == 1) {
            padding = 3;
        }
        else if (type == 2) {
            padding = 1;
        }
        else if (type == 3) {
            padding = 4;
        }
        else if (type == 4) {
            padding = 5;
        }
        this.engine.setPadding(padding);
    }

    /**
     * Maps cipher mode 0 to engine mode 1, 1 to 2, 2 and 5 to 3, 3 and 7 to 4, and 4 to 5. Mode 6
     * leaves the engine mode unchanged, and any other value throws 101.
     */
    private void setEngineCipherMode (int mode) {
        int cipherMode = 0;

        // Update this engine to match these settings
        this.clearState();
        switch (mode) {
            case 0: {
                cipherMode = 1;
                break;
            }

            case 1: {
                cipherMode = 2;
                break;
            }

            case 2:
            case 5: {
                cipherMode = 3;
                break;
            }

            case 3:
            case 7: {
                cipherMode = 4;
                break;
            }

            case 4: {
                cipherMode = 5;
                break;
            }

            case 6: {
                // Do nothing
                return;
            }

            default: {
                throw new PgpException(101, "Invalid CipherMode.");
            }
        }

        this.engine.setMode(cipherMode);
    }

    /**
     * Matching ignores case. A name starting with hmac must contain one of the listed digests
     * somewhere, so HMAC-SHA256 passes. Any other name must be exactly sha1, md5 or md2, so sha256
     * is refused with code 101.
     */
    private void validateKeyPasswordAlgorithm() {
        TextBuffer3 algorithm = new TextBuffer3();
        algorithm.setString(this.keyPasswordAlgorithm.getString());
        algorithm.toLowerCase();
        if (algorithm.indexOf("hmac") == 0 && (algorithm.indexOf("ripemd160") >= 0 || algorithm.indexOf("sha1") >= 0 || algorithm.indexOf("md5") >= 0
                                          || algorithm.indexOf("sha224") >= 0 || algorithm.indexOf("sha256") >= 0 || algorithm.indexOf("sha384") >= 0 || algorithm.indexOf("sha512") >= 0)) {
            // Supported HMAC
        }
        else if (algorithm.equalsText("sha1") || algorithm.equalsText("md5") || algorithm.equalsText("md2")) {
            // Supported
        }
        else {
            throw new PgpException(101, "Invalid KeyPasswordAlgorithm.");
        }
    }

    /**
     * Example: AES GCM always gives 12; chacha20 gives ivLength, which is 12 unless IVLength is
     * set; a 64-bit block cipher gives 8.
     */
    private int computeIvLength (int blockSize) {
        if (isAesGcm()) {
            return 12;
        }
        else if (algorithm == 11) {
            return this.ivLength;
        }
        else {
            return blockSize / 8;
        }
    }

    private boolean isAesGcm() {
        // AES GCM needs both algorithm 0 and cipher mode 6; mode 6 with any other algorithm is not
        // treated as GCM.
        return (this.cipherMode == 6 && algorithm == 0);
    }

    /**
     * 0 = AES GCM, 1 = ChaCha20 AEAD, 2 = no AEAD cipher
     */
    private int getEngineKind() {
        if (isAesGcm()) {
            return 0;
        } else if (algorithm == 11 && this.chaCha) {
            return 1;
        } else {
            return 2;
        }
    }

    private boolean isStreamCipher() {
        // These two algorithms take input of any length, so processBlock transforms their whole
        // buffer at once.
        return algorithm == 6 || algorithm == 11;
    }

    private boolean hasBlockSizeOverride() {
        // Setting BlockSize to the engine's own size counts as no override.
        return this.blockSize > 0 && blockSize != getEngineBlockSize();
    }

    private int getEngineBlockSize() {
        return this.engine.getBlockSize();
    }

    private void applyBlockSizeSettings(int blockSize) {
        try {
            this.engine.setBlockSize(blockSize);
        } catch (CryptoException2 ex) {
            throw new PgpException(107, "Block size is not valid for this algorithm.");
        }
        // The IV buffers are sized to the new block, so 256-bit blocks give 32-byte IVs.
        int ivLength = this.computeIvLength(blockSize);
        this.ivBuffer.setLength(ivLength);
        this.iv.setLength(ivLength);
        this.applyBlockSize(blockSize);
    }

    /**
     * Adds to the processed byte count and reports the progress.
     * @param blocks long
     */
    public void updateProgress (long blocks) {
        // Zero or negative counts, such as the final read at end of input, are ignored.
        if (blocks <= 0)
            return;

        this.bytesProcessed += blocks;
        int percent = -1;

        if (this.inputLength > 0) {
            // Example: 512 of 2048 bytes gives 25; when available() reported too little, the cap
            // keeps the value at 100.
            percent = (int)(bytesProcessed * 100 / inputLength);
            if (percent > 100)
                percent = 100;
        }

        reportProgress(bytesProcessed, percent);
    }

    /**
     * Forwards a status message to the listener.
     * @param advanced int
     * @param errorMessage String
     */
    @Override
    public void logEvent (int advanced, String errorMessage) {
        // Without a listener given to the constructor, status events are dropped.
        if (this.progressListener != null) {
            this.progressListener.onStatus(advanced, errorMessage);
        }
    }

    public void reportProgress(long bytesWritten, int percent) {
        if (this.progressListener != null) {
            this.progressListener.onProgress(bytesWritten, percent);
        }
    }
}
