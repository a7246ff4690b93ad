/*
 * Computes a message digest or a keyed MAC over a byte buffer, a file or a caller-supplied stream,
 * and reports status and progress to an optional listener. setAlgorithm selects the primitive
 * through configureAlgorithm, which also sets the state machine to 0 for digests or 1 for MACs.
 * processStream chooses the input in prepareInput, feeds it in chunks to update without
 * finalizing, then calls update once more with an empty final chunk, and closes the input only
 * when it owns it. update advances the state and leaves the result in hashBuffer, which getHash
 * may convert according to the completed flag.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class HashEngine2 extends MimeConstants {

    /**
     * A code from 0 to 22 that configureAlgorithm maps to a primitive; init sets it back to 2.
     */
    private int algorithm;

    /**
     * Used while state is 0 or 4; configureAlgorithm never clears mac, so both objects can be set
     * after a switch, and the state decides which one is used.
     */
    protected Digest digest;
    private ByteArrayHolder mac;
    /**
     * Set only when the constructor's stub is a ValueSink2; while it is null, status and progress
     * events are dropped.
     */
    protected ValueSink2 listener = null;
    /**
     * Either supplied by the caller or opened by prepareInput; closeInput closes and clears it
     * only when ownsStream is true.
     */
    protected InputStream inputStream = null;
    /**
     * Read only when no inputStream is set; a non-empty path takes priority over dataBuffer.
     */
    protected TextBuffer3 filePath = new TextBuffer3();
    protected TextBuffer dataBuffer = new TextBuffer();

    /**
     * Holds the last result; update clears it first, so a call that does not finalize leaves it
     * empty.
     */
    private TextBuffer3 hashBuffer = new TextBuffer3();
    /**
     * Key bytes for the MAC, applied in state 1 before any data; setKey writes the same buffer.
     */
    private TextBuffer3 inputBuffer = new TextBuffer3();

    // 0: digest ready, 1: mac not keyed yet, 2: mac keyed, 3: mac finished, 4: digest finished
    private int state;
    /**
     * True when prepareInput opened the stream itself, or when the caller's stream should be
     * closed because closeAfterProcessing is set.
     */
    private boolean ownsStream;
    private boolean closeAfterProcessing;
    /**
     * Set to -1 when the size cannot be read; both 0 and -1 make updateProgress report a percent
     * of -1.
     */
    private long totalSize;
    private long processedSize;
    private boolean completed;
    private int sha3Version;

    /**
     * sha3Version is set after init, and init never changes it, so reset keeps the configured
     * version.
     */
    public HashEngine2(Object stub, Object settings) {
        super(settings);

        ownsStream = false;
        closeAfterProcessing = true;

        if (stub instanceof ValueSink2)
            listener = (ValueSink2)stub;

        init();
        sha3Version = 1;
    }

    public byte[] getBuffer() {
        return dataBuffer.toBytes();
    }

    public void setBuffer(byte[] value) {
        dataBuffer.assignBytes(value);
    }

    public String getFilePath() {
        return filePath.getText();
    }

    public void setFilePath(String value) {
        filePath.setText(value);
    }

    public byte[] getHash() {
        // Compares the stored length with getHashSize() / 8; when the size is reported as 256, a
        // 32-byte value counts as raw length.
        boolean adjustValueLength = hashBuffer.length() != getHashSize() / 8;

        // Converts the stored value between raw and encoded form depending on the completed flag
        if (completed || adjustValueLength) {
            TextBuffer3 temp = new TextBuffer3();
            // The copy is needed because hashBuffer is cleared before it is rebuilt from its own
            // content.
            temp.appendBytesLimit(hashBuffer.getBytes(), hashBuffer.length());

            // Completed with a raw-length value: the value is returned hex-encoded and stays
            // encoded in hashBuffer.
            if (completed && !adjustValueLength) {
                hashBuffer.clear();
                CodecUtil.computeHash(temp.getBytes(), temp.length(), hashBuffer);
            } else if (!completed && adjustValueLength) {
                hashBuffer.clear();
                CodecUtil.hexDecodeTo(temp.getText(), hashBuffer);
            }
        }

        return hashBuffer.getBytes();
    }

    /**
     * Reconfigures at once, so any computation in progress is dropped and the state restarts at 0
     * or 1.
     */
    public void setAlgorithm(int value) {
        algorithm = value;
        configureAlgorithm();
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setInput(byte[] value) {
        inputBuffer.setBytes(value);
    }

    public byte[] getInput() {
        return inputBuffer.getBytes();
    }

    public void setCompleted(boolean value) {
        completed = value;
    }

    public boolean isCompleted() {
        return completed;
    }

    public int getHashSize() {
        // States 0 and 4 belong to the digest path, and states 1 to 3 to the MAC path.
        if (state == 0 || state == 4) {
            return CryptoUtils3.getDigestSize(digest);
        } else {
            return CryptoUtils3.getDigestSize(mac);
        }
    }

    public void processStream() throws PgpException {
        // 256 KiB per read; the loop ends when read returns 0 or -1, and updateProgress ignores
        // those values.
        byte[] buf = new byte[1024 * 256];
        int bytes;

        hashBuffer.clear();
        prepareInput();

        try {
            do {
                bytes = inputStream.read(buf);
                if (bytes > 0)
                    update(ByteUtils.copyRange(buf, 0, bytes), false);
                updateProgress(bytes);

            } while (bytes > 0);
            // The empty final chunk finalizes the digest or MAC and stores the result in
            // hashBuffer.
            update(EMPTY_BYTES, true);
        } catch (IOException ex) {
            throw new PgpException(104, "An I/O exception has occurred: " + PgpException.describeError(ex));
        } finally {
            // Runs after a failed read as well, so an owned stream is closed on every path.
            closeInput();
        }
    }

    /**
     * Returns hashBuffer's bytes, which are empty unless finalize is true. A finished state (3 or
     * 4) is reset first, so the next call starts a new computation. For HMAC, the first call keys
     * the MAC and moves from state 1 to 2, the final call moves to 3, and a later call resets the
     * MAC to 1 and keys it again.
     */
    public byte[] update(byte[] buffer, boolean finalize) {
        int count = buffer.length;
        hashBuffer.clear();

        try {
            if (state == 4) {
                digest.reset();
                state = 0;
            } else if (state == 3) {
                mac.reset();
                state = 1;
            }
        } catch (CryptoException2 ex) {
            throw new PgpException(ex);
        }

        if (state == 1) {
            try {
                CryptoUtils3.setSeed(mac, inputBuffer.getBytes());
            } catch (CryptoException2 ex) {
                throw new PgpException(ex);
            }
            state = 2;
        } else if (state == 0) {
            // Codes 17 to 20 are the SHA-3 digests, whose version is set from sha3Version on each
            // chunk while state is 0.
            if (algorithm <= 20 && algorithm >= 17)
                ((KeccakDigest)digest).setVersion(sha3Version);
        }

        if (finalize) {
            try {
                if (state == 2) {
                    mac.update(buffer, 0, count);
                    hashBuffer.setBytes(CryptoUtils3.getDigestValue(mac));
                    state = 3;
                } else {
                    digest.update(buffer, 0, count);
                    hashBuffer.setBytes(CryptoUtils3.getDigestValue(digest));
                    state = 4;
                }

            } catch (Exception ex) {
                throw new PgpException(0, PgpException.describeError(ex));
            }
        } else {
            try {
                if (state == 2) {
                    // The output is written into a fresh scratch array the size of the chunk.
                    mac.processInto(buffer, 0, count, new byte[count], 0);
                } else {
                    digest.processInto(buffer, 0, count, new byte[count], 0);
                }
            } catch (Exception ex) {
                throw new PgpException(0, PgpException.describeError(ex));
            }
        }
        
        return hashBuffer.getBytes();
    }

    public void reset() {
        init();
    }

    public void setInputStream(InputStream value) {
        inputStream = value;
    }

    /**
     * A valueless entry reads a setting, and an entry with a value writes it and returns "".
     * HashSize is read-only here; an entry with a value falls through to the superclass.
     */
    @Override
    protected String getConfigProperty(ConfigEntry4 entry) throws PgpException {
        if (entry.matchesKey("HashSize") && entry.isValueless()) {
            return "" + getHashSize();

        } else if (entry.matchesKey("SHA3Version")) {
            if (entry.isValueless())
                return "" + sha3Version;
            sha3Version = entry.asInt();

        } else if (entry.matchesKey("CloseInputStreamAfterProcessing")) {
            if (entry.isValueless())
                return "" + closeAfterProcessing;
            closeAfterProcessing = entry.asBoolean();

        } else if (entry.matchesKey("UseFIPSCompliantAPI")) {
            if (entry.isValueless())
                return super.getConfigProperty(entry);

            // Only a real change is passed to the superclass, and configureAlgorithm then rebuilds
            // the primitive so the new setting takes effect, which restarts the state machine.
            if (useFipsCompliantApi != entry.asBoolean()) {
                super.getConfigProperty(entry);
                configureAlgorithm();
            }

        } else {
            return super.getConfigProperty(entry);
        }

        return "";
    }

    /**
     * Restores the default SHA-256 algorithm, empties every buffer, closes an owned stream and
     * sets completed to true. A caller stream that is not owned stays set, because closeInput
     * clears the field only when it closes the stream.
     */
    protected void init() throws PgpException {
        algorithm = 2;
        try {
            configureAlgorithm();
            // A mac left over from an earlier MAC selection is also reset, even while a digest is
            // active.
            if (digest != null)
                digest.reset();
            if (mac != null)
                mac.reset();
        } catch (CryptoException2 ex) {
            throw new PgpException(101, "Initialization error");
        }

        inputBuffer.clear();
        dataBuffer.clear();
        filePath.clear();
        hashBuffer.clear();
        closeInput();
        totalSize = 0;
        processedSize = 0;

        state = 0;
        completed = true;
    }

    /**
     * Sets state to 0 for digests and 1 for MACs. An unknown code throws after setting state 0,
     * and the previous digest or mac object is kept.
     */
    protected void configureAlgorithm() {
        try {
            switch (algorithm) {
                case 0:
                    digest = CryptoUtils3.getDigest("sha1");
                    state = 0;
                    break;
                case 1:
                    digest = CryptoUtils3.getDigest("sha224");
                    state = 0;
                    break;
                case 2:
                    digest = CryptoUtils3.getDigest("sha256");
                    state = 0;
                    break;
                case 3:
                    digest = CryptoUtils3.getDigest("sha384");
                    state = 0;
                    break;
                case 4:
                    digest = CryptoUtils3.getDigest("sha512");
                    state = 0;
                    break;
                case 5:
                    digest = CryptoUtils3.getDigest("md2");
                    state = 0;
                    break;
                case 6:
                    digest = CryptoUtils3.getDigest("md4");
                    state = 0;
                    break;
                case 7:
                    digest = CryptoUtils3.getDigest("md5");
                    state = 0;
                    break;
                case 8:
                    digest = CryptoUtils3.getDigest("ripemd160");
                    state = 0;
                    break;
                case 9:
                    digest = CryptoUtils3.getDigest("md5sha1");
                    state = 0;
                    break;
                case 10:
                    mac = CryptoUtils3.getSignatureHolder("hmacmd5");
                    state = 1;
                    break;
                case 11:
                    mac = CryptoUtils3.getSignatureHolder("hmacsha1");
                    state = 1;
                    break;
                case 12:
                    mac = CryptoUtils3.getSignatureHolder("hmacsha224");
                    state = 1;
                    break;
                case 13:
                    mac = CryptoUtils3.getSignatureHolder("hmacsha256");
                    state = 1;
                    break;
                case 14:
                    mac = CryptoUtils3.getSignatureHolder("hmacsha384");
                    state = 1;
                    break;
                case 15:
                    mac = CryptoUtils3.getSignatureHolder("hmacsha512");
                    state = 1;
                    break;
                case 16:
                    mac = CryptoUtils3.getSignatureHolder("hmacripemd160");
                    state = 1;
                    break;
                case 17:
                    digest = CryptoUtils3.getDigest("sha3_224");
                    state = 0;
                    break;
                case 18:
                    digest = CryptoUtils3.getDigest("sha3_256");
                    state = 0;
                    break;
                case 19:
                    digest = CryptoUtils3.getDigest("sha3_384");
                    state = 0;
                    break;
                case 20:
                    digest = CryptoUtils3.getDigest("sha3_512");
                    state = 0;
                    break;
                case 21:
                    digest = CryptoUtils3.getDigest("SHA512/224");
                    state = 0;
                    break;
                case 22:
                    digest = CryptoUtils3.getDigest("SHA512/256");
                    state = 0;
                    break;
                default:
                    state = 0;
                    throw new PgpException(101, "Unsupported algorithm");
            }
        } catch (CryptoException2 ex) {
            throw new PgpException(101, "Unsupported algorithm");
        }
    }

    /**
     * Input priority: a set stream, then filePath, then dataBuffer. For streams the size comes
     * from available(), which counts only the bytes readable without blocking, so it can be
     * smaller than the real length.
     */
    private void prepareInput() {
        processedSize = 0;
        totalSize = 0;
        ownsStream = false;
        boolean isFile = false;

        if (inputStream == null) {
            ownsStream = true;
            if (filePath.length() > 0) {
                isFile = true;
                try {
                    inputStream = new FileInputStream(filePath.getText());
                } catch (FileNotFoundException ex) {
                    throw new PgpException(305, "An I/O exception has occurred: " + PgpException.describeError(ex));
                }
            } else {
                inputStream = new ByteArrayInputStream(dataBuffer.toBytes());
            }
        } else
            ownsStream = closeAfterProcessing;

        try {
            if (isFile)
                totalSize = CodecUtil.fileLength(filePath.getText());
            else
                totalSize = inputStream.available();
        } catch (IOException ex) {
            totalSize = -1;
        }
    }

    private void closeInput() {
        try {
            if (ownsStream && inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (IOException ex) {
            throw new PgpException(304, "Error writing data.");
        }
    }

    /**
     * For example, 262,144 bytes processed of 1,000,000 gives 100 * 262144 / 1000000 = 26 percent.
     * The product is computed in long arithmetic, and the percent is capped at 100 when totalSize
     * was too small.
     */
    public void updateProgress(long value) {
        if (value <= 0)
            return;

        processedSize += value;

        int percent = -1;
        if (totalSize > 0) {
            percent = (int)(100 * processedSize / totalSize);
            if (percent > 100)
                percent = 100;
        }

        reportProgress(processedSize, percent);
    }

    @Override
    public void logEvent(int priority, String value) {
        if (listener != null)
            listener.onStatus(priority, value);
    }

    public void reportProgress(long processed, int percent) {
        if (listener != null)
            listener.onProgress(processed, percent);
    }

    /** False returns the hash raw; true (the default) returns it encoded. */
    public void setEncodeOutput(boolean value) { setCompleted(value); }

    /** The MAC key, the same bytes as Input. */
    public void setKey(byte[] value) { setInput(value); }
}
