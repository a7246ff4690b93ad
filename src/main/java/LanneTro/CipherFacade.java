/*
 * Presents a cipher engine (TwoPartRecord) through property-style accessors, each reading or
 * writing one engine property. Every method that can fail turns the engine's checked PgpException
 * into an unchecked WrappedRuntimeException. Integer mode and padding codes are also mapped to and
 * from their names. The engine is built once in the constructor, which passes the facade for both
 * arguments. onMessage and onCount forward events to an optional ErrorCallback.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

public class CipherFacade implements ValueListener {
    /**
     * Mode codes as the engine stores them; there is no code 6, so getModeName treats 6 like any
     * other unlisted value and throws.
     */
    public static final int MODE_CBC = 0;
    public static final int MODE_ECB = 1;
    public static final int MODE_OFB = 2;
    public static final int MODE_CFB = 3;
    public static final int MODE_CTS = 4;
    public static final int MODE_OFB8 = 5;
    public static final int MODE_CFB8 = 7;

    /**
     * Padding codes 0 to 4 as the engine stores them; getPaddingName and setPaddingModeName map
     * them to and from names.
     */
    public static final int PADDING_PKCS7 = 0;
    public static final int PADDING_ZEROS = 1;
    public static final int PADDING_NONE = 2;
    public static final int PADDING_ANSIX923 = 3;
    public static final int PADDING_ISO10126 = 4;

    /**
     * Created once in the constructor; every accessor below goes through it.
     */
    private TwoPartRecord engine = null;
    /**
     * Optional; while it is null, onMessage and onCount drop their events.
     */
    private ErrorCallback listener = null;

    public CipherFacade() {
        // The cast selects the ErrorCallback constructor, so the facade starts with no listener
        // until setListener is called.
        this((ErrorCallback) null);
    }

    public CipherFacade(ErrorCallback listen) {
        this.listener = listen;
        try {
            this.engine = new TwoPartRecord(this, this);
            // initializing stays true while the defaults are applied and is cleared at the end of
            // the constructor even if a setter threw, because the catch swallows PgpException.
            this.engine.initializing = true;
            this.engine.setForceSecurityApi(false);
            // Defaults applied here: mode 0 (CBC), padding 0 (PKCS7), empty key string, key, IV
            // and salt, empty padding name and encoding, and auto flush and initialized both
            // false.
            this.engine.setCipherMode(0);

            this.engine.setInputFile("");
            this.engine.setInputData(new byte[0]);
            this.engine.setIv(new byte[0]);
            this.engine.setKey(new byte[0]);

            this.engine.setDigestPassword("");
            this.engine.setOutputFile("");
            this.engine.setOverwrite(false);
            this.engine.setPaddingMode(0);
            this.engine.setUseHex(false);
        } catch (PgpException ex) {

        }
        this.engine.initializing = false;
    }

    public void setListener(ErrorCallback value) {
        this.listener = value;
    }

    public int getMode() {
        return this.engine.getCipherMode();
    }

    /**
     * Reads the numeric mode and returns its name; an unlisted code such as 6 raises PgpException
     * inside the try, so the caller sees WrappedRuntimeException.
     */
    public String getModeName() {
        try {
            int v1 = getMode();
            switch (v1) {
                case MODE_CBC:
                    return "CBC";
                case MODE_ECB:
                    return "ECB";
                case MODE_OFB:
                    return "OFB";
                case MODE_CFB:
                    return "CFB";
                case MODE_CTS:
                    return "CTS";
                case MODE_OFB8:
                    return "8OFB";
                case MODE_CFB8:
                    return "8CFB";
                default:
                    throw new PgpException("The Enum value '" + v1 + "' is invalid.");
            }
        } catch (PgpException v2) {
            throw new WrappedRuntimeException(v2);
        }
    }

    /**
     * The value goes to the engine unchanged; any PgpException it raises comes back as
     * WrappedRuntimeException, the pattern every setter here follows.
     */
    public void setMode(int value) {
        try {
            this.engine.setCipherMode(value);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Matches names without regard to case: "cbc" sets MODE_CBC (0) and "8cfb" sets MODE_CFB8 (7),
     * while null or an unknown name ends in WrappedRuntimeException.
     */
    public void setModeName(String value) {
        try {
            if (value == null) {
                throw new PgpException("The Enum string value can't be null.");
            } else if (value.equalsIgnoreCase("CBC")) {
                setMode(MODE_CBC);
            } else if (value.equalsIgnoreCase("ECB")) {
                setMode(MODE_ECB);
            } else if (value.equalsIgnoreCase("OFB")) {
                setMode(MODE_OFB);
            } else if (value.equalsIgnoreCase("CFB")) {
                setMode(MODE_CFB);
            } else if (value.equalsIgnoreCase("CTS")) {
                setMode(MODE_CTS);
            } else if (value.equalsIgnoreCase("8OFB")) {
                setMode(MODE_OFB8);
            } else if (value.equalsIgnoreCase("8CFB")) {
                setMode(MODE_CFB8);
            } else {
                throw new PgpException("The Enum string value '" + value + "' is invalid.");
            }
        } catch (PgpException v2) {
            throw new WrappedRuntimeException(v2);
        }
    }

    /**
     * The key string is kept in the engine's input file property.
     */
    public String getKeyString() {
        return this.engine.getInputFile();
    }

    public void setKeyString(String value) {
        try {
            this.engine.setInputFile(value);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Key bytes live in the engine's input data property and come back as the engine returns them.
     */
    public byte[] getKey() {
        return this.engine.getInputData();
    }

    public void setKey(byte[] value) {
        try {
            // Cloning keeps later changes to the caller's array from reaching the engine; null is
            // passed through as null.
            this.engine.setInputData((value != null) ? value.clone() : (byte[]) null);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setKey(byte[] buffer, int index, int length) {
        try {
            // Only the part of buffer selected by index and length, as ByteUtils.copyRange returns
            // it, is stored as the key.
            this.engine.setInputData(ByteUtils.copyRange(buffer, index, length));
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setKeyFromString(String value) {
        try {
            // The text becomes bytes in the engine's current charset, so the same string can give
            // different key bytes after the charset changes.
            this.engine.setInputData(ByteUtils.encode(value, this.engine.getCharset()));
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getIv() {
        return this.engine.getIv();
    }

    public void setIv(byte[] value) {
        try {
            this.engine.setIv((value != null) ? value.clone() : (byte[]) null);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setIv(byte[] buffer, int index, int length) {
        try {
            this.engine.setIv(ByteUtils.copyRange(buffer, index, length));
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setIvFromString(String value) {
        try {
            this.engine.setIv(ByteUtils.encode(value, this.engine.getCharset()));
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * The salt is stored in the engine's key property, not in its input data or IV.
     */
    public byte[] getSalt() {
        return this.engine.getKey();
    }

    public void setSalt(byte[] value) {
        try {
            this.engine.setKey((value != null) ? value.clone() : (byte[]) null);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setSalt(byte[] buffer, int index, int length) {
        try {
            this.engine.setKey(ByteUtils.copyRange(buffer, index, length));
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setSaltFromString(String value) {
        try {
            this.engine.setKey(ByteUtils.encode(value, this.engine.getCharset()));
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * The padding name is a separate string in the engine's digest password property. Setting it
     * through setPaddingName doesn't change getPaddingName, which is derived from the numeric
     * padding mode.
     */
    public String getPadding() {
        return this.engine.getDigestPassword();
    }

    public void setPaddingName(String value) {
        try {
            this.engine.setDigestPassword(value);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * The encoding name is kept in the engine's output file property.
     */
    public String getEncoding() {
        return this.engine.getOutputFile();
    }

    public void setEncoding(String value) {
        try {
            this.engine.setOutputFile(value);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getBuffer() {
        return this.engine.getOutput();
    }

    /**
     * Auto flush maps to the engine's overwrite flag.
     */
    public boolean isAutoFlush() {
        return this.engine.isOverwrite();
    }

    public void setAutoFlush(boolean value) {
        try {
            this.engine.setOverwrite(value);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public int getPaddingMode() {
        return this.engine.getPaddingMode();
    }

    /**
     * Maps the numeric padding mode, for example 4 to "ISO10126"; an unlisted code throws
     * WrappedRuntimeException.
     */
    public String getPaddingName() {
        try {
            int v1 = getPaddingMode();
            switch (v1) {
                case PADDING_PKCS7:
                    return "PKCS7";
                case PADDING_ZEROS:
                    return "ZEROS";
                case PADDING_NONE:
                    return "NONE";
                case PADDING_ANSIX923:
                    return "ANSIX923";
                case PADDING_ISO10126:
                    return "ISO10126";
                default:
                    throw new PgpException("The Enum value '" + v1 + "' is invalid.");
            }
        } catch (PgpException v2) {
            throw new WrappedRuntimeException(v2);
        }
    }

    public void setPaddingMode(int value) {
        try {
            this.engine.setPaddingMode(value);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Matches without regard to case, so "iso10126" sets PADDING_ISO10126 (4); null or an unknown
     * name throws WrappedRuntimeException.
     */
    public void setPaddingModeName(String value) {
        try {
            if (value == null) {
                throw new PgpException("The Enum string value can't be null.");
            } else if (value.equalsIgnoreCase("PKCS7")) {
                setPaddingMode(PADDING_PKCS7);
            } else if (value.equalsIgnoreCase("ZEROS")) {
                setPaddingMode(PADDING_ZEROS);
            } else if (value.equalsIgnoreCase("NONE")) {
                setPaddingMode(PADDING_NONE);
            } else if (value.equalsIgnoreCase("ANSIX923")) {
                setPaddingMode(PADDING_ANSIX923);
            } else if (value.equalsIgnoreCase("ISO10126")) {
                setPaddingMode(PADDING_ISO10126);
            } else {
                throw new PgpException("The Enum string value '" + value + "' is invalid.");
            }
        } catch (PgpException v2) {
            throw new WrappedRuntimeException(v2);
        }
    }

    /**
     * The initialized flag is the engine's use-hex flag.
     */
    public boolean isInitialized() {
        return this.engine.isUseHex();
    }

    public void setInitialized(boolean value) {
        try {
            this.engine.setUseHex(value);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Hands the string to the engine's getProperty and returns its result.
     */
    public String transformString(String value) {
        try {
            return this.engine.getProperty(value);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void reset() {
        try {
            this.engine.reset();
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Passes the input and the flush flag straight to the engine's encrypt and returns the bytes
     * it produces.
     */
    public byte[] encryptBytes(byte[] input, boolean flush) {
        try {
            return this.engine.encrypt(input, flush);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Calls the engine's encrypt with no arguments, as flushEngine does with decrypt.
     */
    public void finish() {
        try {
            this.engine.encrypt();
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] decryptBytes(byte[] input, boolean flush) {
        try {
            return this.engine.decrypt(input, flush);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void flushEngine() {
        try {
            this.engine.decrypt();
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Only hands the stream to the engine as its input; nothing is read here.
     */
    public void processStream(InputStream sin) {
        try {
            this.engine.setInputStream(sin);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Only hands the stream to the engine as its output; nothing is written here.
     */
    public void processStream(OutputStream sout) {
        try {
            this.engine.setOutputStream(sout);
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void close() {
        try {
            // Skips the engine call when no engine exists.
            if (this.engine != null) {
                this.engine.close();
            }
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Forwards the event id and message to the listener when one is set.
     */
    public void onMessage(int eventId, String message) {
        if (this.listener != null) {
            this.listener.notifyError(eventId, message);
        }
    }

    public void onCount(long current, int total) {
        if (this.listener != null) {
            this.listener.notifyCount(current, total);
        }
    }
}
