/*
 * Decrypts streamed text with an AES, DES or fallback cipher chosen by algorithm name, and sends
 * the plaintext to a sink or an internal buffer. start must run first: it stores the sink, resets
 * the buffers and state, and builds the one cipher whose key and header length match the
 * algorithm. Each update converts its text to bytes through a CodecStream in mode 1 and hands them
 * to processInput. processInput first collects one header of leading bytes as the IV, then
 * decrypts everything after it. finish makes the last pass with the end flag set so the cipher can
 * complete its final block.
 */
package GardeZa;

class DecryptionHandler extends CryptoTaskBase {

    private NamespaceStack sink;
    private DesEngine desCipher;
    private ConfiguredS3Client aesCipher;
    private ConfigurableChannel fallbackCipher;
    private int blockSize;
    private ByteBuffer2 inBuffer = new ByteBuffer2();
    private ByteBuffer2 headerBuffer = new ByteBuffer2();
    /**
     * 0 while the IV is still being collected, 1 once the cipher has its IV and data is being
     * decrypted.
     */
    private int state;
    private ByteBuffer2 resultBuffer = new ByteBuffer2();
    private ByteBuffer2 outputBuffer = new ByteBuffer2();

    public DecryptionHandler() {
        super(null, new Object());
    }

    public void start(NamespaceStack cb, ByteBuffer2 keyBytes, String algo) {
        sink = cb;
        outputBuffer.clear();

        if (cb != null) {
            setLogSettings(cb.getLogSettings());
        }

        algorithm.setName(algo);
        headerBuffer.clear();
        resultBuffer.clear();
        logInfo("Starting to decrypt data.");
        logInfo(format("Algorithm: {0}.", algo));
        state = 0;

        if (isAes()) {
            aesCipher = new ConfiguredS3Client(null, new Object());

            // Key size defaults to 128 bits and is raised when the name holds the AES192 or AES256
            // token; if both appear, 256 wins because its check runs last.
            int keySize = 128;
            if (hasToken(algorithm.getName(), "AES192")) {
                keySize = 192;
            }
            if (hasToken(algorithm.getName(), "AES256")) {
                keySize = 256;
            }

            aesCipher.setKeySize(keySize);
            aesCipher.setKey(keyBytes.getBytes());
            blockSize = 16;

            // For GCM the leading IV is 12 bytes instead of 16, and the cipher is set to include a
            // 128-bit authentication tag.
            if (isGcm()) {
                blockSize = 12;
                aesCipher.setIncludeAuthTag(true);
                aesCipher.setAuthTagLength(128);
                aesCipher.setCipherMode(6);
            }
        } else if (hasPrefix(algorithm.getName(), "DES")) {
            desCipher = new DesEngine(null, new Object());
            desCipher.setKey(keyBytes.getBytes());
            blockSize = 8;
        } else {
            fallbackCipher = new ConfigurableChannel(null, new Object());
            fallbackCipher.setKey(keyBytes.getBytes());
            blockSize = 8;
        }
    }

    @Override
    public void update(String data) {
        CodecStream request = new CodecStream(null, getSyncObject());
        request.setInput(ByteArrays3.toBytes(data));
        request.setMode(1);
        request.process();
        inBuffer.append(request.getOutput());
        processInput(false);
    }

    @Override
    public void finish() {
        processInput(true);
        logInfo("Decrypting finished.");
        logDebug(format("Decrypt result: {0}", resultBuffer.contents()));
    }

    private void processInput(boolean end) {
        // Moves all pending input into a local buffer and consumes it from inBuffer, so the next
        // update starts from an empty inBuffer.
        int len = inBuffer.length();
        ByteBuffer2 data = new ByteBuffer2();
        data.assign(inBuffer.getBytes(), len);
        consume(inBuffer, len);

        switch (state) {
            case 0:
                // Collects the initialization vector before any data is decrypted.
                int needed = data.length() > blockSize - headerBuffer.length() ? blockSize - headerBuffer.length() : data.length();

                // needed is the smaller of the bytes still missing from the IV and the bytes
                // available; with blockSize 16, 10 bytes held and 20 arriving, it is 6, leaving 14
                // for decryption.
                if (needed > 0) {
                    headerBuffer.append(data.getBytes(), needed);
                    consume(data, needed);
                }

                // A complete IV falls through into case 1 so leftover bytes from the same call are
                // decrypted at once; a partial IV returns and waits for more input, even on the
                // final pass.
                if (headerBuffer.length() == blockSize) {
                    feedCipher(headerBuffer.getBytes());
                    state = 1;
                } else {
                    return;
                }

            case 1:
                decryptChunk(data.getBytes(), end);
                break;
        }
    }

    /**
     * Hands the collected IV to whichever cipher start created; the branch order matches start so
     * the same cipher is chosen.
     */
    private void feedCipher(byte[] header) {
        if (isAes()) {
            aesCipher.setIv(header);
        } else if (hasPrefix(algorithm.getName(), "DES")) {
            desCipher.setIv(header);
        } else {
            fallbackCipher.setIv(header);
        }
    }

    /**
     * Plaintext goes to the sink as event 0 when start was given one, otherwise it accumulates in
     * outputBuffer; empty cipher output is skipped.
     */
    private void decryptChunk(byte[] chunk, boolean lastPass) {
        byte[] output = null;

        if (isAes()) {
            output = aesCipher.decrypt(chunk, lastPass);
        } else if (hasPrefix(algorithm.getName(), "DES")) {
            output = desCipher.decrypt(chunk, lastPass);
        } else {
            output = fallbackCipher.decrypt(chunk, lastPass);
        }

        if (output.length > 0) {
            captureOutput(output);

            if (sink != null) {
                sink.writeEvent(0, ByteArrays3.toText(output));
            } else {
                outputBuffer.append(ByteArrays3.toText(output));
            }
        }
    }

    /**
     * Keeps a copy of the plaintext for the debug line in finish only when the log level is 3, so
     * resultBuffer stays empty at other levels.
     */
    private void captureOutput(byte[] output) {
        if (getLogSettings() != null && getLogSettings().getLevel() == 3) {
            resultBuffer.append(ByteArrays3.toText(output));
        }
    }
}
