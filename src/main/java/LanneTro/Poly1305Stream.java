/*
 * Computes a Poly1305 MAC over data taken from a caller-supplied stream, a file or an in-memory
 * buffer, reporting progress and status to an optional ProgressListener4. processStream opens the
 * source, feeds it in chunks to processBytes and ends with an empty final call; processBytes can
 * also be called directly. A three-value state field tracks whether the 32-byte key is loaded into
 * the Poly13052 instance and whether a MAC is finished, so the first call after a finished MAC
 * resets and rekeys. getMac returns the MAC, re-encoded or not according to the direction flag and
 * the stored length.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Poly1305Stream
        extends MimeConstants
{
    private Poly13052 poly = new Poly13052();
    protected ProgressListener4 cipher = null;
    /**
     * Either the stream set by the caller or one that openInput opened itself; closeInput nulls it
     * only when closeAfter is true.
     */
    protected InputStream inputStream = null;
    /**
     * Read by openInput as a file path when no stream is set; also exposed through getKeyText and
     * setKeyText.
     */
    protected TextBuffer3 inputBuffer = new TextBuffer3();

    /**
     * Used as the in-memory source when neither a stream nor a path is set; also read and written
     * through getOutputBytes and setKeyBytes.
     */
    protected TextBuffer outputBuffer = new TextBuffer();

    /**
     * Holds the finished MAC; cleared at the start of every processBytes call, so it stays empty
     * until a final call completes.
     */
    private TextBuffer3 macBuffer = new TextBuffer3();
    /**
     * The Poly1305 key, set through setInputBytes; processBytes requires exactly 32 bytes.
     */
    private TextBuffer keyBuffer = new TextBuffer();

    /**
     * 0: key not loaded; 1: keyed and accepting data; 2: MAC finished, so the next processBytes
     * resets and rekeys.
     */
    private int state;
    /**
     * Source size used for percentages, or -1 when it could not be read.
     */
    private long totalLength;
    private long processed;
    private boolean forEncryption;
    /**
     * Whether closeInput may close inputStream; openInput sets it for each run.
     */
    private boolean closeAfter = false;
    /**
     * Applies only to caller-supplied streams; streams opened by openInput are closed after the
     * run regardless.
     */
    private boolean closeInputAfterProcessing = true;

    public Poly1305Stream(Object callback, Object parent)
    {
        super(parent);
        // A callback of any other type is ignored, so events go nowhere.
        if ((callback instanceof ProgressListener4)) {
            this.cipher = ((ProgressListener4)callback);
        }
        initialize();
    }

    public byte[] getOutputBytes() {
        return this.outputBuffer.toBytes();
    }

    public void setKeyBytes(byte[] bytes) {
        this.outputBuffer.assignBytes(bytes);
    }

    public String getKeyText()
    {
        return this.inputBuffer.toText();
    }

    public void setKeyText(String text) {
        this.inputBuffer.assignText(text);
    }

    public byte[] getMac() {
        // getMacSize is in bits: 128 / 8 = 16 bytes is the raw MAC length checked for.
        boolean sizeMismatch = this.macBuffer.length() != getMacSize() / 8;
        if ((this.forEncryption) || (sizeMismatch)) {
            // The copy is needed because macBuffer is cleared before being refilled from its old
            // contents.
            TextBuffer3 copy = new TextBuffer3();
            copy.appendBytesLimit(this.macBuffer.toText(), this.macBuffer.length());
            // When encrypting with a full 16-byte MAC, the MAC is hex-encoded
            // (CodecUtil.computeHash). When decrypting with a size mismatch, the hex text is
            // decoded instead. In every other case the buffer is returned unchanged.
            if ((this.forEncryption) && (!sizeMismatch)) {
                this.macBuffer.clear();
                CodecUtil.computeHash(copy.toBytes(), copy.length(), this.macBuffer);
            }
            else if ((!this.forEncryption) && (sizeMismatch)) {
                this.macBuffer.clear();
                CodecUtil.hexDecodeTo(copy.toText(), this.macBuffer);
            }
        }
        return this.macBuffer.toBytes();
    }

    public void setInputBytes(byte[] bytes) {
        this.keyBuffer.assignBytes(bytes);
    }

    public byte[] getInputBytes() {
        return this.keyBuffer.toBytes();
    }

    public void setEncrypting(boolean encrypting) {
        this.forEncryption = encrypting;
    }

    public boolean isEncrypting() {
        return this.forEncryption;
    }

    public int getMacSize() {
        return 128;
    }

    public void processStream() throws EncodingException {
        // Reads 262144 bytes (256 KiB) at a time.
        byte[] buffer = new byte[262144];
        int i = 0;

        // Cleared first so a run that fails while opening the input leaves no MAC from an earlier
        // run.
        this.macBuffer.clear();

        openInput();
        try {
            do {
                i = this.inputStream.read(buffer);
                if (i > 0) {
                    // Each chunk is copied to its exact length i, because the reused buffer may
                    // hold stale bytes past i.
                    processBytes(ByteUtils.copyRange(buffer, 0, i), false);
                }
                // Also called with read's -1 at end of stream; updateProgress ignores counts below
                // 1.
                updateProgress(i);
            } while (i > 0);

            // The loop's chunks were all non-final; this empty final call finishes the MAC.
            processBytes(EMPTY_BYTES, true);
        } catch (IOException e) {
            throw new EncodingException(104, "An I/O exception has occurred: " + EncodingException.messageOf(e));
        } finally {
            // Runs on failure too, closing the stream only when closeAfter allows.
            closeInput();
        }
    }

    public byte[] processBytes(byte[] input, boolean isFinal) {
        int i = input.length;

        // Cleared on every call, so a non-final call returns no MAC.
        this.macBuffer.clear();

        // A previous MAC is finished: reset and drop to state 0 so the key is loaded again,
        // picking up any new key bytes.
        if (this.state == 2) {
            this.poly.reset();
            this.state = 0;
        }

        if (this.state == 0) {
            // Example: a 16-byte key fails here with error 108 before any data is hashed.
            if (this.keyBuffer.length() != 32) {
                throw new EncodingException(108, "Poly1305 requires a 32 byte key.");
            }

            this.poly.setKey(this.keyBuffer.toBytes());

            this.state = 1;
        }

        if (isFinal) {
            try {
                if (this.state == 1) {
                    this.poly.update(input, 0, i);

                    this.poly.finish();

                    this.macBuffer.assignBytesLimit(this.poly.getMac(), 128);

                    // State 2 makes the next call start a new MAC after a reset.
                    this.state = 2;
                }
            }
            catch (Exception e) {
                // Failures from the Poly1305 instance are rethrown with code 0 and the cause's
                // message.
                throw new EncodingException(0, EncodingException.messageOf(e));
            }
        }
        else {
            try {
                if (this.state == 1) {
                    this.poly.update(input, 0, i);
                }
            } catch (Exception e) {
                throw new EncodingException(0, EncodingException.messageOf(e));
            }
        }

        return this.macBuffer.toBytes();
    }

    public void resetStream() {
        initialize();
    }

    public void setInputStream(InputStream in) {
        this.inputStream = in;
    }

    @Override
    protected String getConfigProperty(ConfigEntry4 node)
            throws EncodingException
    {
        // MacSize is read-only: with no value it returns "128"; with a value it falls through to
        // the superclass.
        if ((node.matchesKey("MacSize")) && (node.isValueless())) {
            return "" + getMacSize();
        }
        // Returns the flag when no value is given; otherwise sets it from the value and returns an
        // empty string.
        if (node.matchesKey("CloseInputStreamAfterProcessing")) {
            if (node.isValueless()) {
                return "" + this.closeInputAfterProcessing;
            }

            this.closeInputAfterProcessing = node.asBoolean();

            return "";
        }

        return super.getConfigProperty(node);
    }

    /**
     * Called from the constructor and resetStream. It resets state to 0 and the direction to
     * encrypting, and closes the input only when closeAfter allows; closeInputAfterProcessing and
     * the callback are kept.
     */
    protected void initialize() throws EncodingException {
        this.keyBuffer.clear();
        this.outputBuffer.clear();
        this.inputBuffer.clear();
        this.macBuffer.clear();
        closeInput();
        this.totalLength = 0L;
        this.processed = 0L;
        this.state = 0;
        this.forEncryption = true;
        this.poly.clear();
    }

    private void openInput() {
        this.processed = 0L;
        this.totalLength = 0L;
        this.closeAfter = false;

        boolean fromFile = false;

        // Source priority: a set stream first, then the path text in inputBuffer, then the bytes
        // in outputBuffer.
        if (this.inputStream == null) {
            // Streams opened here are always closed after the run.
            this.closeAfter = true;
            if (this.inputBuffer.length() > 0) {
                fromFile = true;
                try {
                    this.inputStream = new FileInputStream(this.inputBuffer.toText());
                } catch (FileNotFoundException e) {
                    throw new EncodingException(305, "An I/O exception has occurred: " + EncodingException.messageOf(e));
                }
            }
            else {
                this.inputStream = new ByteArrayInputStream(this.outputBuffer.toBytes());
            }
        }
        else {
            this.closeAfter = this.closeInputAfterProcessing;
        }

        try {
            // A file's size comes from its path; otherwise available() is used, which for the
            // byte-array source is the whole array length at this point.
            if (fromFile)
                this.totalLength = CodecUtil.fileLength(this.inputBuffer.toText());
            else
                this.totalLength = this.inputStream.available();
        }
        catch (IOException e) {
            // -1 marks the size as unknown, so updateProgress reports -1 percent.
            this.totalLength = -1L;
        }
    }

    private void closeInput() {
        try {
            if ((this.closeAfter) && (this.inputStream != null)) {
                this.inputStream.close();
                // Nulled so the next processStream reopens its source instead of reading a closed
                // stream.
                this.inputStream = null;
            }
        }
        catch (IOException e) {
            throw new EncodingException(304, "Error writing data.");
        }
    }

    /**
     * Example: 131072 of 524288 bytes gives 25. The percent is -1 when the size is unknown or 0,
     * and is capped at 100 when more bytes arrive than the size predicted.
     */
    public void updateProgress(long count) { if (count <= 0L) {
        return;
    }
    this.processed += count;

    int i = -1;

    if (this.totalLength > 0L) {
        i = (int)(this.processed * 100L / this.totalLength);

        if (i > 100)
            i = 100;
    }
    onProgress(this.processed, i);
    }

    @Override
    public void logEvent(int code, String message)
    {
        if (this.cipher != null)
            this.cipher.notifyStatus(code, message);
    }

    public void onProgress(long bytes, int percent) { if (this.cipher != null)
        this.cipher.notifyProgress(bytes, percent);
    }

    /**
     * setHexMode, getCharset and getOutputString are alias names for inherited members.
     */
    public void setHexMode(boolean value) { setForceAlgorithm(value); }

    public String getCharset() { return getEncoding(); }

    public String getOutputString(String name) throws EncodingException { return getProperty(name); }

    /** Closes the input stream if this object opened it. */
    public void dispose() { closeInput(); }
}
