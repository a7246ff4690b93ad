package LanneTro;

/**
 * Handles a tag 18 packet: a random prefix whose last two bytes repeat the two before them, then
 * the data, then the two bytes 0xD3 0x14 and a 20-byte SHA-1 value, all encrypted with an all-zero
 * IV.
 */
public class SymmetricIntegrityPacket extends CipherStreamBase
{
    /**
     * The version of the packet.
     */
    private int version;

    /**
     * The encrypted data of the packet.
     */
    private TextBuffer3 decryptedBuffer;

    /**
     * The block size of cipher.
     */
    private int blockSize;

    /**
     * The cipher used to decrypt and encrypt.
     */
    private Transformer cipher;

    /**
     * The encryption prefix, or the data decrypted past it.
     */
    private TextBuffer3 prefixBuffer;

    /**
     * The trailer buffer.
     */
    private TextBuffer3 trailerBuffer;

    /**
     * The input buffer for encrypt/decrypt data.
     */
    private byte[] inputBuffer;

    /**
     * The count of valid data in the buffer.
     */
    private int inputCount;

    /**
     * Digest used to compute a hash code of the data.
     */
    Digest sha1Digest;

    /**
     * Creates the packet.
     */
    public SymmetricIntegrityPacket()
    {
        decryptedBuffer      = new TextBuffer3();
        prefixBuffer         = new TextBuffer3();
        trailerBuffer        = new TextBuffer3();
        // Holds leftover ciphertext between reads; processInput copies up to 131072 bytes into it
        // after whatever is still pending, so the pending part must stay below the other half.
        inputBuffer         = new byte[262144];

        // Tag 18 is fixed by the constructor; version 1 is the only version parseHeader accepts.
        setTag(18);
        version = 1;
        blockSize = 0;
        inputCount = 0;
    }

    /**
     * Returns the version of the packet.<p>
     * @return The version of the packet.
     */
    public int getVersion()
    {
        parse();
        return version;
    }

    /**
     * Returns the encrypted data of the packet.<p>
     * @return The encrypted data.
     */
    public byte[] getDecryptedData()
    {
        parse();
        return decryptedBuffer.getData();
    }

    /**
     * Returns the length of the encrypted data.<p>
     * @return The length of the encrypted data.
     */
    public int getDecryptedLength()
    {
        parse();
        return decryptedBuffer.length();
    }

    /**
     * Returns the type of the stream.
     * @return The type of the stream.
     */
    @Override
    public int getPacketType()
    {
        return 1;
    }

    /**
     * Initializes the SymmetricIntegrityPacket to be readable to retrieve the
     * data from the packet.
     * @param key The key used to decrypt the packet.
     * @param length Not used.
     * @param alg The symmetric algorithm.
     */
    public void initDecryption(byte[] key, int length, int alg) throws PgpException
    {
        try
        {                        
            SymmetricAlgorithm algorithm = PgpUtil.createAlgorithm(alg);

            // Create a cipher.
            PgpUtil.setEngine(algorithm, 4);
            // Decryption and encryption must pick the same engine and mode, or the prefix check
            // below fails.
            PgpUtil.setMode(algorithm, 1);
            // The cipher works in bytes, so a 128-bit block gives blockSize 16.
            blockSize = PgpUtil.getBlockBits(algorithm) / 8;
            // The IV is a zero block of the cipher's block size; the random prefix takes its
            // place.
            cipher = algorithm.createDecryptor(key, new byte[blockSize]);

            // Read up to two blocks to check the prefix.
            TextBuffer3 prefixCheck = new TextBuffer3();
            
            // With a 16-byte block the prefix is 18 bytes and up to 32 bytes are read, so the
            // check has whole blocks to decrypt.
            int prefixLen = blockSize + 2;
            int prefixBytes = blockSize * 2;
            byte[] prefixData = new byte[prefixBytes];

            int count;
            // For a partial length the bytes come from the stream; otherwise they come from the
            // body parsed by parseHeader.
            if (isInputStreamMode())
            {
                count = readInput(prefixData, prefixBytes);
                count = PgpUtil.min(prefixBytes, count);
            }
            else
            {
                count = PgpUtil.min(prefixBytes, getDecryptedLength());
                PgpUtil.copyBytes(getDecryptedData(), 0, prefixData, 0, count);
            }

            // Fewer than blockSize + 2 bytes cannot hold the prefix, so the key cannot be checked.
            if (count < prefixLen)
            {
                // Not enought data is read.
                throw new PgpException(130,
                    "No enought data.");
            }

            // Decrypt the prefix.
            byte[] temp = new byte[count];
            // Decrypts the whole read, so any bytes after the prefix are plaintext and are kept
            // below.
            cipher.transformInto(prefixData, 0, count, temp, 0);
            prefixCheck.set(temp);

            // If the key is correct, the last two bytes of prefix would match
            // the two bytes preceding them.
            if ((prefixCheck.charAt(prefixLen - 3) != prefixCheck.charAt(prefixLen - 1)) ||
                (prefixCheck.charAt(prefixLen - 4) != prefixCheck.charAt(prefixLen - 2)))
            {
                // The repeated prefix bytes do not match.
                throw new PgpException(130,
                    "The key is invalid.");
            }
        
            // Compute a hash code for data within the packet.
            sha1Digest = PgpUtil.createDigest(2);
            // The SHA-1 covers the full prefix, repeat bytes included, before any data.
            PgpUtil.updateDigest(sha1Digest, prefixCheck.getData(), prefixLen);

            // Keep the data decrypted past the prefix.
            prefixBuffer.append(prefixCheck);
            // What is left is plaintext that followed the prefix within the decrypted blocks; with
            // a 16-byte block and 32 bytes read, that is 14 bytes.
            prefixBuffer.removeLeading(prefixLen);

            // For partial lengths, the data decrypted past the prefix goes to
            // the trailer buffer.
            if (isInputStreamMode())
            {
                // When streaming, processInput moves plaintext through trailerBuffer, so these
                // bytes must go there to keep the stream in order and to be hashed with the rest.
                trailerBuffer.append(prefixBuffer);
                prefixBuffer.clear();
            }
        }
        catch (Exception ex)
        {
            // Every failure, a wrong key included, comes out as error 130 with the cause attached.
            throw new PgpException(ex, 130,
                PgpUtil.errorMessage(130));
        }

    }

    /**
     * Decrypts the whole packet with the specified key.
     * @param key The key used by the symmetric algorithm.
     * @param length Not used.
     * @param alg The symmetric algorithm used to encrypted the data.
     * @param dest The buffer to receive the decrypted data.
     */
    public void finishDecryption(byte[] key, int length, int alg,
                                 TextBuffer3 dest) throws PgpException
    {
        try
        {
            // Decrypt the prefix first.
            initDecryption(key, length, alg);
            
            // Skip the prefix, and decrypted the other data.
            int start = prefixBuffer.length() + blockSize + 2;

            dest.append(prefixBuffer);
            // The cipher keeps its state from initDecryption, so the rest continues the same
            // stream.
            dest.append(cipher.transform(getDecryptedData(), start,
                getDecryptedLength() - start));

            // Compute a hash code for data within the packet.
            PgpUtil.updateDigest(sha1Digest, dest.getData(), dest.length() - 22);

            // Then, the two bytes before the last 20 are the test of the
            // trailer.
            trailerBuffer.set(dest.dataFrom(dest.length() - 22), 22);
            dest.setLength(dest.length() - 22);
        }
        catch (Exception ex)
        {
            throw new PgpException(ex, 130,
                PgpUtil.errorMessage(130));
        }
    }

    /**
     * Initializes the SymmetricIntegrityPacket to be ready to encrypt the 
     * data written to the packet.
     * @param key The key used to encrypt the packet.
     * @param length Not used.
     * @param alg The symmetric algorithm.
     */
    public void initEncryption(byte[] key, int length, int alg)
    {
        try
        {                        
            SymmetricAlgorithm algorithm = PgpUtil.createAlgorithm(alg);

            // Create a cipher.
            PgpUtil.setEngine(algorithm, 4);
            PgpUtil.setMode(algorithm, 1);
            blockSize = PgpUtil.getBlockBits(algorithm) / 8;
            
            // Make the prefix buffer.
            TextBuffer3 temp = new TextBuffer3();
            // blockSize random bytes plus two more that are overwritten next.
            PgpUtil.appendRandom(temp, blockSize + 2);

            // Set the last two bytes repeated.
            temp.setCharAt(temp.length() - 1, temp.charAt(temp.length() - 3));
            temp.setCharAt(temp.length() - 2, temp.charAt(temp.length() - 4));
            prefixBuffer.append(temp);

            // Create cipher for encryption.
            cipher = algorithm.createEncryptor(key, new byte[blockSize]);

            // Compute a hash code for data within the packet.
            sha1Digest = PgpUtil.createDigest(2);
        }
        catch (CryptoException2 ex)
        {
            throw new PgpException(ex, 130,
                PgpUtil.errorMessage(130));
        }
    }

    /**
     * Encrypt the data preparing to be packed into the packet. The caller must
     * supplied the data only once.
     */
    public void encryptPacket(byte[] key, int length, int alg,
                              byte[] source, int sourceLength)
    {
        try
        {
            // Initialize the encryption properties.
            initEncryption(key, length, alg);

            // Compute a hash code for data within the packet, which includes 
            // the prefix and the source data.
            PgpUtil.updateDigest(sha1Digest, prefixBuffer.getData(),
                prefixBuffer.length());
            // The hash covers prefix, data and the two fixed bytes, in the same order they are
            // encrypted.
            PgpUtil.updateDigest(sha1Digest, source, sourceLength);

            // Make the 2 bytes trailer.
            byte[] trailer = new byte[2];
            // Fixed bytes 0xD3 0x14 open the trailer; verifyIntegrityTrailer checks for them.
            trailer[0] = (byte)0xd3;
            trailer[1] = (byte)0x14;
            PgpUtil.updateDigestFinal(sha1Digest, trailer, 2);

            // Encrypt the packet.
            TextBuffer3 temp = new TextBuffer3();
            temp.append(prefixBuffer.getData(), prefixBuffer.length());
            temp.append(source, sourceLength);
            temp.append(trailer, 2);

            // Append hash code to the data.
            PgpUtil.appendDigest(sha1Digest, temp);

            // Encrypt the data.
            decryptedBuffer.set(cipher.transform(temp.getData(), 0, temp.length()));
        }
        catch (Exception ex)
        {
            throw new PgpException(ex, 130,
                PgpUtil.errorMessage(130));
        }
    }

    /**
     * Verifies the trailer of the decrypted data.
     */
    public void verifyIntegrityTrailer() throws PgpException
    {
        // Starts as failed, so a trailer that is missing, the wrong length or without the fixed
        // bytes is rejected.
        boolean isFailed = true;

        // If the decrypted data contains the integrity code, finish decryption.
        if (trailerBuffer.length() == 22 &&
            trailerBuffer.charAt(0) == '\u00d3' &&
            trailerBuffer.charAt(1) == '\u0014')
        {
            try
            {
                // Compute a hash code for the data within the packet.
                PgpUtil.updateDigestFinal(sha1Digest, trailerBuffer.getData(), trailerBuffer.length() - 20);
            }
            catch (Exception ex)
            {
                throw new PgpException(ex, 130,
                    PgpUtil.errorMessage(130));
            }

            // Skip the two bytes and compare the hash code.
            trailerBuffer.removeLeading(2);
            TextBuffer3 temp = new TextBuffer3();
            PgpUtil.appendDigest(sha1Digest, temp);
            // The stored 20 bytes must equal the computed SHA-1, or error 123 is thrown.
            isFailed = !temp.contentEquals(trailerBuffer.getData(), trailerBuffer.length());
        }

        if (isFailed)
        {
            // The decrypted data was modified.
            throw new PgpException(123,
                "The decrypted data was modified.");
        }

        // Clear the trailer buffer.
        trailerBuffer.clear();
    }

    /**
     * Read all data from the packet.
     * @param dest The receiver of the output data.
     * @exception PgpException
     */
    @Override
    protected void encodeBody(TextBuffer3 dest) throws PgpException
    {
        writeUnsigned(dest, version, 1);

        // A non-streaming packet with an empty body has nothing to write.
        if (!isOutputStreamMode() && decryptedBuffer.length() <= 0)
            throw new PgpException(113,
                PgpUtil.errorMessage(113));

        dest.append(decryptedBuffer.getData(), decryptedBuffer.length());
    }

    /**
     * Parses the header of the packet.
     */
    @Override
    protected void parseBody() throws PgpException
    {
        // Only version 1 is accepted; any other throws error 108 naming the version.
        version = readUnsigned(1);

        if (version == 1)
        {
            decryptedBuffer.clear();
            // The whole body is read at once; streaming reads go through processInput.
            copyBytes(decryptedBuffer, -1);
        }
        else
        {
            TextBuffer3 buffer = new TextBuffer3();
            buffer.set("Do not support version ");
            buffer.append(version);
            buffer.append(
                " symmetrically encrypted integrity protected data packet.");
            throw new PgpException(108,
                buffer.asString());
        }
    }

    /**
     * Start processing more input data and fill buffer with more input packets.
     * @exception PgpException
     */
    @Override
    protected void processInput() throws PgpException
    {
        // Clear output buffer.
        blockPos = 0;
        blockLen = 0;

        // Read more data from underlying stream.
        byte[] temp = new byte[131072];
        // Holds the inverse of isStreaming(); it becomes true below when nothing is left to read.
        boolean isExhausted = !isStreaming();
        int count = 0;
        count = readInput(temp, 131072);

        if (!isExhausted && getStreamLength() == 0)
        {isExhausted = true;}

        // Copy all data to input buffer.
        if (count > 0)
        {
            PgpUtil.copyBytes(temp, 0, inputBuffer, inputCount, count);
            inputCount += count;
        }

        // Only whole blocks are decrypted until the end of input, so the cipher never sees a
        // partial block in the middle.
        if (inputCount > 0) try
        {
            // Decrypted data to trailer buffer.
            // To make sure the data to be decrypted is multiple of the block
            // size, some block may be left in the input buffer.
            int blocks = inputCount / blockSize * blockSize;
            // At the end, all remaining bytes are decrypted, provided the result still fits in the
            // 131072-byte output.
            if (isExhausted && (blocks + blockLen < 131072))
            {
                // If it is the last part of the data, decrypt all data.
                trailerBuffer.append(cipher.transform(inputBuffer,
                    0, inputCount));

                // There remains no data in the input buffer.
                inputCount = 0;
            }
            else
            {
                // Decrypted some blocks, and skip those blocks.
                temp = new byte[blocks];
                cipher.transformInto(inputBuffer, 0, blocks, temp, 0);
                trailerBuffer.append(temp, blocks);

                // If there is some left over data.
                if (blocks < inputCount)
                {
                    // Remove those skipped blocks from input buffer.
                    PgpUtil.copyBytes(inputBuffer, blocks, inputBuffer, 0,
                        inputCount - blocks);

                    inputCount -= blocks;
                }
                else
                {inputCount = 0;}
            }
        }
        catch (Exception ex)
        {
            throw new PgpException(ex, 130,
                PgpUtil.errorMessage(130));
        }

        // Copy data from trailer buffer to output buffer. Stop when there is
        // 22 bytes of data left.
        if (trailerBuffer.length() > 22)
        {
            PgpUtil.copyBytes(trailerBuffer.getData(), 0, block, blockLen,
                trailerBuffer.length() - 22);

            blockLen += trailerBuffer.length() - 22;

            // Compute a hash code for the data within the packet.
            try
            {
                // Hashed as they are released, so the hash matches the plaintext already given
                // out.
                PgpUtil.updateDigest(sha1Digest, trailerBuffer.getData(), trailerBuffer.length() - 22);
            }
            catch (CryptoException2 ex)
            {
                throw new PgpException(ex, 130,
                    PgpUtil.errorMessage(130));
            }

            // Remove those data from trailer buffer.
            trailerBuffer.removeLeading(trailerBuffer.length() - 22);
        }
    }

    /**
     * Emit output data block.
     */
    @Override
    protected void processBuffer() throws PgpException
    {
        TextBuffer3 temp = new TextBuffer3();
        byte[] data = block;
        int count = blockLen;

        // Add back the saved prefix if not used yet.
        if (prefixBuffer.length() > 0)
        {
            // Append the saved prefix.
            temp.append(prefixBuffer.getData(), prefixBuffer.length());

            // Reset the saved prefix.
            prefixBuffer.clear();

            // Append the input data.
            temp.append(block, blockLen);
            data = temp.getData();
            count = temp.length();
        }

        // Make sure the data to be processed is multiple blocks.
        int blocks = count / blockSize * blockSize;

        if (blocks > 0)
        {
            byte[] buffer = new byte[blocks];

            // Add the data to hash digest and encrypt it.
            try
            {
                PgpUtil.updateDigest(sha1Digest, data, blocks);
                cipher.transformInto(data, 0, blocks, buffer, 0);
            }
            catch (Exception ex)
            {
                throw new PgpException(ex, 123,
                    PgpUtil.errorMessage(123));
            }

            // Emit the encrypted data.
            writeOutput(buffer, blocks);
        }

        // Copy all left data back to output buffer.
        blockLen = count - blocks;
        // Moves the leftover bytes to the front of block, which may be temp's data after
        // the prefix was added.
        PgpUtil.copyBytes(data, blocks, block, 0, blockLen);
    }

    /**
     * Handle end of data: append the integrity trailer and emit the rest.
     * @exception PgpException
     */
    @Override
    protected void finish() throws PgpException
    {
        TextBuffer3 temp = new TextBuffer3();

        // Handle addtional trailer.
        try
        {
            // Append the remained data to buffer.
            TextBuffer3 data = new TextBuffer3();

            // Leftover bytes from processPending are hashed before the fixed bytes.
            if (blockLen > 0)
            {
                data.append(block, blockLen);
                PgpUtil.updateDigest(sha1Digest, block, blockLen);
            }

            // Make the 2 bytes trailer.
            byte[] trailer = new byte[2];
            trailer[0] = (byte)0xd3;
            trailer[1] = (byte)0x14;
            // Same 0xD3 0x14 trailer and hash as encryptPacket, so streamed and one-shot packets
            // match.
            PgpUtil.updateDigestFinal(sha1Digest, trailer, 2);
            data.append(trailer, 2);

            // Append hash code to the data.
            PgpUtil.appendDigest(sha1Digest, data);

            // Encrypt the data.
            temp.set(cipher.transform(data.getData(), 0, data.length()));
        }
        catch (Exception ex)
        {
            throw new PgpException(ex, 123,
                PgpUtil.errorMessage(123));
        }

        writeOutput(temp.getData(), temp.length());
    }

    /**
     * Returns the packet in string format.<p></p>
     * @return The packet in string format.
     */
    @Override
    public String toString()
    {
        super.toString();
        textBuffer.append("\r\n\tVersion: ");
        textBuffer.append(getVersion());

        textBuffer.append("\r\n\tEncrypted Data: ");

        // Streamed or partial bodies are not held in memory, so only their byte count so far is
        // shown.
        if (isInputStreamMode() || isOutputStreamMode())
        {
            textBuffer.append("[Dynamic Data]");

            if (isInputStreamMode())
            {
                // Include the byte count received up to now.
                textBuffer.append(", len = "); textBuffer.append(getStreamLength());
            }
        }
        else
        {
            PgpUtil.dumpBytes(getDecryptedData(), getDecryptedLength(), textBuffer);
        }

        return textBuffer.asString();
    }

}
