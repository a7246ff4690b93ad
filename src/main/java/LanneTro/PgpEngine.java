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
 * The ElGamal engine behind ByteContainer: the own key (getKey, for decrypting) and the
 * recipient's public key (getSigningKey, for encrypting), input as text (a file path) or bytes,
 * output to a file or to bytes, Overwrite (setFlag) and UseHex (setFinished). Cipher text is the
 * two ElGamal blocks, each padded to the key size, one after the other.
 */
public class PgpEngine extends CryptoBase2 {
    private ElGamalAlgorithm algorithm = new ElGamalAlgorithm();
    private ElGamalKey key = new ElGamalKey();
    private ElGamalKey recipientKey = new ElGamalKey();
    private String inputFile = "";
    private byte[] inputBytes = EMPTY_BYTES;
    private String outputFile = "";
    private byte[] outputBytes = EMPTY_BYTES;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean overwrite = false;
    private boolean useHex = false;
    private int keySize = 1024;
    private boolean closeInputAfter = true;
    private boolean closeInput = false;
    private boolean closeOutput = false;
    private EngineCallback listener = null;

    public PgpEngine(Object listener, Object lock) {
        super(lock);
        if (listener instanceof EngineCallback)
            this.listener = (EngineCallback) listener;
    }

    /** The FIPS-compliant API switch, which the facade turns off while it applies its defaults. */
    public void setEnabled(boolean value) { setForceSecurityApi(value); }

    public String getInputText() { return inputFile; }

    public void setInputText(String value) { inputFile = value; }

    public byte[] getInputBytes() { return inputBytes; }

    public void setInputBytes(byte[] value) { inputBytes = value == null ? EMPTY_BYTES : value; }

    public String getEncoding() { return getCharset(); }

    public String getOutputText() { return outputFile; }

    public void setOutputText(String value) { outputFile = value; }

    public byte[] getOutputBytes() { return outputBytes; }

    public boolean isReady() { return overwrite; }

    public void setFlag(boolean value) { overwrite = value; }

    public boolean isFinished() { return useHex; }

    public void setFinished(boolean value) { useHex = value; }

    public ElGamalKey getKey() { return key; }

    public void setKey(ElGamalKey value) { key = value; }

    public ElGamalKey getSigningKey() { return recipientKey; }

    public void setSigningKey(ElGamalKey value) { recipientKey = value; }

    public void setInputStream(InputStream stream) { inputStream = stream; }

    /** Reads or sets a setting: KeySize, CloseInputStreamAfterProcessing, or the base settings. */
    public String encryptText(String setting) { return getProperty(setting); }

    @Override
    protected String processProperty(ConnectionOption opt) throws ConfigException {
        if (opt.matchesKey("KeySize")) {
            if (opt.isKeyOnly()) return "" + keySize;
            keySize = opt.getInt();
        } else if (opt.matchesKey("CloseInputStreamAfterProcessing")) {
            if (opt.isKeyOnly()) return "" + closeInputAfter;
            closeInputAfter = opt.getBoolean();
        } else {
            return super.processProperty(opt);
        }
        return "";
    }

    /** Creates a new key pair of KeySize bits as the own key. */
    public void createKey() {
        try {
            algorithm.reset();
            algorithm.setKeySize(keySize);
            key.readFrom(algorithm.createKeyParameters(true, false));
        } catch (CryptoException2 e) {
            throw new PgpException(e);
        }
    }

    /** Decrypts the input (two blocks of equal length, hex when UseHex) with the own private key. */
    public void decrypt() {
        openStreams();
        try {
            byte[] data = readAll();
            if (useHex) data = ByteUtils.decodeText(ByteUtils.decodeDefault(data).trim(), true);
            if (data.length % 2 == 1) throw new PgpException(112, "Invalid input message length.");
            if (key.isPrivateEmpty()) throw new PgpException(102, "No Key specified.");
            byte[][] blocks = new byte[2][data.length / 2];
            System.arraycopy(data, 0, blocks[0], 0, blocks[0].length);
            System.arraycopy(data, blocks[0].length, blocks[1], 0, blocks[1].length);
            useKey(key);
            outputStream.write(algorithm.decrypt(blocks));
        } catch (IOException e) {
            throw new PgpException(104, "An I/O exception has occurred: " + e.getMessage());
        } catch (CryptoException2 e) {
            throw new PgpException(e);
        } finally {
            closeStreams();
        }
    }

    /** Encrypts the input with the recipient's public key; each block is padded to the key size. */
    public void encrypt() {
        openStreams();
        try {
            if (recipientKey.isPublicEmpty()) throw new PgpException(102, "No RecipientKey specified.");
            useKey(recipientKey);
            byte[][] blocks = algorithm.encrypt(readAll());
            int size = (algorithm.getKeySize() + 7) / 8;
            for (int i = 0; i < 2; i++) {
                byte[] block = new byte[size];
                int n = Math.min(size, blocks[i].length);
                System.arraycopy(blocks[i], blocks[i].length - n, block, size - n, n);
                outputStream.write(useHex ? ByteUtils.encodeDefault(StringUtil.toHex(block)) : block);
            }
        } catch (IOException e) {
            throw new PgpException(104, "An I/O exception has occurred: " + e.getMessage());
        } catch (CryptoException2 e) {
            throw new PgpException(e);
        } finally {
            closeStreams();
        }
    }

    /** Clears the keys, input, output and flags. */
    public void reset() {
        algorithm.reset();
        key.reset();
        recipientKey.reset();
        inputFile = "";
        inputBytes = EMPTY_BYTES;
        outputFile = "";
        outputBytes = EMPTY_BYTES;
        overwrite = false;
        useHex = false;
    }

    /** Closes the streams the engine opened, and a given input stream when it is to be closed. */
    public void flush() { closeStreams(); }

    @Override
    public void onResult(int status, String msg) {
        if (listener != null) listener.notifyStatus(status, msg);
    }

    private void useKey(ElGamalKey source) throws CryptoException2 {
        ElGamalKey2 params = new ElGamalKey2();
        source.writeTo(params);
        algorithm.initWithKey(params);
    }

    private byte[] readAll() throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = inputStream.read(buffer)) > 0; ) all.write(buffer, 0, n);
        return all.toByteArray();
    }

    private void openStreams() {
        if (outputFile.length() > 0 && !overwrite && CodecUtil.fileExists(outputFile))
            throw new PgpException(111, "OutputFile already exists and Overwrite is False.");
        closeInput = inputStream == null || closeInputAfter;
        if (inputStream == null) {
            try {
                inputStream = inputFile.length() > 0 ? new FileInputStream(inputFile) : new ByteArrayInputStream(inputBytes);
            } catch (FileNotFoundException e) {
                throw new PgpException(305, "An I/O exception has occurred: " + e.getMessage());
            }
        }
        closeOutput = true;
        try {
            outputStream = outputFile.length() > 0 ? new FileOutputStream(outputFile) : new ByteArrayOutputStream();
        } catch (FileNotFoundException e) {
            throw new PgpException(306, "An I/O exception has occurred: " + e.getMessage());
        }
    }

    private void closeStreams() {
        try {
            if (closeInput && inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (closeOutput && outputStream != null) {
                if (outputStream instanceof ByteArrayOutputStream)
                    outputBytes = ((ByteArrayOutputStream) outputStream).toByteArray();
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            throw new PgpException(304, "Error writing data.");
        }
    }
}
