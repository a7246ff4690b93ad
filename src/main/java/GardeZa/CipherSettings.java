/*
 * Exposes cipher settings and operations as named properties over one CipherSpec2 engine, which
 * holds all of the state. Each getter and setter reads or writes one engine property, and the
 * integer constants below are the codes those properties take. The *Name accessors translate
 * between codes and case-insensitive names. Setters and operations rethrow any CodedException2
 * wrapped in CmsRuntimeException. A caller sets the properties and any streams, then uses
 * initCipher, encrypt or decrypt, finish and flush, which each call straight through to the
 * engine. handleCodeMessage and handleLongCode forward status and progress to an optional
 * ProgressSink.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

public class CipherSettings implements ResourceHandle
{
    /**
     * Algorithm codes 0 to 11, matched one to one by getAlgorithmName and setAlgorithmName; any
     * other code makes getAlgorithmName throw.
     */
    public static final int ALGORITHM_AES = 0;
    public static final int ALGORITHM_BLOWFISH = 1;
    public static final int ALGORITHM_CAST = 2;
    public static final int ALGORITHM_DES = 3;
    public static final int ALGORITHM_IDEA = 4;
    public static final int ALGORITHM_RC2 = 5;
    public static final int ALGORITHM_RC4 = 6;
    public static final int ALGORITHM_TEA = 7;
    public static final int ALGORITHM_TRIPLE_DES = 8;
    public static final int ALGORITHM_TWOFISH = 9;
    public static final int ALGORITHM_RIJNDAEL = 10;
    public static final int ALGORITHM_CHA_CHA = 11;
    /**
     * Mode codes; 6 has no constant, so getModeName on 6 throws and setModeName can never produce
     * it.
     */
    public static final int MODE_CBC = 0;
    public static final int MODE_ECB = 1;
    public static final int MODE_OFB = 2;
    public static final int MODE_CFB = 3;
    public static final int MODE_CTS = 4;
    public static final int MODE_8OFB = 5;
    public static final int MODE_8CFB = 7;
    /**
     * Padding codes 0 to 4; the constructor's setPaddingMode(0) selects PKCS7.
     */
    public static final int PADDING_PKCS7 = 0;
    public static final int PADDING_ZEROS = 1;
    public static final int PADDING_NONE = 2;
    public static final int PADDING_ANSIX923 = 3;
    public static final int PADDING_ISO10126 = 4;

    /**
     * Holds every setting and does all processing; it is assigned once in the constructor and not
     * replaced afterwards, so each accessor reads or writes one of its properties.
     */
    private CipherSpec2 cipherEngine = null;
    /**
     * Optional receiver for status and progress; while null, those events are dropped. setListener
     * can replace it at any time, and later events go to the new listener.
     */
    private ProgressSink listener = null;

    public CipherSettings()
    {
        // Same as passing a null listener, so status and progress calls are ignored until
        // setListener is used.
        this(null);
    }

    public CipherSettings(ProgressSink listener)
    {
        this.listener = listener;

        try
        {
            // The engine is given this object for both of its constructor arguments.
            cipherEngine = new CipherSpec2(this, this);
            // enabled is true only while these initial values are applied; it is cleared after the
            // catch, so it ends false whether or not a setter threw.
            cipherEngine.enabled = true;
            cipherEngine.setForceSecurityApi(false);
            cipherEngine.applyPadding(PADDING_PKCS7);
            cipherEngine.setCipherMode(MODE_CBC);
            // Start the text and byte properties empty and both flags false; the setters below
            // replace them.
            cipherEngine.setInputFile("");
            cipherEngine.setInputData(new byte[0]);
            cipherEngine.setIv(new byte[0]);
            cipherEngine.setKey(new byte[0]);
            cipherEngine.setDigestPassword("");
            cipherEngine.setOutputFile("");
            cipherEngine.setOverwrite(false);
            cipherEngine.setPaddingMode(0);
            cipherEngine.setUseHex(false);
        }
        catch (CodedException2 sdex) {}
        // A CodedException2 during the defaults is dropped above, so construction goes on even if
        // a default could not be applied.
        cipherEngine.enabled = false;
    }

    public void setListener(ProgressSink listener)
    {
        this.listener = listener;
    }

    public int getAlgorithm()
    {
        // Returns the code the engine reports through openStreams(); getAlgorithmName maps that
        // code to a name.
        return cipherEngine.openStreams();
    }

    public String getAlgorithmName()
    {
        try
        {
            // Example: code 9 returns "TWOFISH"; code 12 falls to default, builds "The Enum value
            // '12' is invalid." and is rethrown wrapped in CmsRuntimeException.
            int code = getAlgorithm();
            switch (code)
            {
                case CipherSettings.ALGORITHM_AES:
                    return "AES";
                case CipherSettings.ALGORITHM_BLOWFISH:
                    return "BLOWFISH";
                case CipherSettings.ALGORITHM_CAST:
                    return "CAST";
                case CipherSettings.ALGORITHM_DES:
                    return "DES";
                case CipherSettings.ALGORITHM_IDEA:
                    return "IDEA";
                case CipherSettings.ALGORITHM_RC2:
                    return "RC2";
                case CipherSettings.ALGORITHM_RC4:
                    return "RC4";
                case CipherSettings.ALGORITHM_TEA:
                    return "TEA";
                case CipherSettings.ALGORITHM_TRIPLE_DES:
                    return "TRIPLE_DES";
                case CipherSettings.ALGORITHM_TWOFISH:
                    return "TWOFISH";
                case CipherSettings.ALGORITHM_RIJNDAEL:
                    return "RIJNDAEL";
                case CipherSettings.ALGORITHM_CHA_CHA:
                    return "CHA_CHA";
                default:
                    break;
            }
            throw new CodedException2("The Enum value '" + code + "' is invalid.");
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setAlgorithm(int algorithm)
    {
        try
        {
            // No range check happens in this method; only setAlgorithmName restricts input to the
            // twelve known names.
            cipherEngine.applyPadding(algorithm);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setAlgorithmName(String name)
    {
        try
        {
            // Validate
            if (name == null)
            {
                throw new CodedException2("The Enum string value can't be null.");
            }

            // Matching ignores case, so "aes" or "Aes" both select code 0; a name not listed here
            // throws.
            if (name.equalsIgnoreCase("AES"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_AES);
            }
            else if (name.equalsIgnoreCase("BLOWFISH"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_BLOWFISH);
            }
            else if (name.equalsIgnoreCase("CAST"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_CAST);
            }
            else if (name.equalsIgnoreCase("DES"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_DES);
            }
            else if (name.equalsIgnoreCase("IDEA"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_IDEA);
            }
            else if (name.equalsIgnoreCase("RC2"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_RC2);
            }
            else if (name.equalsIgnoreCase("RC4"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_RC4);
            }
            else if (name.equalsIgnoreCase("TEA"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_TEA);
            }
            else if (name.equalsIgnoreCase("TRIPLE_DES"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_TRIPLE_DES);
            }
            else if (name.equalsIgnoreCase("TWOFISH"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_TWOFISH);
            }
            else if (name.equalsIgnoreCase("RIJNDAEL"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_RIJNDAEL);
            }
            else if (name.equalsIgnoreCase("CHA_CHA"))
            {
                setAlgorithm(CipherSettings.ALGORITHM_CHA_CHA);
            }
            else
            {
                // A rejected name reaches the caller as CmsRuntimeException wrapping this
                // exception, with the name in its message.
                throw new CodedException2("The Enum string value '" + name + "' is invalid.");
            }
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public int getMode()
    {
        // Mode code as held by the engine; the constructor sets MODE_CBC (0).
        return cipherEngine.getCipherMode();
    }

    public String getModeName()
    {
        try
        {
            // Example: 5 gives "8OFB" and 7 gives "8CFB", while 6 lands in default and is rethrown
            // as CmsRuntimeException.
            int code = getMode();
            switch (code)
            {
                case CipherSettings.MODE_CBC:
                    return "CBC";
                case CipherSettings.MODE_ECB:
                    return "ECB";
                case CipherSettings.MODE_OFB:
                    return "OFB";
                case CipherSettings.MODE_CFB:
                    return "CFB";
                case CipherSettings.MODE_CTS:
                    return "CTS";
                case CipherSettings.MODE_8OFB:
                    return "8OFB";
                case CipherSettings.MODE_8CFB:
                    return "8CFB";
                default:
                    break;
            }
            throw new CodedException2("The Enum value '" + code + "' is invalid.");
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setMode(int mode)
    {
        try
        {
            cipherEngine.setCipherMode(mode);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setModeName(String name)
    {
        try
        {
            // Validate
            if (name == null)
            {
                throw new CodedException2("The Enum string value can't be null.");
            }

            // Case-insensitive: "cbc" selects 0 and "8cfb" selects 7.
            if (name.equalsIgnoreCase("CBC"))
            {
                setMode(CipherSettings.MODE_CBC);
            }
            else if (name.equalsIgnoreCase("ECB"))
            {
                setMode(CipherSettings.MODE_ECB);
            }
            else if (name.equalsIgnoreCase("OFB"))
            {
                setMode(CipherSettings.MODE_OFB);
            }
            else if (name.equalsIgnoreCase("CFB"))
            {
                setMode(CipherSettings.MODE_CFB);
            }
            else if (name.equalsIgnoreCase("CTS"))
            {
                setMode(CipherSettings.MODE_CTS);
            }
            else if (name.equalsIgnoreCase("8OFB"))
            {
                setMode(CipherSettings.MODE_8OFB);
            }
            else if (name.equalsIgnoreCase("8CFB"))
            {
                setMode(CipherSettings.MODE_8CFB);
            }
            else
            {
                throw new CodedException2("The Enum string value '" + name + "' is invalid.");
            }
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public String getPassword()
    {
        // The password is kept in the engine's input-file property, and setPassword writes that
        // same property.
        return cipherEngine.getInputFile();
    }

    public void setPassword(String password)
    {
        try
        {
            cipherEngine.setInputFile(password);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public byte[] getKeyBytes()
    {
        // Key bytes live in the engine's input-data property; setKeyBytes and setKeyText both
        // replace it.
        return cipherEngine.getInputData();
    }

    public void setKeyBytes(byte[] array)
    {
        try
        {
            // The array is cloned so that later changes by the caller do not reach the stored key;
            // null is passed on as null.
            cipherEngine.setInputData(array != null ? array.clone() : null);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setKeyBytes(byte[] array, int offset, int count)
    {
        try
        {
            // Stores the count bytes starting at offset, taken by ByteUtil2.copyRange; for
            // example, offset 4 and count 16 keep array[4] through array[19].
            cipherEngine.setInputData(ByteUtil2.copyRange(array, offset, count));
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setKeyText(String text)
    {
        try
        {
            // The text becomes bytes once, using whatever the engine's getEncoding() returns at
            // this moment; a later change to that value does not re-encode the stored key.
            cipherEngine.setInputData(ByteUtil2.toBytes(text, cipherEngine.getEncoding()));
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public byte[] getIv()
    {
        // The IV is read from and written to the engine's IV property; the constructor starts it
        // as an empty array.
        return cipherEngine.getIv();
    }

    public void setIv(byte[] array)
    {
        try
        {
            // Cloned for the same reason as in setKeyBytes: the caller keeps its own array
            // independent of the stored IV.
            cipherEngine.setIv(array != null ? array.clone() : null);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setIv(byte[] array, int offset, int count)
    {
        try
        {
            // Same range copy as setKeyBytes(byte[], int, int), applied to the IV.
            cipherEngine.setIv(ByteUtil2.copyRange(array, offset, count));
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setIvText(String text)
    {
        try
        {
            // Encoded at call time with the engine's current getEncoding() value, as in
            // setKeyText.
            cipherEngine.setIv(ByteUtil2.toBytes(text, cipherEngine.getEncoding()));
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public byte[] getSalt()
    {
        // The salt is stored in the engine's key property, so setSalt, setSaltText and the range
        // overload all replace that one value.
        return cipherEngine.getKey();
    }

    public void setSalt(byte[] array)
    {
        try
        {
            // Cloned so the caller's array stays independent of the stored salt.
            cipherEngine.setKey(array != null ? array.clone() : null);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setSalt(byte[] array, int offset, int count)
    {
        try
        {
            cipherEngine.setKey(ByteUtil2.copyRange(array, offset, count));
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setSaltText(String text)
    {
        try
        {
            cipherEngine.setKey(ByteUtil2.toBytes(text, cipherEngine.getEncoding()));
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public String getEncoding()
    {
        // The encoding name is kept in the engine's digest-password property, which the
        // constructor sets to an empty string.
        return cipherEngine.getDigestPassword();
    }

    public void setEncoding(String encoding)
    {
        try
        {
            cipherEngine.setDigestPassword(encoding);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public String getHashAlgorithm()
    {
        // The hash algorithm name is stored in the engine's output-file property.
        return cipherEngine.getOutputFile();
    }

    public void setHashAlgorithm(String digestAlgorithm)
    {
        try
        {
            cipherEngine.setOutputFile(digestAlgorithm);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public byte[] getMac()
    {
        // Returns what the engine holds as output data; this class has no setter for it.
        return cipherEngine.getOutputData();
    }

    public boolean isAuthenticated()
    {
        // Stored in the engine's overwrite flag, which the constructor sets to false.
        return cipherEngine.getOverwrite();
    }

    public void setAuthenticated(boolean value)
    {
        try
        {
            cipherEngine.setOverwrite(value);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public int getPadding()
    {
        // Padding code held by the engine's padding-mode property; it is 0 (PKCS7) after
        // construction.
        return cipherEngine.getPaddingMode();
    }

    public String getPaddingName()
    {
        try
        {
            // Example: 3 gives "ANSIX923"; 5 or any other code outside 0 to 4 is rethrown as
            // CmsRuntimeException.
            int code = getPadding();
            switch (code)
            {
                case CipherSettings.PADDING_PKCS7:
                    return "PKCS7";
                case CipherSettings.PADDING_ZEROS:
                    return "ZEROS";
                case CipherSettings.PADDING_NONE:
                    return "NONE";
                case CipherSettings.PADDING_ANSIX923:
                    return "ANSIX923";
                case CipherSettings.PADDING_ISO10126:
                    return "ISO10126";
                default:
                    break;
            }
            throw new CodedException2("The Enum value '" + code + "' is invalid.");
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setPadding(int padding)
    {
        try
        {
            cipherEngine.setPaddingMode(padding);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setPaddingName(String name)
    {
        try
        {
            // Validate
            if (name == null)
            {
                throw new CodedException2("The Enum string value can't be null.");
            }

            // Names compare case-insensitively, so "none" selects 2.
            if (name.equalsIgnoreCase("PKCS7"))
            {
                setPadding(CipherSettings.PADDING_PKCS7);
            }
            else if (name.equalsIgnoreCase("ZEROS"))
            {
                setPadding(CipherSettings.PADDING_ZEROS);
            }
            else if (name.equalsIgnoreCase("NONE"))
            {
                setPadding(CipherSettings.PADDING_NONE);
            }
            else if (name.equalsIgnoreCase("ANSIX923"))
            {
                setPadding(CipherSettings.PADDING_ANSIX923);
            }
            else if (name.equalsIgnoreCase("ISO10126"))
            {
                setPadding(CipherSettings.PADDING_ISO10126);
            }
            else
            {
                throw new CodedException2("The Enum string value '" + name + "' is invalid.");
            }
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public boolean isLegacy()
    {
        // Kept in the engine's hex flag, which the constructor sets to false.
        return cipherEngine.getUseHex();
    }

    public void setLegacy(boolean value)
    {
        try
        {
            cipherEngine.setUseHex(value);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public String transformText(String input)
    {
        try
        {
            // Returns the engine's getConfigProperty result for the given text and wraps any
            // CodedException2.
            return cipherEngine.getConfigProperty(input);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void initCipher()
    {
        try
        {
            // Calls the engine's encryptStream().
            cipherEngine.encryptStream();
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public byte[] encrypt(byte[] data, boolean lastBlock)
    {
        try
        {
            // Passes the data and the lastBlock flag straight to the engine and returns the array
            // the engine produces.
            return cipherEngine.encrypt(data, lastBlock);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void finish()
    {
        try
        {
            // Calls the engine's decryptStream().
            cipherEngine.decryptStream();
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public byte[] decrypt(byte[] data, boolean lastBlock)
    {
        try
        {
            return cipherEngine.decrypt(data, lastBlock);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void flush()
    {
        try
        {
            // Calls the engine's reset().
            cipherEngine.reset();
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setInputStream(InputStream stream)
    {
        try
        {
            // Streams are handed to the engine as given; this class neither wraps nor closes them
            // itself.
            cipherEngine.setInputStream(stream);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void setOutputStream(OutputStream stream)
    {
        try
        {
            cipherEngine.setOutputStream(stream);
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void close()
    {
        try
        {
            // Forwards close to the engine only when an engine is present.
            if (cipherEngine != null)
            {
                cipherEngine.close();
            }
        }
        catch (CodedException2 sdex)
        {
            throw new CmsRuntimeException(sdex);
        }
    }

    public void handleCodeMessage(int code, String message)
    {
        // Status messages are forwarded only when a listener is set; otherwise the call does
        // nothing.
        if (listener != null)
        {
            listener.onStatus(code, message);
        }
    }

    public void handleLongCode(long value, int status)
    {
        // Progress values go to onProgress on the same terms: with no listener the call has no
        // effect.
        if (listener != null)
        {
            listener.onProgress(value, status);
        }
    }
}
