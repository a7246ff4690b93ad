/*
 * Encrypts and decrypts data with a symmetric engine picked by algorithmId, reading from a caller
 * stream, a file or inputData and writing to a caller stream, a file or outputData. Callers set
 * key, IV or digest password, mode, padding and AEAD options through setters or the string options
 * in handleConfigProperty, then call encryptStream/decryptStream or encrypt/decrypt. The stream
 * path goes openStreams, then transform on 256 KiB chunks, then a final transform with finish set,
 * then closeStreams. On its first call of a run, transform calls processDirect to derive the key
 * and IV, swap in an AEAD engine when needed, apply mode and padding, and build the transformer.
 * The state field records whether that setup has run and in which direction; setters for key, IV,
 * input or output reset it so the next transform sets up again.
 */
package GardeZa;

public class CipherStream4 extends SecurityConfig
{
    /**
     * Replaced by initAlgorithm and setVariant, and by processDirect with an AEAD engine for GCM
     * or ChaCha20 AEAD, so casts elsewhere depend on which path last assigned it.
     */
    protected BlockCipher2 engine;

    private int algorithmId;
    /**
     * IV given by setIv, derived from the digest password, or read from the head of the
     * ciphertext; processDirect copies it into iv, so it is the source for each new run.
     */
    protected ByteBuffer2 generatedIv = new ByteBuffer2();
    /**
     * IV actually used by the last setup; when generatedIv was empty on encryption, processDirect
     * writes one here, and the GCM reuse check compares this against generatedIv.
     */
    protected ByteBuffer2 iv = new ByteBuffer2();
    private ByteBuffer2 key = new ByteBuffer2();

    private ByteBuffer2 inputData = new ByteBuffer2();
    private ByteBuffer2 outputData = new ByteBuffer2();
    private ByteBuffer2 inputFile = new ByteBuffer2();
    private ByteBuffer2 outputFile = new ByteBuffer2();

    private ByteBuffer2 digestPassword = new ByteBuffer2();
    private int paddingMode;
    private int cipherMode;

    private java.io.InputStream inputStream = null;
    private java.io.OutputStream outputStream = null;

    private BlockTransform2 transformer;
    private ByteBuffer2 resultBuffer = new ByteBuffer2();
    /**
     * Input held back between transform calls, such as the last whole block or the trailing auth
     * tag, until finish flushes it.
     */
    private ByteBuffer2 pendingInput = new ByteBuffer2();

    /**
     * 0 means setup has not run, 1 means decryption is still collecting the IV prefix, 2 means set
     * up for encryption and 3 for decryption; clearFlags sets it back to 0.
     */
    private int state;

    /**
     * Set by openStreams from the file length or available(), or -1 when that fails; used only for
     * the percentage in updateProgress.
     */
    private long totalLength;
    private long processedLength;

    private boolean overwrite;
    private boolean useHex;

    private long initialCounter;

    private int teaVariant = 0;
    private int teaRounds;
    private int xteaAlgorithm;

    private ByteBuffer2 additionalAuthDataBytes = new ByteBuffer2();
    private ByteBuffer2 authTagBytes = new ByteBuffer2();
    private ByteBuffer2 additionalAuthData = new ByteBuffer2();
    private ByteBuffer2 authTag = new ByteBuffer2();
    private int authTagLength;
    /**
     * Holds the key string of the last GCM encryption; with iv it lets processDirect refuse to
     * encrypt twice under the same key and IV.
     */
    private ByteBuffer2 usedIvs = new ByteBuffer2();

    private boolean chaChaAead;
    private CodeMessageListener progressListener = null;
    /**
     * When true, closeStreams closes and drops that stream; openStreams sets them true for streams
     * it opens and to the closeAfterProcessing options for caller streams.
     */
    private boolean inputOwned = false;
    private boolean outputOwned = false;
    private boolean closeInputAfterProcessing = true;
    private boolean closeOutputAfterProcessing = true;
    /**
     * 0 means the engine's own block size, in bits, which getBlockSize then reports.
     */
    private int blockSize;
    private ByteBuffer2 keyPassword = new ByteBuffer2();
    private ByteBuffer2 keyPasswordSalt = new ByteBuffer2();
    private boolean includeIv;
    private boolean includeAuthTag;
    /**
     * -1 selects the default loop count in processDirect; any other value is passed to the key
     * derivation as is.
     */
    private int digestIterations;
    private boolean unusedFlag;
    /**
     * Nonce length in bytes used only when algorithmId is 11; resetState leaves it alone, so the
     * constructor's 12 stays until IVLength changes it.
     */
    private int ivLength;

    /**
     *
     * @param listener CodeMessageListener, or null to not be notified
     */
    public CipherStream4(Object listener, Object includeTypes, int algorithm)
    {
        super(includeTypes);
        // Any other kind of listener object is ignored, so reportCode and onProgress then send
        // nothing.
        if (listener instanceof CodeMessageListener)
        {
            this.progressListener = (CodeMessageListener)listener;
        }

        this.algorithmId = algorithm;

        this.includeIv = false;
        this.includeAuthTag = false;
        this.unusedFlag = false;
        this.chaChaAead = false;
        this.blockSize = 0;

        this.ivLength = 12;

        // Default hash for digest password key derivation; resetState does not clear keyPassword,
        // so this default survives later resets.
        setKeyPassword("MD5");

        // algorithmId must be set before this, because initAlgorithm switches on it to create the
        // engine; resetState then sets the defaults that processDirect reads.
        initAlgorithm();
        resetState();
        setPaddingMode(0);
    }

    /**
     * Calculated IV from a digest password, or the IV value that was READ in.
     * @return byte[]
     */
    public byte[] getIv()
    {
        // After an encryption that had no IV given, generatedIv stays empty while iv holds the IV
        // that was used, so this falls through to iv.
        if (this.generatedIv.length() > 0)
        {
            return this.generatedIv.getBytes();
        }
        else
        {
            return this.iv.getBytes();
        }
    }

    /**
     * @param value byte[]
     */
    public void setIv(byte[] value)
    {
        // Clearing state makes the next transform call run processDirect again with this IV
        // instead of going on with the old setup.
        clearFlags();
        this.generatedIv.setBytes(value);
    }

    /**
     * @return byte[]
     */
    public byte[] getKey()
    {
        return key.getBytes();
    }

    /**
     * @param value byte[]
     */
    public void setKey(byte[] value)
    {
        clearFlags();
        key.setBytes(value);
    }

    /**
     * @return int
     */
    public int getCipherMode()
    {
        return cipherMode;
    }

    /**
     * @param value int
     */
    public void setCipherMode(int value)
    {
        cipherMode = value;
    }

    /**
     * @return int
     */
    public int getPaddingMode()
    {
        return paddingMode;
    }

    /**
     * @param value int
     */
    public void setPaddingMode(int value)
    {
        paddingMode = value;
    }

    /**
     * @return int
     */
    public int getBlockSize()
    {
        // For example, with blockSize 0 and an AES engine this reports the engine's default rather
        // than 0.
        return (this.blockSize == 0) ? defaultBlockSize() : this.blockSize;
    }

    /**
     * @param value int
     */
    public void setBlockSize(int value)
    {
        this.blockSize = value;
    }

    public void setEngineValue(int value)
    {
        // Called by applyBlockSize after the engine accepted the new size.
        this.engine.updateBlockSize(value);
    }

    /**
     * @return int
     */
    public int getKeySize()
    {
        try
        {
            // Size in bits; processDirect divides it by 8, so 256 gives a 32-byte derived key.
            return BinaryCodec.getKeySize(this.engine);
        }
        catch (CryptoException ex)
        {
            throw new CodedException2(108,"Key size is not valid for this algorithm.");
        }
    }

    /**
     * @param value int
     */
    public void setKeySize(int value)
    {
        try
        {
            BinaryCodec.setKeySize(this.engine, value);
        }
        catch (CryptoException3 ex)
        {
            throw new CodedException2(108,"Key size is not valid for this algorithm.");
        }
    }

    /**
     * @return byte[]
     */
    public byte[] getInputData()
    {
        return inputData.getBytes();
    }

    /**
     * @param value byte[]
     */
    public void setInputData(byte[] value)
    {
        clearFlags();
        inputData.setBytes(value);
    }

    /**
     * @return byte[]
     */
    public byte[] getOutputData()
    {
        return outputData.getBytes();
    }

    /**
     * @return String
     */
    public String getInputFile()
    {
        return inputFile.getString();
    }

    /**
     * @param value String
     */
    public void setInputFile(String value)
    {
        clearFlags();
        inputFile.setString(value);
    }

    /**
     * @return String
     */
    public String getOutputFile()
    {
        return outputFile.getString();
    }

    /**
     * @param value String
     */
    public void setOutputFile(String value)
    {
        clearFlags();
        outputFile.setString(value);
    }

    /**
     * @param value int
     */
    public void setAlgorithmId(int value)
    {
        this.algorithmId = value;
    }

    /**
     * @return int
     */
    public int getAlgorithmId()
    {
        return this.algorithmId;
    }

    /**
     * @return boolean
     */
    public boolean getUseHex()
    {
        return useHex;
    }

    /**
     * @param value boolean
     */
    public void setUseHex(boolean value)
    {
        useHex = value;
    }

    /**
     * @return boolean
     */
    public boolean getOverwrite()
    {
        return overwrite;
    }

    /**
     * @param value boolean
     */
    public void setOverwrite(boolean value)
    {
        overwrite = value;
    }

    /**
     * @return boolean
     */
    public boolean getIncludeIv()
    {
        return includeIv;
    }

    /**
     * @param value boolean
     */
    public void setIncludeIv(boolean value)
    {
        includeIv = value;
    }

    /**
     * @return boolean
     */
    public boolean getIncludeAuthTag()
    {
        return includeAuthTag;
    }

    /**
     * @param value boolean
     */
    public void setIncludeAuthTag(boolean value)
    {
        includeAuthTag = value;
    }

    /**
     * @param value int
     */
    public void setAuthTagLength(int value)
    {
        authTagLength = value;
    }

    /**
     * @param value String
     */
    public void setDigestPassword(String value)
    {
        digestPassword.setString(value);
    }

    /**
     * @return String
     */
    public String getDigestPassword()
    {
        return digestPassword.getString();
    }

    /**
     * @param value int
     */
    public void setVariant(int value)
    {
        this.teaVariant = value;
        try
        {
            // Variant 0 selects xxtea, 1 xtea and 2 tea; any other value is recorded but leaves
            // the current engine in place.
            if (this.teaVariant == 0)
            {
                engine = BinaryCodec.getSymmetricCipher("xxtea");
            }
            else if (this.teaVariant == 1)
            {
                engine = BinaryCodec.getSymmetricCipher("xtea");
            }
            else if (this.teaVariant == 2)
            {
                engine = BinaryCodec.getSymmetricCipher("tea");
            }
        }
        catch (CryptoException ex)
        {
            throw new CodedException2(101,ex.getMessage());
        }
    }

    /**
     * @return int
     */
    public int getTeaVariant()
    {
        return this.teaVariant;
    }

    /**
     * @param value int
     */
    public void setTeaRounds(int value)
    {
        this.teaRounds = value;

        // Only the tea and xtea engines receive the rounds; for variant 0 the value is only
        // stored, and applyCipherMode applies it again before each setup.
        if (this.teaVariant == 2)
        {
            ((CipherEngine3)this.engine).setRounds(this.teaRounds);
        }
        else if (this.teaVariant == 1)
        {
            ((OperationKind)this.engine).setRounds(this.teaRounds);
        }
    }

    /**
     * @param value long
     */
    public void setInitialCounter(long value)
    {
        initialCounter = value;
    }

    /**
     * @return long
     */
    public long getInitialCounter()
    {
        return initialCounter;
    }

    /**
     * @param value String
     */
    public void setKeyPassword(String value)
    {
        keyPassword.setString(value);
    }

    /**
     * @param value byte[]
     */
    public void setAuthTagBytes(byte[] value)
    {
        this.authTagBytes.setBytes(value);
    }

    /**
     * @return byte[]
     */
    public byte[] getAuthTagBytes()
    {
        return this.authTagBytes.getBytes();
    }

    /**
     * @param value String
     */
    public void setAuthTag(String value)
    {
        // The hex string is decoded into authTagBytes, which is what decryption passes to the
        // engine; the string field itself is not kept.
        this.authTagBytes.clear();
        CodecUtil2.writeHexString(value, this.authTagBytes);
    }

    /**
     * @return String
     */
    public String getAuthTag()
    {
        // Re-encodes authTagBytes on each call when there are any, so after an encryption this
        // returns the tag just produced; otherwise it returns whatever authTag last held.
        if (this.authTagBytes.length() > 0)
        {
            this.authTag.clear();
            CodecUtil2.writeEncodedBytes(this.authTagBytes.getBytes(), this.authTagBytes.length(), this.authTag);
        }
        return this.authTag.getString();
    }

    /**
     * @param value String
     */
    public void setAdditionalAuthData(String value)
    {
        this.additionalAuthData.setString(value);
    }

    /**
     * @return String
     */
    public String getAdditionalAuthData()
    {
        // Bytes are encoded into the string only while the string is empty; once a hex string is
        // set, processDirect decodes it over additionalAuthDataBytes, so the string wins.
        if (this.additionalAuthData.length() <= 0 && this.additionalAuthDataBytes.length() > 0)
        {
            CodecUtil2.writeEncodedBytes(this.additionalAuthDataBytes.getBytes(), this.additionalAuthDataBytes.length(), this.additionalAuthData);
        }
        return this.additionalAuthData.getString();
    }

    public void setAdditionalAuthDataBytes(byte[] value)
    {
        this.additionalAuthDataBytes.setBytes(value);
    }

    public byte[] getAdditionalAuthDataBytes()
    {
        return this.additionalAuthDataBytes.getBytes();
    }

    /**
     * @return boolean
     */
    public boolean isChaChaAead()
    {
        return this.chaChaAead;
    }

    /**
     * @param value boolean
     */
    public void setChaChaAead(boolean value)
    {
        this.chaChaAead = value;
    }

    /**
     * Encrypts the whole input into the output.
     */
    public void encryptStream()
        throws CodedException2
    {
        processStream(true);
    }

    /**
     * Decrypts the whole input into the output.
     */
    public void decryptStream()
        throws CodedException2
    {
        processStream(false);
    }

    /**
     * @param data byte[]
     * @return byte[]
     */
    public byte[] encrypt(byte[] data, boolean finish)
    {
        // The whole array is one chunk; with finish false the buffered state carries over to the
        // next call, and the call that passes finish true flushes padding and the tag.
        return transform(true, data, data.length, finish);
    }

    /**
     * @param encryptedData byte[]
     * @return byte[]
     */
    public byte[] decrypt(byte[] encryptedData, boolean finish)
    {
        return transform(false, encryptedData, encryptedData.length, finish);
    }

    public void reset()
    {
        resetState();
    }

    /**
     * @param value InputStream
     */
    public void setInputStream(java.io.InputStream value)
    {
        this.inputStream = value;
    }

    /**
     * @param value OutputStream
     */
    public void setOutputStream(java.io.OutputStream value)
    {
        this.outputStream = value;
    }

    /**
     * @param p KeyValueOption
     * @return String
     */
    @Override
    protected String handleConfigProperty(KeyValueOption p)
        throws CodedException2
    {
        // For each option, a flag query returns the current value as text and an assignment stores
        // the new value and returns an empty string; names that match no branch go to the
        // superclass.
        if (p.matches("CloseInputStreamAfterProcessing"))
        {
            if (p.isFlag())
            {
                return "" + this.closeInputAfterProcessing;
            }
            this.closeInputAfterProcessing = p.getBoolean();
        }
        else if (p.matches("CloseOutputStreamAfterProcessing"))
        {
            if (p.isFlag())
            {
                return "" + this.closeOutputAfterProcessing;
            }
            this.closeOutputAfterProcessing = p.getBoolean();
        }
        else if (p.matches("BlockSize") && !isStreamCipher())
        {
            if (p.isFlag())
            {
                return "" + getBlockSize();
            }
            else
            {
                setBlockSize(p.getInt());
            }
        }
        else if (p.matches("KeySize"))
        {
            if (p.isFlag())
            {
                return "" + getKeySize();
            }
            else
            {
                setKeySize(p.getInt());
            }
        }
        else if (p.matches("IncludeIV") && !(this.algorithmId == 6))
        {
            if (p.isFlag())
            {
                return "" + getIncludeIv();
            }
            else
            {
                setIncludeIv(p.getBoolean());
            }
        }
        else if (p.matches("IncludeAuthTag"))
        {
            if (p.isFlag())
            {
                return "" + getIncludeAuthTag();
            }
            else
            {
                setIncludeAuthTag(p.getBoolean());
            }
        }
        else if (p.matches("TeaRounds"))
        {
            if (p.isFlag())
            {
                return "" + this.teaRounds;
            }
            else
            {
                setTeaRounds(p.getInt());
            }
        }
        else if (p.matches("XTEAAlgorithm"))
        {
            if (p.isFlag())
            {
                return "" + this.xteaAlgorithm;
            }
            else
            {
                this.xteaAlgorithm = p.getInt();
            }
        }
        else if (p.matches("KeyPasswordAlgorithm"))
        {
            if (p.isFlag())
            {
                return "" + this.keyPassword.getString();
            }
            else
            {
                setKeyPassword(p.getValue());
            }
        }
        else if (p.matches("UseFIPSCompliantAPI"))
        {
            if (p.isFlag())
            {
                return super.handleConfigProperty(p);
            }
            else if (this.fipsCompliant != p.getBoolean())
            {
                super.handleConfigProperty(p);
                initAlgorithm();
            }
        }
        else if (p.matches("CipherMode"))
        {
            if (p.isFlag())
            {
                return "" + getCipherMode();
            }
            else
            {
                setCipherMode(p.getInt());
            }
        }
        else if (p.matches("KeyPasswordSalt"))
        {
            if (p.isFlag())
            {
                return "" + this.keyPasswordSalt.getString();
            }
            else
            {
                this.keyPasswordSalt.setString(p.getValue());
            }
        }
        else if (p.matches("DigestPasswordIterations"))
        {
            if (p.isFlag())
            {
                return "" + this.digestIterations;
            }
            else
            {
                this.digestIterations = p.getInt();
            }
        }
        else if (p.matches("AdditionalAuthData"))
        {
            if (p.isFlag())
            {
                return getAdditionalAuthData();
            }
            else
            {
                setAdditionalAuthData(p.getValue());
            }
        }
        else if (p.matches("AuthTag"))
        {
            if (p.isFlag())
            {
                return getAuthTag();
            }
            else
            {
                setAuthTag(p.getValue());
            }

        }
        else if (p.matches("AuthTagLength"))
        {
            if (p.isFlag())
            {
                return "" + this.authTagLength;
            }
            else
            {
                this.authTagLength = p.getInt();
            }
        }
        else if (p.matches("InitialCounter"))
        {
            if (p.isFlag())
            {
                return "" + getInitialCounter();
            }
            else
            {
                setInitialCounter(p.getLong());
            }
        }
        else if (p.matches("IVLength"))
        {
            if (p.isFlag())
            {
                return "" + this.ivLength;
            }
            else
            {
                this.ivLength = p.getInt();
            }
        }
        else if (p.matches("ChaChaAEAD"))
        {
            if (p.isFlag())
            {
                return "" + this.chaChaAead;
            }
            else
            {
                this.chaChaAead = p.getBoolean();
            }
        }
        else
        {
            return super.handleConfigProperty(p);

        }
        return "";
    }

    /**
     * Resets data, key, IV, AEAD data and counters to defaults, such as a 128-bit tag and 64 TEA
     * rounds, but keeps algorithmId, keyPassword, includeIv, includeAuthTag, chaChaAead, blockSize
     * and ivLength.
     */
    protected void resetState()
        throws CodedException2
    {
        clearFlags();

        inputData.clear();
        outputData.clear();
        inputFile.clear();
        outputFile.clear();
        resultBuffer.clear();
        pendingInput.clear();
        key.clear();
        generatedIv.clear();
        iv.clear();
        usedIvs.clear();

        this.digestPassword.clear();
        this.keyPasswordSalt.clear();

        this.additionalAuthDataBytes.clear();
        this.authTagBytes.clear();
        this.additionalAuthData.clear();
        this.authTag.clear();

        // Closes only owned streams; caller streams that are not owned stay set for the next run.
        closeStreams();

        totalLength = 0;
        processedLength = 0;

        authTagLength = 128;

        overwrite = false;
        useHex = false;
        cipherMode = 0;
        paddingMode = 0;

        initialCounter = 0;

        xteaAlgorithm = 0;
        teaRounds = 64;
        teaVariant = 0;

        // -1 lets processDirect choose 10 iterations, or 10000 for HMAC algorithms.
        digestIterations = -1;
    }

    protected void initAlgorithm()
    {
        try
        {
            // Ids 0 to 11 map to one engine each, with 7 going through setVariant by teaVariant;
            // other ids, or a CryptoException from the lookup, become error 101.
            switch (this.algorithmId)
            {
                case 0:
                    engine = BinaryCodec.getSymmetricCipher("aes");
                    break;
                case 1:
                    engine = BinaryCodec.getSymmetricCipher("blowfish");
                    break;
                case 2:
                    engine = BinaryCodec.getSymmetricCipher("cast5");
                    break;
                case 3:
                    engine = BinaryCodec.getSymmetricCipher("des");
                    break;
                case 4:
                    engine = BinaryCodec.getSymmetricCipher("idea");
                    break;
                case 5:
                    engine = BinaryCodec.getSymmetricCipher("rc2");
                    break;
                case 6:
                    engine = BinaryCodec.getSymmetricCipher("rc4");
                    break;
                case 7:
                    if (this.teaVariant == 0 || this.teaVariant == 1 || this.teaVariant == 2)
                    {
                        setVariant(this.teaVariant);
                    }
                    else
                    {
                        throw new CodedException2(101,"Unsupported algorithm");
                    }
                    break;
                case 8:
                    engine = BinaryCodec.getSymmetricCipher("3des");
                    break;
                case 9:
                    engine = BinaryCodec.getSymmetricCipher("twofish");
                    break;
                case 10:
                    engine = BinaryCodec.getSymmetricCipher("Rijndael");
                    break;
                case 11:
                    engine = BinaryCodec.getSymmetricCipher("chacha20");
                    break;

                default:
                    throw new CodedException2(101,"Unsupported algorithm");
            }
        }
        catch (CryptoException ex)
        {
            throw new CodedException2(101,ex.getMessage());
        }
    }

    /**
     * Only TEA family engines need extra work: xxtea with a block size over 2048 bits rejects
     * padding modes 0, 3 and 4, and rounds and the xtea algorithm are pushed to the engine before
     * setup.
     */
    protected void applyCipherMode(boolean encrypt)
    {
        if (this.algorithmId == 7)
        {
            if (this.teaVariant == 0 && getBlockSize() > 2048 && (getPaddingMode() == 0 || getPaddingMode() == 3 || getPaddingMode() == 4))
            {
                throw new CodedException2(119,"Invalid PaddingMode.");
            }

            setTeaRounds(this.teaRounds);

            if (this.teaVariant == 1)
            {
                ((OperationKind)this.engine).setVariant(this.xteaAlgorithm);
            }
        }
    }

    /**
     * Picks input in the order caller stream, then InputFile, then inputData, and output in the
     * order caller stream, then OutputFile, then an in-memory buffer, recording which ones it
     * owns.
     */
    private void openStreams()
    {
        processedLength = 0;
        totalLength = 0;

        // An existing OutputFile fails with 111 before any input is opened, unless Overwrite is
        // set or a caller stream takes over output.
        if (this.outputStream == null && this.outputFile.length() > 0 && !this.overwrite && CodecUtil2.fileExists(this.outputFile.getString()))
        {
            throw new CodedException2(111,"OutputFile already exists and Overwrite is False.");
        }

        this.inputOwned = this.outputOwned = false;
        boolean isFile = false;
        if (this.inputStream == null)
        {
            this.inputOwned = true;
            if (this.inputFile.length() > 0)
            {
                isFile = true;
                try
                {
                    this.inputStream = new java.io.FileInputStream(this.inputFile.getString());
                }
                catch (java.io.FileNotFoundException ex)
                {
                    throw new CodedException2(305,"An I/O exception has occurred: " + CodedException2.messageOf(ex));
                }
            }
            else
            {
                this.inputStream = new java.io.ByteArrayInputStream(this.inputData.getBytes());
            }
        }
        else
        {
            this.inputOwned = this.closeInputAfterProcessing;
        }

        try
        {
            if (isFile)
            {
                totalLength = CodecUtil2.fileLength(this.inputFile.getString());
            }
            else
            {
                // available() only gives the bytes ready now, which for a ByteArrayInputStream is
                // the whole of inputData.
                totalLength = this.inputStream.available();
            }
        }
        catch (java.io.IOException ex)
        {
            // -1 makes updateProgress report -1 percent for the run.
            totalLength = -1;
        }

        if (this.outputStream == null)
        {
            this.outputOwned = true;
            if (this.outputFile.length() > 0)
            {
                try
                {
                    this.outputStream = new java.io.FileOutputStream(this.outputFile.getString());
                }
                catch (java.io.FileNotFoundException ex)
                {
                    throw new CodedException2(306,"An I/O exception has occurred: " + CodedException2.messageOf(ex));
                }
            }
            else
            {
                this.outputStream = new java.io.ByteArrayOutputStream();
            }
        }
        else
        {
            this.outputOwned = this.closeOutputAfterProcessing;
        }
    }

    /**
     * Called at the end of each stream run, by close and by resetState.
     */
    private void closeStreams()
    {
        try
        {
            if (this.inputOwned && this.inputStream != null)
            {
                this.inputStream.close();
                this.inputStream = null;
            }

            if (this.outputOwned && this.outputStream != null)
            {
                // In-memory output is copied into outputData before closing, which is how
                // getOutputData gets results when neither an OutputFile nor a caller stream was
                // given.
                if (this.outputStream instanceof java.io.ByteArrayOutputStream)
                {
                    byte[] outputData1 = ((java.io.ByteArrayOutputStream)this.outputStream).toByteArray();
                    this.outputData.setBytes(outputData1);
                }

                this.outputStream.close();
                this.outputStream = null;
            }
        }
        catch (java.io.IOException ex)
        {
            throw new CodedException2(304,"Error writing data.");
        }
    }

    /**
     * Runs once per run from transform, and the order matters: TEA settings, AEAD engine swap,
     * then mode, padding and block size on that engine, then key and IV, the GCM reuse check, AAD
     * and tag, and finally the transformer.
     */
    private void processDirect(boolean encrypt)
        throws CodedException2
    {
        applyCipherMode(encrypt);

        boolean useGcmApi = isGcmMode();
        int cipherKind = cipherKind();
        // cipherKind 0 is AES GCM and 1 is ChaCha20 AEAD; both use the AEAD engine API, while 2
        // keeps the engine from initAlgorithm.
        boolean useAeadApi = (cipherKind != 2);
        if (useAeadApi)
        {
            if (useGcmApi)
            {
                try
                {
                    this.engine = AeadCipher2.getDefault();
                }
                catch (CryptoException ex)
                {
                }
            }
            else
            {
                try
                {
                    this.engine = AeadCipher2.fromId(cipherKind);
                }
                catch (CryptoException ex)
                {
                }
            }
        }

        applyMode(this.cipherMode);
        applyPadding(this.paddingMode);

        if (hasCustomBlockSize())
        {
            applyBlockSize(blockSize);
        }

        try
        {
            // For example, a 256-bit key gives 32 key bytes, and an AES 128-bit block gives 16 IV
            // bytes, or 12 under GCM.
            int keyByteCount = getKeySize() / 8;
            int ivByteCount = ivLengthFor(getBlockSize());

            if (this.digestPassword.length() > 0)
            {
                byte[] digestPasswordKey = new byte[keyByteCount];
                byte[] digestPasswordIv = new byte[ivByteCount];

                checkKeyPassword();

                ByteBuffer2 passwordAlgorithm = new ByteBuffer2();
                passwordAlgorithm.setString(keyPassword.getString());
                // Normalizes the name, so "hmac-sha256" reaches the key derivation as
                // "HMACSHA256".
                passwordAlgorithm.replace("-", "");
                passwordAlgorithm.replace("_", "");
                passwordAlgorithm.toUpperCase();

                int digestPasswordLoopCount = 0;
                // With no explicit count the loop runs 10 times, or 10000 times when the name
                // contains HMAC; an explicit value is used as it stands.
                if (this.digestIterations == -1)
                {
                    digestPasswordLoopCount = 10;
                    if (passwordAlgorithm.indexOf("HMAC") >= 0)
                    {
                        digestPasswordLoopCount = 10000;
                    }
                }
                else
                {
                    digestPasswordLoopCount = this.digestIterations;
                }

                ByteBuffer2 saltBytes = new ByteBuffer2();

                // A salt starting with two hex digits is decoded before use
                if (this.keyPasswordSalt.length() >= 2 && IoUtil.isHexDigit(this.keyPasswordSalt.charAt(0)) && IoUtil.isHexDigit(this.keyPasswordSalt.charAt(1)))
                {
                    saltBytes.setBytes(ByteUtil2.decode(8, this.keyPasswordSalt.getBytes()));
                }


                EvpKeyDerivation keyDeriver = new EvpKeyDerivation();

                // With no decoded salt the derivation runs without a salt, so a salt not starting
                // with two hex digits has no effect.
                if (saltBytes.length() > 0)
                {
                    keyDeriver.setSalt(saltBytes.getBytes());
                }
                keyDeriver.setAlgorithm(passwordAlgorithm.getString());
                keyDeriver.setPassword(digestPassword.getString());

                // Fills both arrays, and the results then replace any key or IV set earlier
                // through setKey or setIv.
                keyDeriver.derive(digestPasswordLoopCount, digestPasswordKey, digestPasswordIv);

                generatedIv.assign(digestPasswordIv, ivByteCount);
                key.assign(digestPasswordKey, keyByteCount);
            }

            // GCM mode must always have a unique Key/IV combination.
            if (useGcmApi && encrypt && iv.matches(generatedIv.getBytes(), generatedIv.length()) && usedIvs.matches(key.getBytes(), key.length()))
            {
                throw new CodedException2(129,"Cannot reuse IV for AES GCM encryption.");
            }

            // Checked after derivation, so a digest password alone is enough to give a key.
            if (key.length() <= 0)
            {
                throw new CodedException2(102,"No Key specified.");
            }

            engine.setKey(key.getBytes());

            // From here on iv is what gets used; generatedIv stays as the caller left it or as
            // derivation set it.
            this.iv.copyFrom(this.generatedIv);

            // RC4 and cipherMode 1 take no IV; otherwise encryption writes one of ivByteCount
            // bytes into iv when none is given, while decryption fails with 103.
            if (!(this.algorithmId == 6) && !(getCipherMode() == 1))
            {
                if (this.iv.length() <= 0)
                {
                    if (encrypt)
                    {
                        CodecUtil2.writeEncodedInt(this.iv, ivByteCount);
                    }
                    else
                    {
                        throw new CodedException2(103,"IV must be specified.");
                    }
                }
            }

            if (this.iv.length() > 0)
            {
                if (useAeadApi)
                {
                    // A nonce size the AEAD engine refuses becomes error 123 instead of an engine
                    // exception.
                    if (!((AeadCipher2)this.engine).trySetNonce(this.iv.getBytes()))
                    {
                        throw new CodedException2(123,"Specified IV is not a valid size for this algorithm.");
                    }
                }
                else
                {
                    engine.setIv(this.iv.getBytes());
                }
            }

            if (useAeadApi)
            {
                // AAD given as a string must be hex; its decoded bytes replace any set by
                // setAdditionalAuthDataBytes, and setAad then runs even when there are none.
                if (this.additionalAuthData.length() > 0)
                {
                    if (!CodecUtil2.isHexString(this.additionalAuthData.getString()))
                    {
                        throw new CodedException2(127,"AdditionalAuthData must be hex encoded.");
                    }
                    this.additionalAuthDataBytes.clear();
                    CodecUtil2.writeHexString(this.additionalAuthData.getString(), this.additionalAuthDataBytes);
                }

                ((AeadCipher2)this.engine).setAad(this.additionalAuthDataBytes.getBytes());

                if (encrypt)
                {
                    // Recording the key only for GCM encryption arms the reuse check for the next
                    // GCM setup.
                    if (useGcmApi)
                    {
                        usedIvs.setString(key.getString());
                    }
                }
                else
                {
                    // On decryption a tag given beforehand goes to the engine here; with
                    // IncludeAuthTag the tag is taken from the end of the ciphertext in transform
                    // instead, and with neither the call fails with 126.
                    if (this.authTagBytes.length() > 0)
                    {
                        try
                        {
                            ((AeadCipher2)engine).setIv(this.authTagBytes.getBytes());
                        }
                        catch (CryptoException ex)
                        {
                            throw new CodedException2(125,CodedException2.messageOf(ex));
                        }
                    }
                    else if (!includeAuthTag)
                    {
                        throw new CodedException2(126,"AuthTag must be specified.");
                    }
                }

                // Length in bits, 128 by default; 0 or less leaves the engine's own tag length.
                if (authTagLength > 0)
                {
                    try
                    {
                        ((AeadCipher2)engine).setTagLength(this.authTagLength);
                    }
                    catch (CryptoException ex)
                    {
                        throw new CodedException2(125,CodedException2.messageOf(ex));
                    }
                }
            }

            if (!useAeadApi)
            {
                // Plain ChaCha20 and ChaCha20 AEAD both start their counter at initialCounter,
                // through different engine calls.
                if (this.algorithmId == 11)
                {
                    ((ChaCha20Cipher)engine).setInitialCounter(getInitialCounter());
                }

                if (encrypt)
                {
                    transformer = engine.createEncryptor();
                }
                else
                {
                    transformer = engine.createDecryptor();
                }
            }
            else
            {
                if (chaChaAead)
                {
                    ((ChaCha20Poly1305)engine).setCounter(getInitialCounter());
                }

                if (encrypt)
                {
                    transformer = ((AeadCipher2)engine).createEncryptor();
                }
                else
                {
                    transformer = ((AeadCipher2)engine).createDecryptor();
                }
            }

            // cipherMode 5 and 7 share engine modes with 2 and 3 in applyMode and differ only in
            // this flag, which is false for them; the same flag goes to whichever transformer type
            // was built.
            boolean allowPartialBlocks = (!(getCipherMode() == 5) && !(getCipherMode() == 7));

            if (transformer instanceof BlockCipherMode)
                ((BlockCipherMode)transformer).setInitialized(allowPartialBlocks);
            else if (transformer instanceof BlockCipherMode3)
                ((BlockCipherMode3)transformer).setEncrypting(allowPartialBlocks);
            else
                ((CipherMode)transformer).setPadding(allowPartialBlocks);

        }
        catch (CryptoException3 ex)
        {
            throw new CodedException2(ex);
        }
    }

    // Buffers the input and returns the output that is ready; on finish the rest is flushed.
    private byte[] transform(boolean encrypt, byte[] inputBlock, int length, boolean finish)
    {
        // Lengths here are in bytes; with the default 128-bit tag, authTagByteCount is 16.
        int dataLength = 0, outLen = 0;
        int authTagByteCount = this.authTagLength / 8;
        int outputBlockSize = 0;

        boolean useGcmApi = isGcmMode();
        boolean streamCipher = isStreamCipher();
        boolean useAeadApi = cipherKind() != 2;
        resultBuffer.clear();

        // A change of direction while set up, or an encrypt call while a decrypt run is still
        // reading its IV, sends state back to 0 so setup runs again for the new direction.
        if ((this.state == 2 || this.state == 3) && this.state != (encrypt ? 2 : 3))
        {
            this.state = 0;
        }
        if (encrypt && this.state == 1)
        {
            this.state = 0;
        }

        int blockByteCount = getBlockSize() / 8;
        int ivByteCount = ivLengthFor(getBlockSize());

        if (this.state == 0 || this.state == 1)
        {
            // With IncludeIV on decryption the first ivByteCount input bytes are the IV; they
            // collect in generatedIv across calls, so for a 16-byte IV a 10-byte first call
            // returns nothing and keeps state 1.
            if (includeIv && !encrypt)
            {
                if (this.state == 0)
                {
                    this.generatedIv.clear();
                    this.state = 1;
                }

                int inputOffset = 0;
                while (this.generatedIv.length() < ivByteCount && inputOffset < length)
                {
                    this.generatedIv.append(inputBlock[inputOffset++]);
                }

                if (this.generatedIv.length() < ivByteCount)
                {
                    return CipherStream4.emptyBytes;
                }

                // Drops the IV bytes from the chunk; for example, 6 IV bytes taken from a 20-byte
                // chunk leave 14 bytes of ciphertext.
                byte[] temp = new byte[length -= inputOffset];
                ArrayUtil.copy(inputBlock, inputOffset, temp, 0, length);
                inputBlock = temp;
            }

            // Runs only when state is 0 or 1, so later chunks of the same run reuse the
            // transformer built here.
            processDirect(encrypt);

            pendingInput.clear();
            if (includeIv && encrypt)
            {
                // On encryption with IncludeIV the IV comes before the ciphertext in the first
                // output.
                resultBuffer.assign(this.iv.getBytes(), this.iv.length());
            }

            this.state = (encrypt ? 2 : 3);
        }

        pendingInput.append(inputBlock, length);

        // Block ciphers keep at least one block back, and AEAD decryption with IncludeAuthTag also
        // keeps back the tag bytes: with 16-byte blocks and 50 pending bytes, 32 are processed and
        // 18 kept; with a 16-byte tag, only 16 are processed and 34 kept.
        if (useGcmApi && !encrypt && includeAuthTag)
        {
            dataLength = pendingInput.length() - authTagByteCount;
            outLen = ((dataLength / blockByteCount) - 1) * blockByteCount;
        }
        else if (useAeadApi && !encrypt && includeAuthTag)
        {
            dataLength = pendingInput.length() - (authTagLength / 8);
            outLen = ((dataLength / blockByteCount) - 1) * blockByteCount;
        }
        else if (streamCipher)
        {
            // Stream ciphers pad nothing, so everything pending is processed at once.
            outLen = pendingInput.length();
        }
        else
        {
            outLen = ((pendingInput.length() / blockByteCount) - 1) * blockByteCount;
        }

        if (outLen > 0)
        {
            try
            {
                byte[] chunkOutputData = new byte[outLen];
                outputBlockSize = transformer.process(pendingInput.getBytes(), 0, outLen, chunkOutputData, 0);

                resultBuffer.append(chunkOutputData, outputBlockSize);
            }
            catch (Exception ex)
            {
                throw new CodedException2(0,CodedException2.messageOf(ex));
            }

            // Only the processed prefix is dropped; the rest waits for the next call or for
            // finish.
            pendingInput.discard(outLen);
        }

        // Without finish only the whole-block output so far is returned, which can be empty.
        if (!finish)
        {
            return resultBuffer.getBytes();
        }

        outLen = pendingInput.length();

        // The last authTagByteCount pending bytes are the tag and go to the transformer for
        // checking; fewer bytes than that give error 128.
        if (useAeadApi && !encrypt && includeAuthTag)
        {
            if (outLen < authTagByteCount)
            {
                throw new CodedException2(128,"No AuthTag found!");
            }

            outLen -= authTagByteCount;

            ((ByteArrayHolder)this.transformer).setExpectedTag(pendingInput.bytesFrom(outLen));
        }

        try
        {
            // Processes the held-back tail with padding or tag handling; an engine error with code
            // 2001 is reported as 128 and other codes pass through.
            byte[] lastBlockOutputData = transformer.processBytes(pendingInput.getBytes(), 0, outLen);
            resultBuffer.append(lastBlockOutputData, lastBlockOutputData.length);
        }
        catch (Exception ex)
        {
            int errorID = CodedException2.errorCodeOf(ex);

            if (errorID == 2001)
            {
                throw new CodedException2(128,"Invalid cipher text.");
            }
            else
            {
                throw new CodedException2(errorID,CodedException2.messageOf(ex));
            }
        }

        // Ending the run here makes the next call set up again, which is where the GCM reuse check
        // catches a repeated key and IV.
        this.clearFlags();

        // After AEAD encryption the tag is always kept for getAuthTag, and also appended to the
        // output when IncludeAuthTag is set.
        if (useAeadApi && encrypt)
        {
            this.authTagBytes.clear();

            byte[] authTagTemp = ((ByteArrayHolder)this.transformer).getTag();

            if (includeAuthTag)
            {
                resultBuffer.appendAll(authTagTemp);
            }

            this.authTagBytes.assign(authTagTemp, authTagTemp.length);
        }

        return resultBuffer.getBytes();
    }

    /**
     *
     * @param encrypt boolean
     */
    private void processStream(boolean encrypt)
        throws CodedException2
    {
        // 262144-byte read buffer; the output for each chunk is written as soon as it is ready.
        byte[] inputBuffer = new byte[256 * 1024];

        int read = 0;
        ByteBuffer2 myTempBuffer2 = new ByteBuffer2();

        this.openStreams();

        try
        {
            do
            {
                read = inputStream.read(inputBuffer);
                if (read > 0)
                {
                    // In hex mode encryption encodes each output chunk, and decryption decodes
                    // each input chunk before transform, so the cipher always works on raw bytes.
                    if (this.useHex)
                    {
                        myTempBuffer2.clear();

                        if (encrypt)
                        {
                            byte[] tmp = transform(encrypt, inputBuffer, read, false);
                            CodecUtil2.writeEncodedBytes(tmp, tmp.length, myTempBuffer2);

                            outputStream.write(myTempBuffer2.getBytes(), 0, myTempBuffer2.length());
                        }
                        else
                        {
                            CodecUtil2.writeHexString(ByteUtil2.decode(inputBuffer, 0, read), myTempBuffer2);
                            outputStream.write(transform(encrypt, myTempBuffer2.getBytes(), myTempBuffer2.length(), false));
                        }
                    }
                    else
                    {
                        outputStream.write(transform(encrypt, inputBuffer, read, false));
                    }
                }
                // Also called with the final 0 or -1 read, which updateProgress ignores.
                updateProgress(read);
            }
            while (read > 0);

            // State 3 means decryption setup has run; still being at 0 or 1 after all input, as
            // for empty input or an incomplete IV prefix, fails with 112, except for RC4.
            if (read <= 0 && !encrypt && this.state != 3 && !(this.algorithmId == 6))
            {
                throw new CodedException2(112,"Input cannot be empty.");
            }

            // The final call passes no new bytes and only flushes what transform held back, plus
            // the tag on AEAD encryption.
            byte[] encryptedData = this.transform(encrypt, CipherStream4.emptyBytes, 0, true);

            if (this.useHex && encrypt)
            {
                myTempBuffer2.clear();
                CodecUtil2.writeEncodedBytes(encryptedData, encryptedData.length, myTempBuffer2);
            }
            else
            {
                myTempBuffer2.setBytes(encryptedData);
            }
            this.outputStream.write(myTempBuffer2.getBytes(), 0, myTempBuffer2.length());
        }
        catch (java.io.IOException ex)
        {
            throw new CodedException2(104,"An I/O exception has occurred: " + CodedException2.messageOf(ex));
        }
        finally
        {
            // Runs on success and on failure, so owned streams are closed and in-memory output is
            // saved either way.
            this.closeStreams();
        }
    }

    private void clearFlags()
    {
        this.state = 0;
    }

    /**
     * Maps the public padding mode onto the engine's codes: 0 to 2, 1 to 3, 2 to 1, 3 to 4 and 4
     * to 5; other values pass on -1.
     */
    private void applyPadding(int paddingMode)
    {
        clearFlags();
        int algPaddingMode = -1;

        if (paddingMode == 0)
        {
            algPaddingMode = 2;
        }
        else if (paddingMode == 1)
        {
            algPaddingMode = 3;
        }
        else if (paddingMode == 2)
        {
            algPaddingMode = 1;
        }
        else if (paddingMode == 3)
        {
            algPaddingMode = 4;
        }
        else if (paddingMode == 4)
        {
            algPaddingMode = 5;
        }

        BinaryCodec.setPadding(engine, algPaddingMode);
    }

    /**
     * Maps the public cipher mode onto engine modes, with 2 and 5 sharing mode 3 and 3 and 7
     * sharing mode 4; other values give error 101.
     */
    private void applyMode(int cipherMode)
    {
        clearFlags();

        int mode = 0;

        switch (cipherMode)
        {
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 2;
                break;
            case 2:
            case 5:
                mode = 3;
                break;
            case 3:
            case 7:
                mode = 4;
                break;
            case 4:
                mode = 5;
                break;
            case 6: //GCM
                // No mode is set on the engine.
                return;
            default:
                throw new CodedException2(101,"Invalid CipherMode.");
        }

        BinaryCodec.setMode(engine, mode);
    }

    // Accepts HMAC with a known hash, or plain SHA1, MD5 or MD2.
    private void checkKeyPassword()
    {
        // Passes a name that starts with "hmac" and contains a listed hash, such as "hmac-sha256",
        // or that is exactly sha1, md5 or md2 in any case; "sha-1" fails with 101.
        ByteBuffer2 myTempBuffer2 = new ByteBuffer2();
        myTempBuffer2.setString(keyPassword.getString());
        myTempBuffer2.toLowerCase();

        if (myTempBuffer2.indexOf("hmac") != 0 || (myTempBuffer2.indexOf("ripemd160") < 0 && myTempBuffer2.indexOf("sha1") < 0 && myTempBuffer2.indexOf("md5") < 0 && myTempBuffer2.indexOf("sha224") < 0 && myTempBuffer2.indexOf("sha256") < 0 && myTempBuffer2.indexOf("sha384") < 0 && myTempBuffer2.indexOf("sha512") < 0))
        {
            if (!myTempBuffer2.equalsText("sha1") && !myTempBuffer2.equalsText("md5") && !myTempBuffer2.equalsText("md2"))
            {
                throw new CodedException2(101,"Invalid KeyPasswordAlgorithm.");
            }
        }
    }

    /**
     * IV length in bytes: 12 for AES GCM, ivLength for ChaCha20, and otherwise the block size in
     * bytes, so a 64-bit block gives 8.
     */
    private int ivLengthFor(int blockSize)
    {
        if (isGcmMode())
        {
            return 12;
        }
        else if (this.algorithmId == 11)
        {
            return this.ivLength;
        }
        else
        {
            return (blockSize / 8);
        }
    }

    /**
     * cipherMode 6 counts as GCM only with AES; for other algorithms applyMode still sets no mode
     * for it.
     */
    private boolean isGcmMode()
    {
        return (this.cipherMode == 6 && this.algorithmId == 0);
    }

    /**
     * 0 and 1 select the AEAD engine path in processDirect and transform, and 1 is also the id
     * given to AeadCipher2.fromId.
     */
    private int cipherKind()
    {
        if (isGcmMode())
        {
            return 0;
        }
        else if (this.algorithmId == 11 && this.chaChaAead)
        {
            return 1;
        }
        else
        {
            return 2;
        }
    }

    /**
     * RC4 and ChaCha20 process all pending input at once and do not take the BlockSize option.
     */
    private boolean isStreamCipher()
    {
        if (this.algorithmId == 6 || this.algorithmId == 11)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Only a nonzero size that differs from the engine's default is applied, so setting the
     * default size changes nothing.
     */
    private boolean hasCustomBlockSize()
    {
        return (this.blockSize > 0 && this.blockSize != defaultBlockSize());
    }

    private int defaultBlockSize()
    {
        return CryptoUtils3.getBlockSize(engine);
    }

    /**
     * An unsupported size gives error 107; otherwise both IV buffers are resized to the IV length
     * for the new size and the size is passed on through setEngineValue.
     */
    private void applyBlockSize(int blockSize)
    {
        try
        {
            engine.setBlockSize(blockSize);
        }
        catch (CryptoException3 ex)
        {
            throw new CodedException2(107,"Block size is not valid for this algorithm.");
        }

        int ivByteCount = ivLengthFor(blockSize);
        this.generatedIv.setSize(ivByteCount);
        this.iv.setSize(ivByteCount);
        setEngineValue(blockSize);
    }

    /**
     *
     * @param globalProcessed long
     */
    public void updateProgress(long globalProcessed)
    {
        // Percent is processed over total times 100, capped at 100: 131072 of 262144 bytes gives
        // 50; with total 0 or -1 it stays -1.
        if (globalProcessed <= 0)
        {
            return;
        }

        this.processedLength += globalProcessed;

        int p = -1;
        if (this.totalLength > 0)
        {
            p = (int)((this.processedLength * 100L) / this.totalLength);
            if (p > 100)
            {
                p = 100;
            }
        }

        this.onProgress(processedLength, p);
    }

    /**
     *
     * @param errorId int
     * @param message String
     */
    @Override
    public void reportCode(int errorId, String message)
    {
        // Forwards codes and messages only when the constructor got a CodeMessageListener.
        if (this.progressListener != null)
        {
            this.progressListener.handleCodeMessage(errorId, message);
        }
    }

    /**
     *
     * @param status long
     * @param percentComplete int
     */
    public void onProgress(long status, int percentComplete)
    {
        if (this.progressListener != null)
        {
            this.progressListener.handleLongCode(status, percentComplete);
        }
    }

    /**
     * Closes the streams the engine opened itself for InputFile and OutputFile.
     */
    public void close()
    {
        // Closes only owned streams, saving in-memory output into outputData first; caller streams
        // not owned stay open.
        closeStreams();
    }

    /**
     * @return int
     */
    public int getTeaRounds()
    {
        return this.teaRounds;
    }
}
