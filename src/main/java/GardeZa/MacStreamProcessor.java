package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

// Computes a Poly1305 MAC over a file, a byte array or an input stream.
//
//      1) Set the 32 byte key.
//      2) Set the file name, the InputStream member or the byte array to process.
//      3) Call processStream(), or feed blocks via processBlock().
//      4) Use getOutput() to get the result.
//
// Status and progress messages are sent to the RequestListener.

public class MacStreamProcessor extends SecurityConfig {
    /**
     * One engine serves every run; macState decides when it is re-keyed or reset.
     */
    private GhashEngine mac = new GhashEngine();

    protected RequestListener progressListener = null;
    protected InputStream inputStream = null;
    protected ByteBuffer2 sourceFile = new ByteBuffer2();
    protected ByteBuffer2 dataBuffer = new ByteBuffer2();

    private ByteBuffer2 outputBuffer = new ByteBuffer2();
    private ByteBuffer2 keyBuffer = new ByteBuffer2();
    /**
     * 0 means the engine has no key yet, 1 means it is keyed and taking data, and 2 means the MAC
     * is finished. The next processBlock call after state 2 resets and re-keys the engine.
     */
    private int macState;
    private long totalBytes;
    private long processedBytes;
    private boolean padded;
    /**
     * Only when this is true may closeInput close and drop the stream.
     */
    private boolean ownsInputStream = false;
    private boolean closeAfterProcessing = true;

    public MacStreamProcessor(Object progObject, Object configObject) {
        super(configObject);

        // Progress handler
        if (progObject instanceof RequestListener) {
            progressListener = (RequestListener) progObject;
        }

        resetState();
    }

    public byte[] getData() { return dataBuffer.getBytes(); }

    public void setData(byte[] value) { dataBuffer.setBytes(value); }

    public String getFileName() { return sourceFile.getText(); }

    public void setFileName(String strValue) { sourceFile.setText(strValue); }

    /**
     * The buffer holds either the raw MAC or its encoded form, and this converts it in place to
     * match padded. A 16 byte (128 / 8) buffer counts as raw. For example, with padded true, a raw
     * 16 byte MAC is encoded on the first call. Later calls see a length other than 16 and leave
     * it alone.
     */
    public byte[] getOutput() {
        // Does the output differ in size from the raw MAC?
        boolean changed = outputBuffer.length() != getMacSize() / 8;

        // Nothing is converted when the buffer is already in the wanted form.
        if (padded || changed) {
            ByteBuffer2 tempBuf = new ByteBuffer2();
            tempBuf.setBytes(outputBuffer.getBytes(), outputBuffer.length());

            if (padded && !changed) {
                // Encode the raw MAC.
                outputBuffer.clear();
                CodecUtil2.writeEncodedBytes(tempBuf.getBytes(), tempBuf.length(), outputBuffer);
            } else if (!padded && changed) {
                // Decode back to the raw MAC.
                outputBuffer.clear();
                CodecUtil2.writeHexString(tempBuf.getText(), outputBuffer);
            }
        }

        return outputBuffer.getBytes();
    }

    public void setKey(byte[] value) { keyBuffer.setBytes(value); }

    public byte[] getKey() { return keyBuffer.getBytes(); }

    // When true, then the MAC output is encoded.
    public void setPadded(boolean value) { padded = value; }

    // When true, then the MAC output is encoded.
    public boolean isPadded() { return padded; }

    /**
     * The size is fixed, so a raw MAC is always 16 bytes.
     */
    public int getMacSize() { return 128; }

    // Process as a stream:
    //		1) Set up the input stream, file name or data.
    //		2) Set the key.
    public void processStream() throws CodedException2 {
        int nBytesRead = 0;
        // Reads come in chunks of 256 KiB. Every chunk goes to processBlock, so memory use does
        // not grow with the input.
        int nBufferSize = 256 * 1024;
        byte[] rgbBuf = new byte[nBufferSize];
        outputBuffer.clear();

        openInput();

        try {
            // Feed the source through the MAC.
            do {
                // read returns -1 at end of stream. The loop also stops on a read of 0 bytes.
                nBytesRead = inputStream.read(rgbBuf);

                if (nBytesRead > 0) {
                    // The copy trims the chunk so the engine sees exactly the bytes read.
                    processBlock(ByteUtil2.copyRange(rgbBuf, 0, nBytesRead), false);
                }

                // Let the world know what we have done so far.
                updateProgress(nBytesRead);
            } while (nBytesRead > 0);

            // Collect final data.
            processBlock(emptyBytes, true);
        } catch (IOException ex) {
            throw new CodedException2(104, "An I/O exception has occurred: " + CodedException2.messageOf(ex));
        } finally {
            // Close the input if we own it.
            closeInput();
        }
    }

    // Process a data buffer.
    public byte[] processBlock(byte[] raw, boolean last)
    {
        // A null raw throws before any state changes.
        int nDataLen = raw.length;
        outputBuffer.clear();

        // A finished MAC is reset, so the next call starts a new MAC with the current key.
        if (macState == 2) {
            mac.reset();
            macState = 0;
        }

        if (macState == 0) {
            // The key length is checked only when a new MAC starts. Changing the key in the middle
            // of a run has no effect until then.
            if (keyBuffer.length() != 32) {
                throw new CodedException2(108, "Poly1305 requires a 32 byte key.");
            }

            mac.setKey(keyBuffer.getBytes());
            macState = 1;
        }

        // Feed the buffer; on the last one finish the MAC.
        if (last) {
            try {
                if (macState == 1) {
                    mac.update(raw, nDataLen);
                    mac.doFinal();
                    // Output is set only on the last block. Earlier calls return the buffer that
                    // was cleared at the top.
                    outputBuffer.setBytes(mac.getDigest(), getMacSize() / 8);
                    macState = 2;
                }
            } catch (Exception ex) {
                // Any engine failure is rethrown with code 0.
                throw new CodedException2(0, CodedException2.messageOf(ex));
            }
        } else
        {
            try {
                if (macState == 1) {
                    mac.update(raw, nDataLen);
                }
            } catch (Exception ex) {
                throw new CodedException2(0, CodedException2.messageOf(ex));
            }
        }

        // Return the result.
        return outputBuffer.getBytes();
    }

    // Reset security state.
    public void reset() { resetState(); }

    // Set up the input stream. This stream can be any type of stream
    // you wish to authenticate.
    public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }

    @Override
    protected String handleConfigProperty(KeyValueOption option) throws CodedException2 {
        // Target bit size
        if (option.matches("MacSize") && option.isFlag()) {
            // This setting can be read but not set.
            return "" + getMacSize();
        }

        if (option.matches("CloseInputStreamAfterProcessing")) {
            if (option.isFlag()) {
                return "" + closeAfterProcessing;
            }

            // The setting takes effect at the next openInput, for streams the caller supplies.
            closeAfterProcessing = option.getBoolean();
            return "";
        }

        return super.handleConfigProperty(option);
    }

    // Reset the class to its initial state.
    protected void resetState() throws CodedException2 {
        // This drops the key, the data and the file name, and closes any stream this object owns.
        keyBuffer.clear();
        dataBuffer.clear();
        sourceFile.clear();
        outputBuffer.clear();
        closeInput();

        totalBytes = 0;
        processedBytes = 0;
        macState = 0;
        // Output is encoded by default.
        padded = true;
        mac.clear();
    }

    private void openInput() {
        processedBytes = 0;
        totalBytes = 0;
        // These values are recomputed on every run, so values from a previous run do not carry
        // over.
        ownsInputStream = false;
        boolean lengthKnown = false;

        // If no InputStream supplied, then create one.
        if (inputStream == null) {
            ownsInputStream = true;

            // A file name wins over the data buffer.
            if (sourceFile.length() > 0) {
                lengthKnown = true;

                try {
                    inputStream = new FileInputStream(sourceFile.getText());
                } catch (FileNotFoundException ex) {
                    throw new CodedException2(305, "An I/O exception has occurred: " + CodedException2.messageOf(ex));
                }
            } else {
                inputStream = new ByteArrayInputStream(dataBuffer.getBytes());
            }
        } else {
            // A stream from the caller is closed only when CloseInputStreamAfterProcessing is
            // true.
            ownsInputStream = closeAfterProcessing;
        }

        // Get file length for progress status.
        try {
            if (lengthKnown) {
                totalBytes = CodecUtil2.fileLength(sourceFile.getText());
            } else {
                // available() is only an estimate and may be 0. In that case no percentage is
                // reported.
                totalBytes = inputStream.available();
            }
        } catch (IOException ex) {
            // A total of -1 marks the length as unknown, so the percentage stays at -1.
            totalBytes = -1;
        }
    }

    private void closeInput() {
        try {
            if (ownsInputStream && inputStream != null) {
                inputStream.close();
                // The field is cleared so the next run opens a fresh source. A caller stream that
                // is not owned stays set and gets reused.
                inputStream = null;
            }
        } catch (IOException ex) {
            throw new CodedException2(304, "Error writing data.");
        }
    }

    // Report progress.
    public void updateProgress(long value) {
        // End-of-stream (-1) and empty reads do not count toward progress.
        if (value <= 0) return;
        processedBytes += value;
        int percent = -1;

        if (totalBytes > 0) {
            // For example, 512 of 1024 bytes gives 50. The result is capped at 100 because
            // available() may underestimate the total.
            percent = (int) (processedBytes * 100 / totalBytes);
            if (percent > 100) percent = 100;
        }

        reportProgress(processedBytes, percent);
    }

    // Send status messages to the registered listener.
    @Override
    public void reportCode(int value, String message) {
        if (progressListener != null) {
            progressListener.notifyStatus(value, message);
        }
    }

    // Send progress messages to the registered listener.
    public void reportProgress(long currentValue, int percent) {
        if (progressListener != null) {
            progressListener.notifyProgress(currentValue, percent);
        }
    }

    /** Closes the input stream if this object opened it. */
    public void dispose() { closeInput(); }
}
