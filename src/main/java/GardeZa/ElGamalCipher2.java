/*
 * Encrypts and decrypts with ElGamal through an engine obtained from CodecUtil2, reading input
 * from a caller's stream, a named file or an in-memory byte array and writing to a stream, a file
 * or a buffer that getOutput exposes. Each operation runs prepareStreams, reads all input with
 * readAll, loads a key into the shared engine (the recipient key for encryption, this object's key
 * for decryption) and closes its streams in a finally block. Encryption writes two equal-length
 * blocks; decryption splits its input in half and recombines. Options such as key size and stream
 * closing are read and set through handleConfigProperty.
 */
package GardeZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ElGamalCipher2 extends SecurityConfig {
    
    private ElGamalCipher3 engine;
    private ElGamalKeyParams key = new ElGamalKeyParams();
    private ElGamalKeyParams recipientKey = new ElGamalKeyParams();
    private Buffer inputBytes = new Buffer();
    private Buffer outputBytes = new Buffer();
    private Buffer inputFile = new Buffer();
    private Buffer outputFile = new Buffer();
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private boolean overwrite;
    private boolean digest;
    private CodeMessageListener listener = null;
    
    private int keySize;
    
    private boolean closeInput = false;
    private boolean closeOutput = false;
    private boolean closeInputAfter = true;
    private boolean closeOutputAfter = true;
    
    
    
    /**
     * The first argument becomes the listener only if it implements CodeMessageListener. The key
     * size is set after clearState, so its default is 1024 bits.
     */
    public ElGamalCipher2(Object l, Object ci) {
        super(ci);
        
        if (l instanceof CodeMessageListener) {
            listener = (CodeMessageListener)l;
        }
        engine = (ElGamalCipher3)CodecUtil2.parseKey("elgamal");
        clearState();
        keySize = 1024;
    }
    
    
    public byte[] getInput() {
        return inputBytes.toByteArray();
    }
    
    public void setInput(byte[] input) {
        inputBytes.setBytes(input);
    }
    
    public byte[] getOutput() {
        return outputBytes.toByteArray();
    }
    
    public String getInputFile() {
        return inputFile.toText();
    }
    
    public void setInputFile(String input) {
        inputFile.setText(input);
    }
    
    public String getOutputFile() {
        return outputFile.toText();
    }
    
    public void setOutputFile(String output) {
        outputFile.setText(output);
    }
    
    public boolean isOverwrite() {
        return this.overwrite;
    }
    
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }
    
    public boolean isDigest() {
        return digest;
    }
    
    public void setDigest(boolean digest) {
        this.digest = digest;
    }
    
    public ElGamalKeyParams getKey() {
        return key;
    }
    
    public void setKey(ElGamalKeyParams key) {
        this.key = key;
    }
    
    public ElGamalKeyParams getRecipientKey() {
        return recipientKey;
    }
    
    public void setRecipientKey(ElGamalKeyParams recipientKey) {
        this.recipientKey = recipientKey;
    }
    
    /**
     * For each recognised option, a flag form returns the current value as text and any other form
     * stores the option's value and returns an empty string; unrecognised options go to the
     * superclass.
     */
    @Override
    protected String handleConfigProperty(KeyValueOption val1)
    throws CryptoException4 {
        String result1 = null;
        result1 = "";
        if (val1.matches("CloseInputStreamAfterProcessing")) {
            if (val1.isFlag()) {
                result1 = "" + closeInputAfter;
            } else {
                closeInputAfter = val1.getBoolean();
            }
        } else if (val1.matches("KeySize")) {
            if (val1.isFlag()) {
                result1 = "" + keySize;
            } else {
                keySize = val1.getInt();
            }
        } else if (val1.matches("CloseOutputStreamAfterProcessing")) {
            if (val1.isFlag()) {
                result1 = "" + closeOutputAfter;
            } else {
                closeOutputAfter = val1.getBoolean();
            }
        } else if (val1.matches("ExchangeAlgorithm")) {
            if (val1.isFlag()) {
                result1 = "";
            }
        } else if (val1.matches("SignatureAlgorithm")) {
            if (val1.isFlag()) {
                result1 = "http://www.w3.org/2000/09/xmldsig#elgamal";
            }
        } else if (val1.matches("UseFIPSCompliantAPI"))
        {
            if (val1.isFlag()) {
                result1 = super.handleConfigProperty(val1);
            } else {
                // Only an actual change is passed on, and the engine is then obtained again after
                // the superclass records the new setting.
                if (this.fipsCompliant != val1.getBoolean()) {
                    super.handleConfigProperty(val1);
                    engine = (ElGamalCipher3)CodecUtil2.parseKey("elgamal");
                }
            }
        } else {
            result1 = super.handleConfigProperty(val1);
        }
        return result1;
    }
    
    /**
     * Applies the configured key size to the engine before clearing its keys, so the generated
     * parameters use that size; the result is copied into the key returned by getKey.
     */
    public void generateKey() {
        KeyParameters pgp2 = null;
        try {
            setKeySize(keySize);
            engine.clearKeys();
            pgp2 = engine.getOrGenerateParameters(true, false);
            
            key.setFrom(pgp2);
        } catch (CryptoException ce) {
            throw new CryptoException4(ce);
        }
    }
    
    /**
     * Expects the layout that encrypt writes: two halves of equal length, decrypted with this
     * object's own key.
     */
    public void decrypt() {
        
        Buffer allBytes = new Buffer();
        Buffer hashBytes = new Buffer();
        int numBlocks = 0;
        
        prepareStreams();
        try {
            readAll(allBytes);
            
            // With digest on, the whole input is first passed as text through writeHexString and
            // the result replaces the raw bytes.
            if (digest) {
                
                CodecUtil2.writeHexString(allBytes.toText(), hashBytes);
                
                allBytes.setBytes(hashBytes.toByteArray(),hashBytes.size());
                
                hashBytes.reset();
            }
            
            // An odd length cannot be split into two equal halves; for example 257 bytes fail with
            // code 112, while 256 bytes give two blocks of 128.
            if (allBytes.size() % 2 == 1) throw new CryptoException4(112, "Invalid input message length.");
            numBlocks = allBytes.size() / 2;
            byte[][] in2 = new byte[2][];
            in2[0] = new byte[numBlocks];
            in2[1] = new byte[numBlocks];
            
            System.arraycopy(allBytes.toByteArray(), 0, in2[0], 0, numBlocks);
            System.arraycopy(allBytes.toByteArray(), numBlocks, in2[1], 0, numBlocks);
            
            loadKey();
            
            hashBytes.append(engine.combineBlocks(in2));
            
            outputStream.write(hashBytes.toByteArray());
        } catch (IOException ioe) {
            throw new CryptoException4(104, "An I/O exception has occurred: " + CryptoException4.messageOf(ioe));
        } catch (CryptoException ce) {
            throw new CryptoException4(ce);
        } finally {
            closeStreams();
        }
    }
    
    /**
     * The recipient key is loaded before reading, so the block length below comes from that key's
     * size.
     */
    public void encrypt() {
        Buffer allBytes = new Buffer();
        byte[][] in2 = null;
        int numBlocks = 0;
        int delta = 0;
        
        
        prepareStreams();
        try {
            loadRecipientKey();
            readAll(allBytes);
            
            in2 = engine.splitBlocks(allBytes.toByteArray());
            
            // Key size in bits divided by 8 gives the byte length of every output block; a
            // 1024-bit key gives 128.
            numBlocks = getKeySize() / 8;
            
            for (int i=0; i < 2; i++) {
                allBytes.reset();
                
                // pad or trim each block to the key size in bytes
                delta = numBlocks - in2[i].length;
                // For example a 126-byte block with a 128-byte target gives delta 2, so two zero
                // bytes are placed before the block's bytes; a 129-byte block gives delta -1 and
                // is cut by one through truncate.
                if (delta > 0) allBytes.fill(delta, (char)0);
                allBytes.append(in2[i], in2[i].length);
                if (delta < 0) allBytes.truncate(-delta);
                
                // With digest on, each padded block is passed through writeEncodedBytes before
                // being written, in place of its raw bytes.
                if (digest) {    
                    Buffer temp = new Buffer();
                    temp.setBytes(allBytes.toByteArray(), allBytes.size());
                    allBytes.reset();

                    CodecUtil2.writeEncodedBytes(temp.toByteArray(), temp.size(), allBytes);
                }
                
                outputStream.write(allBytes.toByteArray());
            }
        } catch(IOException ioe) {
            throw new CryptoException4(104, "An I/O exception has occurred: " + CryptoException4.messageOf(ioe));
        } catch (CryptoException ce) {
            throw new CryptoException4(ce);
        } finally {
            closeStreams();
        }
    }
    
    public void reset() {
        clearState();
    }
    
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
    
    /**
     * Clears keys, byte and file buffers and the two boolean options; streams, key size and the
     * close-after options keep their values.
     */
    protected void clearState()
    throws CryptoException4 {
        
        engine.clearKeys();
        key.clearKeys();
        recipientKey.clearKeys();
        inputBytes.reset();
        outputBytes.reset();
        inputFile.reset();
        outputFile.reset();
        overwrite = false;
        digest = false;
    }
    
    /**
     * Fails with code 102 when no key is set; after loading, keySize is refreshed from the engine
     * so it matches the loaded key.
     */
    private void loadKey() {
        if (key.isEmpty()) throw new CryptoException4(102, "No Key specified.");
        KeyParameters pk = new KeyParameters();
        key.copyTo(pk);
        try {
            engine.setKey(pk);
        } catch (CryptoException ce) {
            throw new CryptoException4(ce);
        }
        keySize = getKeySize();
    }
    
    private void loadRecipientKey() {
        if (recipientKey.isEmpty()) throw new CryptoException4(102, "No RecipientKey specified.");
        KeyParameters pk = new KeyParameters();
        recipientKey.copyTo(pk);
        try {
            engine.setKey(pk);
        } catch (CryptoException ce) {
            throw new CryptoException4(ce);
        }
        keySize = getKeySize();
    }
    
    /**
     * The overwrite check runs only when no output stream was supplied and an output file is
     * named, and it happens before any file is opened. Streams created here are always closed
     * afterwards; supplied streams follow the close-after options.
     */
    private void prepareStreams() {
        if (outputStream == null) {
            if ((outputFile.size() > 0) && !overwrite && CodecUtil2.fileExists(outputFile.toText()))
                throw new CryptoException4(111, "OutputFile already exists and Overwrite is False.");
        }
        
        closeOutput = false;
        closeInput = false;
        if (inputStream == null) {
            closeInput = true;
            if (inputFile.size() > 0) {
                try {
                    inputStream = new FileInputStream(inputFile.toText());
                } catch (FileNotFoundException fnfe) {
                    throw new CryptoException4(305, "An I/O exception has occurred: " + CryptoException4.messageOf(fnfe));
                }
            } else {
                // With neither a stream nor a file, the input bytes set through setInput are used.
                inputStream = new ByteArrayInputStream(inputBytes.toByteArray());
            }
        } else {
            closeInput = closeInputAfter;
        }
        if (outputStream == null) {
            closeOutput = true;
            if (outputFile.size() > 0) {
                try {
                    outputStream = new FileOutputStream(outputFile.toText());
                } catch (FileNotFoundException fnfe) {
                    throw new CryptoException4(306, "An I/O exception has occurred: " + CryptoException4.messageOf(fnfe));
                }
            } else {
                // With neither a stream nor a file, output goes to memory and is copied into
                // outputBytes when closeStreams runs.
                outputStream = new ByteArrayOutputStream();
            }
        } else {
            closeOutput = closeOutputAfter;
        }
    }
    
    /**
     * Closed streams are set to null, so the next operation builds them again from the file names
     * or byte buffers; a supplied stream that is not closed stays in place for the next call.
     */
    private void closeStreams() {
        try {
            if (closeInput && (inputStream != null)) {
                inputStream.close();
                inputStream = null;
            }
            if (closeOutput && (outputStream != null)) {
                // The in-memory result is copied before closing so getOutput can return it; file
                // and supplied-stream output leave outputBytes unchanged.
                if (outputStream instanceof ByteArrayOutputStream) {
                    outputBytes.setBytes(((ByteArrayOutputStream)outputStream).toByteArray());
                }
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException ioe) {
            throw new CryptoException4(304, "Error writing data.");
        }
    }
    
    /**
     * Reads in 256 KiB chunks and stops at the first read returning zero or end of stream (-1).
     */
    private void readAll(Buffer buf) throws IOException {
        byte[] tmp = new byte[256 * 1024];
        int n = 0;
        
        do {
            n = inputStream.read(tmp);
            if (n > 0) {
                buf.append(tmp, n );
            }
        } while (n > 0);
    }
    
    private int getKeySize() {
        try {
            return BinaryCodec.getKeyBits(engine);
        } catch (CryptoException ce) {
            throw new CryptoException4(ce);
        }
    }
    
    private void setKeySize(int size) {
        try {
            BinaryCodec.applyKeyBits(engine, size);
        } catch (CryptoException3 ce) {
            throw new CryptoException4(ce);
        }
    }
    
    /**
     * Codes are forwarded only when a listener was given to the constructor; otherwise they are
     * dropped.
     */
    @Override
    public void reportCode(int code1, String errorMessage1) {
        if (listener != null) listener.handleCodeMessage(code1, errorMessage1);
    }
    
}
