/*
 * Exposes a block-cipher configuration and processing API over a FixedArityFunction engine. Each
 * getter and setter forwards to an engine property, and the engine's checked EncodingException is
 * rethrown as WrappedRuntimeException, so these methods declare no checked exceptions. Mode and
 * padding are held as integer codes and converted to and from names by the *Name methods. Several
 * settings use engine members with other names: key text goes through the input-file property,
 * salt through input data, hash name through the digest password, provider through the output
 * file, padding enabling through overwrite and the enabled flag through use-hex. Engine events
 * come back through onMessage and onCount, which forward to the optional CipherEventListener.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

public class BlockCipher2
        implements ValueListener {
    /**
     * Mode codes as passed to setMode and returned by getMode; 6 has no constant, and getModeName
     * rejects it.
     */
    public static final int CBC = 0;
    public static final int ECB = 1;
    public static final int OFB = 2;
    public static final int CFB = 3;
    public static final int CTS = 4;
    public static final int OFB8 = 5;
    public static final int CFB8 = 7;
    /**
     * Padding codes for setPaddingMode; they reuse the same small integers as the mode codes, so a
     * mode constant passed as a padding code is accepted without complaint.
     */
    public static final int PKCS7 = 0;
    public static final int ZEROS = 1;
    public static final int NONE = 2;
    public static final int ANSIX923 = 3;
    public static final int ISO10126 = 4;
    /**
     * The engine holds every setting; apart from listener, this class keeps no state of its own.
     */
    private FixedArityFunction engine = null;
    /**
     * Optional; while null, onMessage and onCount drop engine events.
     */
    private CipherEventListener listener = null;

    public BlockCipher2() {
        this(null);
    }

    public BlockCipher2(CipherEventListener listener) {
        this.listener = listener;

        try
        {
            // The wrapper passes itself twice, presumably as the engine's owner and its event
            // sink. Progress and status events come back through onMessage and onCount.
            this.engine = new FixedArityFunction(this, this);
            // initializing is held true while the defaults are applied and cleared afterwards, so
            // the setters below run in that state.
            this.engine.initializing = true;
            this.engine.onStateChange(false);
            // Defaults: mode 0 (CBC), empty key text, key, IV and salt, empty hash name and
            // provider, padding disabled, padding mode 0 (PKCS7) and the enabled flag false.
            this.engine.setCipherMode(0);
            this.engine.setInputFile("");
            this.engine.setKey(new byte[0]);
            this.engine.setIv(new byte[0]);
            this.engine.setInputData(new byte[0]);
            this.engine.setDigestPassword("");
            this.engine.setOutputFile("");
            this.engine.setOverwrite(false);
            this.engine.setPaddingMode(0);
            this.engine.setUseHex(false);
        }
        catch (EncodingException e)
        {
            // failures while applying the initial defaults are ignored
        }

        // Reached whether or not a default failed, because the catch above falls through to here.
        this.engine.initializing = false;
    }

    public void setListener(CipherEventListener listener) {
        this.listener = listener;
    }

    public int getMode() {
        return this.engine.getCipherMode();
    }

    /**
     * Maps the engine's mode code to a name, e.g. 5 gives "8OFB" and 7 gives "8CFB", which differ
     * from the constant names OFB8 and CFB8. Any other code, such as 6, raises EncodingException,
     * which is rethrown wrapped.
     */
    public String getModeName() {
        try {
            int i = getMode();
            switch (i) {
                case 0:
                    return "CBC";
                case 1:
                    return "ECB";
                case 2:
                    return "OFB";
                case 3:
                    return "CFB";
                case 4:
                    return "CTS";
                case 5:
                    return "8OFB";
                case 7:
                    return "8CFB";
            }
            throw new EncodingException("The Enum value '" + i + "' is invalid.");
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * No range check here; the raw code goes to the engine.
     */
    public void setMode(int mode) {
        try {
            this.engine.setCipherMode(mode);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Case-insensitive inverse of getModeName, e.g. "8ofb" sets 5. A null or unknown name,
     * including "OFB8", is rejected with a wrapped EncodingException.
     */
    public void setModeName(String name) {
        try {
            if (name == null) {
                throw new EncodingException("The Enum string value can't be null.");
            }
            if (name.equalsIgnoreCase("CBC")) {
                setMode(0);
            } else if (name.equalsIgnoreCase("ECB")) {
                setMode(1);
            } else if (name.equalsIgnoreCase("OFB")) {
                setMode(2);
            } else if (name.equalsIgnoreCase("CFB")) {
                setMode(3);
            } else if (name.equalsIgnoreCase("CTS")) {
                setMode(4);
            } else if (name.equalsIgnoreCase("8OFB")) {
                setMode(5);
            } else if (name.equalsIgnoreCase("8CFB")) {
                setMode(7);
            } else {
                throw new EncodingException("The Enum string value '" + name + "' is invalid.");
            }
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Key text is kept in the engine's input-file property, which the constructor defaults to an
     * empty string.
     */
    public String getKeyText() {
        return this.engine.getInputFile();
    }

    public void setKeyString(String text) {
        try {
            this.engine.setInputFile(text);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getKey() {
        return this.engine.getKey();
    }

    /**
     * Clones the array so that later changes by the caller do not reach the engine; null is passed
     * on as null.
     */
    public void setKey(byte[] key) {
        try {
            this.engine.setKey(key != null ? key.clone() : null);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Sends the length bytes of bytes starting at offset, as cut out by ByteUtils.copyRange.
     */
    public void setKeyRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.setKey(ByteUtils.copyRange(bytes, offset, length));
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Encodes text with the engine's current charset, so the same text can give different key
     * bytes under different charsets.
     */
    public void setKeyBytesText(String text) {
        try {
            this.engine.setKey(ByteUtils.encodeText(text, this.engine.getCharset()));
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] getIv() {
        return this.engine.getIv();
    }

    /**
     * Same cloning and null rule as setKey.
     */
    public void setIv(byte[] iv) {
        try {
            this.engine.setIv(iv != null ? iv.clone() : null);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setIvRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.setIv(ByteUtils.copyRange(bytes, offset, length));
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Encoded with the engine's charset, as in setKeyBytesText.
     */
    public void setIvString(String text) {
        try {
            this.engine.setIv(ByteUtils.encodeText(text, this.engine.getCharset()));
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * The salt lives in the engine's input-data property.
     */
    public byte[] getSalt() {
        return this.engine.getInputData();
    }

    /**
     * Clones like setKey; null passes through.
     */
    public void setSalt(byte[] salt) {
        try {
            this.engine.setInputData(salt != null ? salt.clone() : null);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setSaltRange(byte[] bytes, int offset, int length) {
        try {
            this.engine.setInputData(ByteUtils.copyRange(bytes, offset, length));
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setSaltString(String text) {
        try {
            this.engine.setInputData(ByteUtils.encodeText(text, this.engine.getCharset()));
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * The hash name is stored in the engine's digest-password property.
     */
    public String getHashName() {
        return this.engine.getDigestPassword();
    }

    public void setHashName(String hashName) {
        try {
            this.engine.setDigestPassword(hashName);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * The provider is stored in the engine's output-file property.
     */
    public String getProvider() {
        return this.engine.getOutputFile();
    }

    public void setProvider(String provider) {
        try {
            this.engine.setOutputFile(provider);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Returns whatever the engine's output property holds; nothing is computed here.
     */
    public byte[] getTag() {
        return this.engine.getOutput();
    }

    /**
     * Padding on or off is the engine's overwrite flag, false by default.
     */
    public boolean isPaddingEnabled() {
        return this.engine.isOverwrite();
    }

    public void setPaddingEnabled(boolean enabled) {
        try {
            this.engine.setOverwrite(enabled);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public int getPaddingMode() {
        return this.engine.getPaddingMode();
    }

    /**
     * Codes 0 to 4 map to padding names; any other code is rejected with a wrapped
     * EncodingException.
     */
    public String getPaddingName() {
        try {
            int i = getPaddingMode();
            switch (i) {
                case 0:
                    return "PKCS7";
                case 1:
                    return "ZEROS";
                case 2:
                    return "NONE";
                case 3:
                    return "ANSIX923";
                case 4:
                    return "ISO10126";
            }
            throw new EncodingException("The Enum value '" + i + "' is invalid.");
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setPaddingMode(int paddingMode) {
        try {
            this.engine.setPaddingMode(paddingMode);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Case-insensitive inverse of getPaddingName, e.g. "iso10126" sets 4; null or an unknown name
     * is rejected.
     */
    public void setPaddingName(String name) {
        try {
            if (name == null) {
                throw new EncodingException("The Enum string value can't be null.");
            }
            if (name.equalsIgnoreCase("PKCS7")) {
                setPaddingMode(0);
            } else if (name.equalsIgnoreCase("ZEROS")) {
                setPaddingMode(1);
            } else if (name.equalsIgnoreCase("NONE")) {
                setPaddingMode(2);
            } else if (name.equalsIgnoreCase("ANSIX923")) {
                setPaddingMode(3);
            } else if (name.equalsIgnoreCase("ISO10126")) {
                setPaddingMode(4);
            } else {
                throw new EncodingException("The Enum string value '" + name + "' is invalid.");
            }
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Reads the engine's use-hex flag, which the constructor sets to false.
     */
    public boolean isEnabled() {
        return this.engine.isUseHex();
    }

    public void setEnabled(boolean enabled) {
        try {
            this.engine.setUseHex(enabled);
        } catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * input is used as the property name for engine.getProperty, and the result is that property's
     * value.
     */
    public String encryptText(String input) {
        try {
            return this.engine.getProperty(input);
        }
        catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void reset() {
        try {
            this.engine.reset();
        }
        catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * The chunk and isFinal go to the engine unchanged, and its result is returned as is.
     */
    public byte[] encrypt(byte[] input, boolean isFinal) {
        try {
            return this.engine.encrypt(input, isFinal);
        }
        catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Calls the engine's argument-free encrypt and returns nothing; flush below does the same with
     * decrypt.
     */
    public void finish() {
        try {
            this.engine.encrypt();
        }
        catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public byte[] decrypt(byte[] input, boolean isFinal) {
        try {
            return this.engine.decrypt(input, isFinal);
        }
        catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void flush() {
        try {
            this.engine.decrypt();
        }
        catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Streams are handed to the engine as given.
     */
    public void setInputStream(InputStream stream) {
        try {
            this.engine.setInputStream(stream);
        }
        catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public void setOutputStream(OutputStream stream) {
        try {
            this.engine.setOutputStream(stream);
        }
        catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Skips the close when engine is null.
     */
    public void dispose() {
        try {
            if (this.engine != null) {
                this.engine.close();
            }
        }
        catch (EncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Engine status messages go to the listener's onError with the same code; dropped when no
     * listener is set.
     */
    public void onMessage(int code, String message) {
        if (this.listener != null) {
            this.listener.onError(code, message);
        }
    }

    /**
     * Byte counts and percentages go to the listener's onProgress; dropped when no listener is
     * set.
     */
    public void onCount(long bytes, int percent) {
        if (this.listener != null) {
            this.listener.onProgress(bytes, percent);
        }
    }
}
