/*
 * Encrypts and decrypts data with ElGamal, reading from a caller stream, a file or an in-memory
 * buffer and writing to the matching target. openStreams chooses source and sink and records which
 * ones it opened, so closeStreams closes those and copies in-memory output into outputData.
 * encrypt imports recipientKey and writes two blocks, each fitted to the key size, while decrypt
 * imports key and splits its input into two equal halves. keySize drives key generation and is
 * replaced by the prime size of any imported key.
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

public class ElGamalStream extends MimeConstants
{
	/**
	 * Created by CoreUtil.newInstance and created again when the FIPS setting changes.
	 */
	private ElGamalAlgorithm algorithm;
    private ElGamalKey key;
    /**
     * Used only by encrypt; key is used by decrypt and filled by initKeyGen.
     */
    private ElGamalKey recipientKey;
    private TextBuffer3 inputData;
    private TextBuffer3 outputData;
    private TextBuffer3 inputFileName;
    private TextBuffer3 outputFileName;
    private InputStream inputStream;
    private OutputStream outputStream;
    private boolean overwrite;
    private boolean encoded;
    private LogListener listener;
    private int keySize;
    /**
     * Per-operation decisions set by openStreams; the two AfterProcessing flags below are settings
     * that apply only to streams the caller supplied.
     */
    private boolean closeInputStream;
    private boolean closeOutputStream;
    private boolean closeInputAfterProcessing;
    private boolean closeOutputAfterProcessing;

    public ElGamalStream(Object listener, Object settings)
    {
        super(settings);
        key = new ElGamalKey();
        recipientKey = new ElGamalKey();
        inputData = new TextBuffer3();
        outputData = new TextBuffer3();
        inputFileName = new TextBuffer3();
        outputFileName = new TextBuffer3();
        inputStream = null;
        outputStream = null;
        // A listener of any other type is dropped, and logEvent then discards messages.
        this.listener = null;
        closeInputStream = false;
        closeOutputStream = false;
        closeInputAfterProcessing = true;
        closeOutputAfterProcessing = true;
        if(listener instanceof LogListener)
            this.listener = (LogListener)listener;
        algorithm = (ElGamalAlgorithm)CoreUtil.newInstance("elgamal");
        // resetState calls algorithm.reset, so the algorithm must be created first; keySize is set
        // afterwards to the default of 1024 bits.
        resetState();
        keySize = 1024;
    }

    public byte[] getInputData()
    {
        return inputData.getBytes();
    }

    public void setInputData(byte value[])
    {
        inputData.setBytes(value);
    }

    public byte[] getOutputData()
    {
        return outputData.getBytes();
    }

    public String getInputFileName()
    {
        return inputFileName.getString();
    }

    public void setInputFileName(String value)
    {
        inputFileName.setString(value);
    }

    public String getOutputFileName()
    {
        return outputFileName.getString();
    }

    public void setOutputFileName(String value)
    {
        outputFileName.setString(value);
    }

    public boolean isOverwrite()
    {
        return overwrite;
    }

    public void setOverwrite(boolean value)
    {
        overwrite = value;
    }

    public boolean isEncoded()
    {
        return encoded;
    }

    public void setEncoded(boolean value)
    {
        encoded = value;
    }

    public ElGamalKey getKey()
    {
        return key;
    }

    public void setKey(ElGamalKey value)
    {
        key = value;
    }

    public ElGamalKey getRecipientKey()
    {
        return recipientKey;
    }

    public void setRecipientKey(ElGamalKey value)
    {
        recipientKey = value;
    }

    @Override
    protected String getConfigProperty(ConfigEntry4 entry)
        throws PgpException
    {
        // For each known name, a query returns the current value as text and a set assigns it and
        // falls through to return an empty string.
        if(entry.hasName("CloseInputStreamAfterProcessing"))
            if(entry.isQuery())
                return "" + closeInputAfterProcessing;
            else
                closeInputAfterProcessing = entry.getBoolean();
        else
        if(entry.hasName("KeySize"))
            if(entry.isQuery())
                return "" + keySize;
            else
                keySize = entry.getInt();
        else
        if(entry.hasName("CloseOutputStreamAfterProcessing"))
            if(entry.isQuery())
                return "" + closeOutputAfterProcessing;
            else
                closeOutputAfterProcessing = entry.getBoolean();
        else
        if(entry.hasName("ExchangeAlgorithm"))
        {
            // A set of ExchangeAlgorithm or SignatureAlgorithm is accepted and ignored.
            if(entry.isQuery())
                return "";
        } else
        if(entry.hasName("SignatureAlgorithm"))
        {
            if(entry.isQuery())
                return "http://www.w3.org/2000/09/xmldsig#elgamal";
        } else
        if(entry.hasName("UseFIPSCompliantAPI"))
        {
            if(entry.isQuery())
                return super.getConfigProperty(entry);
            // Only a change of the FIPS setting is passed on, followed by a fresh algorithm
            // instance; setting the same value does nothing.
            if(useFipsCompliantApi != entry.getBoolean())
            {
                super.getConfigProperty(entry);
                algorithm = (ElGamalAlgorithm)CoreUtil.newInstance("elgamal");
            }
        } else
        {
            return super.getConfigProperty(entry);
        }
        return "";
    }

    public void initKeyGen()
    {
        try{
            // The configured keySize is applied as the prime size before the reset and generation,
            // and the new pair is copied into key.
            applyKeySize(keySize);
            algorithm.reset();
            ElGamalKey2 tempKey = algorithm.generateKey(true, false);
            key.readFrom(tempKey);
        }
        catch(CryptoException2 e)
        {
            throw new PgpException(e);
        }
    }

    /**
     * Runs decryptBlocks with key: the input must split into two equal
     * halves, so an odd length is rejected.
     */
    public void decrypt()
    {
        TextBuffer3 input = new TextBuffer3();
        TextBuffer3 encodedText = new TextBuffer3();
        byte output[] = null;
        int messageHalfLength = 0;
        // openStreams runs before the try, so if it throws, closeStreams is not called.
        openStreams();
        try
        {
            readInput(input);
            if(encoded)
            {
                // Encoded input is hex-decoded before the length check, so the check applies to
                // the decoded bytes.
                CodecUtil.hexDecodeTo(input.getString(), encodedText);
                input.assign(encodedText.getBytes(), encodedText.length());
                encodedText.clear();
            }
            if(input.length() % 2 == 1)
                throw new PgpException(112, "Invalid input message length.");
            // The input holds two equally sized blocks
            messageHalfLength = input.length() / 2;
            byte segments[][] = new byte[2][];
            segments[0] = new byte[messageHalfLength];
            segments[1] = new byte[messageHalfLength];
            System.arraycopy(input.getBytes(), 0, segments[0], 0, messageHalfLength);
            System.arraycopy(input.getBytes(), messageHalfLength, segments[1], 0, messageHalfLength);
            // The key is imported only after the input is read, and this also overwrites keySize
            // with the imported prime size.
            loadKey();
            output = algorithm.decryptBlocks(segments);
            // encodedText is empty here in both cases, as it was either never filled or cleared
            // after decoding, so it now only collects the output.
            encodedText.appendAll(output);
            outputStream.write(encodedText.getBytes());
        }
        catch(IOException e)
        {
            throw new PgpException(104, "An I/O exception has occurred: " + PgpException.describe(e));
        }
        catch(CryptoException2 e)
        {
            throw new PgpException(e);
        }
        finally
        {
            closeStreams();
        }
    }

    /**
     * Runs encryptBlock with recipientKey and writes two blocks of exactly
     * key-size bytes.
     */
    public void encrypt()
    {
        TextBuffer3 input = new TextBuffer3();
        byte output[] = null;
        byte segments[][] = (byte[][])null;
        int keySizeBytes = 0;
        int count = 0;
        openStreams();
        try
        {
            // The recipient key is checked and imported before reading, so a missing key fails
            // before any input is consumed.
            loadRecipientKey();
            readInput(input);
            segments = algorithm.encryptBlock(input.getBytes());
            // With a 1024-bit prime, keySizeBytes is 128: a 126-byte block gets two zero bytes in
            // front, and a 129-byte block gives count -1 and trimStart(1).
            keySizeBytes = getKeySizeBits() / 8;
            // Each block is padded or trimmed to the key size
            for(int i = 0; i < 2; i++)
            {
                input.clear();
                count = keySizeBytes - segments[i].length;
                if(count > 0)
                    input.appendRepeated(count, '\0');
                input.append(segments[i], segments[i].length);
                if(count < 0)
                    input.trimStart(-count);
                // When encoded is set, each fitted block is passed through CodecUtil.computeHash
                // and that result is written instead of the raw bytes.
                if(encoded)
                {
                    TextBuffer3 encodedText = new TextBuffer3();
                    encodedText.assign(input.getBytes(), input.length());
                    input.clear();
                    CodecUtil.computeHash(encodedText.getBytes(), encodedText.length(), input);
                }
                outputStream.write(input.getBytes());
            }

        }
        catch(IOException e)
        {
            throw new PgpException(104, "An I/O exception has occurred: " + PgpException.describe(e));
        }
        catch(CryptoException2 e)
        {
            throw new PgpException(e);
        }
        finally
        {
            closeStreams();
        }
    }

    /**
     * Clears keys, buffers, file names and the overwrite and encoded flags; streams, keySize and
     * the close settings are kept.
     */
    public void reset()
    {
        resetState();
    }

    public void setInputStream(InputStream value)
    {
        inputStream = value;
    }

    protected void resetState()
        throws PgpException
    {
        algorithm.reset();
        key.reset();
        recipientKey.reset();
        inputData.clear();
        outputData.clear();
        inputFileName.clear();
        outputFileName.clear();
        overwrite = false;
        encoded = false;
    }

    private void loadKey()
    {
        if(key.isPublicEmpty())
            throw new PgpException(102, "No Key specified.");
        ElGamalKey2 tempKey = new ElGamalKey2();
        key.writeTo(tempKey);
        try
        {
            algorithm.importKey(tempKey);
        }
        catch(CryptoException2 e)
        {
            throw new PgpException(e);
        }
        keySize = getKeySizeBits();
    }

    private void loadRecipientKey()
    {
        if(recipientKey.isPublicEmpty())
            throw new PgpException(102, "No RecipientKey specified.");
        ElGamalKey2 tempKey = new ElGamalKey2();
        recipientKey.writeTo(tempKey);
        try
        {
            algorithm.importKey(tempKey);
        }
        catch(CryptoException2 e)
        {
            throw new PgpException(e);
        }
        keySize = getKeySizeBits();
    }

    private void openStreams()
    {
        // The existing-file check applies only when no output stream was supplied and a file name
        // is set.
        if(outputStream == null && outputFileName.length() > 0 && !overwrite && CodecUtil.fileExists(outputFileName.getString()))
            throw new PgpException(111, "OutputFile already exists and Overwrite is False.");
        closeOutputStream = false;
        closeInputStream = false;
        // Input comes from the caller's stream if set, else the named file, else inputData;
        // streams opened here are always closed afterwards.
        if(inputStream == null)
        {
            closeInputStream = true;
            if(inputFileName.length() > 0)
                try
                {
                    inputStream = new FileInputStream(inputFileName.getString());
                }
                catch(FileNotFoundException e)
                {
                    throw new PgpException(305, "An I/O exception has occurred: " + PgpException.describe(e));
                }
            else
                inputStream = new ByteArrayInputStream(inputData.getBytes());
        } else
        {
            // A caller's stream is closed only when CloseInputStreamAfterProcessing is true.
            closeInputStream = closeInputAfterProcessing;
        }
        if(outputStream == null)
        {
            closeOutputStream = true;
            if(outputFileName.length() > 0)
                try
                {
                    outputStream = new FileOutputStream(outputFileName.getString());
                }
                catch(FileNotFoundException e)
                {
                    throw new PgpException(306, "An I/O exception has occurred: " + PgpException.describe(e));
                }
            else
                outputStream = new ByteArrayOutputStream();
        } else
        {
            closeOutputStream = closeOutputAfterProcessing;
        }
    }

    private void closeStreams()
    {
        try
        {
            // Closed streams are set to null so the next operation opens its source and sink
            // again; a caller stream left open stays set and is reused.
            if(closeInputStream && inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }
            if(closeOutputStream && outputStream != null)
            {
                // The bytes are taken out before close so getOutputData returns what was written
                // to memory.
                if(outputStream instanceof ByteArrayOutputStream)
                    outputData.setBytes(((ByteArrayOutputStream)outputStream).toByteArray());
                outputStream.close();
                outputStream = null;
            }
        }
        catch(IOException e)
        {
            throw new PgpException(304, "Error writing data.");
        }
    }

    private void readInput(TextBuffer3 result)
        throws IOException
    {
        // Reads in 256 KiB chunks until read returns 0 or -1, appending only the bytes actually
        // read.
        byte buffer[] = new byte[0x40000];
        int offset = 0;
        do
        {
            offset = inputStream.read(buffer);
            if(offset > 0)
                result.append(buffer, offset);
        } while(offset > 0);
    }

    private int getKeySizeBits()
    {
        try
        {
            // Reports the prime size in bits of the algorithm's current key, turning its checked
            // error into a PgpException.
            return CryptoUtils3.getPrimeBits(algorithm);
        }
        catch(CryptoException2 e)
        {
            throw new PgpException(e);
        }
    }

    private void applyKeySize(int value)
    {
        try
        {
            CryptoUtils3.setPrimeBits(algorithm, value);
        }
        catch(CryptoException2 e)
        {
            throw new PgpException(e);
        }
    }

    /**
     * Messages are passed on only when a LogListener was given to the constructor.
     */
    @Override
    public void logEvent(int level, String message)
    {
        if(listener != null)
            listener.log(level, message);
    }
}
