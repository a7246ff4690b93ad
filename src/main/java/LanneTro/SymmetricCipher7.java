/*
 * Wraps a CipherEngine behind bean-style properties for mode, padding, IV, key, salt and tag, and
 * forwards encrypt, decrypt, flush, finish, reset and close to it. Each PgpException from the
 * engine is rethrown as the unchecked WrappedRuntimeException. The mode and padding codes can also
 * be set or read by name through case-insensitive switches. onStatus and onProgress pass status
 * and progress reports on to an optional ValueListener2.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

public class SymmetricCipher7 implements ReadableSource
{
    /**
     * These mode codes match the switches in getModeName and setModeName; 6 is not assigned, and
     * 8CFB takes 7.
     */
    public static final int MODE_CBC;
    public static final int MODE_ECB;
    public static final int MODE_OFB;
    public static final int MODE_CFB;
    public static final int MODE_CTS;
    public static final int MODE_8OFB;
    public static final int MODE_8CFB;
    /**
     * These padding codes run from 0 to 4 and match the switches in getPaddingName and
     * setPaddingName.
     */
    public static final int PADDING_PKCS7;
    public static final int PADDING_ZEROS;
    public static final int PADDING_NONE;
    public static final int PADDING_ANSIX923;
    public static final int PADDING_ISO10126;
    /**
     * Created in the constructor; every property and operation reads or writes its state.
     */
    private CipherEngine engine;
    /**
     * May be null, in which case onStatus and onProgress drop their reports.
     */
    private ValueListener2 listener;

    public SymmetricCipher7() {
        this(null);
    }

    /**
     * Builds the engine, handing it this object for both of its parameters, and loads the
     * defaults. These are mode 0 (CBC), padding mode 0 (PKCS7), unpadded, not encrypting, and
     * empty IV, key, salt and tag text. The initializing flag is raised while these defaults are
     * set and lowered afterwards, and a PgpException raised while setting them is ignored.
     */
    public SymmetricCipher7(final ValueListener2 listener) {
        this.engine = null;
        this.listener = null;
        this.listener = listener;
        try {
            this.engine = new CipherEngine(this, this);
            this.engine.initializing = true;
            this.engine.setOverwrite(false);
            this.engine.setMode(0);
            this.engine.setIvString("");
            this.engine.setIv(new byte[0]);
            this.engine.setKey(new byte[0]);
            this.engine.setSalt(new byte[0]);
            this.engine.setTagText("");
            this.engine.setKeyFromText("");
            this.engine.setPadded(false);
            this.engine.setPaddingMode(0);
            this.engine.setEncrypting(false);
        }
        catch (PgpException ex) {}
        this.engine.initializing = false;
    }

    public void setListener(final ValueListener2 cb) {
        this.listener = cb;
    }

    public int getMode() {
        return this.engine.getMode();
    }

    /**
     * Maps the engine's code back to its name; any code outside 0–5 and 7 raises a PgpException,
     * which leaves as WrappedRuntimeException.
     */
    public String getModeName() {
        try {
            final int val = this.getMode();
            switch (val) {
                case 0: {
                    return "CBC";
                }
                case 1: {
                    return "ECB";
                }
                case 2: {
                    return "OFB";
                }
                case 3: {
                    return "CFB";
                }
                case 4: {
                    return "CTS";
                }
                case 5: {
                    return "8OFB";
                }
                case 7: {
                    return "8CFB";
                }
                default: {
                    throw new PgpException("The Enum value '" + val + "' is invalid.");
                }
            }
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * No check is made here; a PgpException from the engine is rethrown unchecked.
     */
    public void setMode(final int val) {
        try {
            this.engine.setMode(val);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Matching ignores case, so "cfb" sets 3. A null or unknown name raises a PgpException, which
     * leaves as WrappedRuntimeException.
     */
    public void setModeName(final String val) {
        try {
            if (val == null) {
                throw new PgpException("The Enum string value can't be null.");
            }
            if (val.equalsIgnoreCase("CBC")) {
                this.setMode(0);
            }
            else if (val.equalsIgnoreCase("ECB")) {
                this.setMode(1);
            }
            else if (val.equalsIgnoreCase("OFB")) {
                this.setMode(2);
            }
            else if (val.equalsIgnoreCase("CFB")) {
                this.setMode(3);
            }
            else if (val.equalsIgnoreCase("CTS")) {
                this.setMode(4);
            }
            else if (val.equalsIgnoreCase("8OFB")) {
                this.setMode(5);
            }
            else {
                if (!val.equalsIgnoreCase("8CFB")) {
                    throw new PgpException("The Enum string value '" + val + "' is invalid.");
                }
                this.setMode(7);
            }
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getIvString() {
        return this.engine.getIvString();
    }

    public void setIvString(final String value) {
        try {
            this.engine.setIvString(value);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getIv() {
        return this.engine.getIv();
    }

    /**
     * The array is cloned so that later changes by the caller don't reach the engine; null passes
     * through as null.
     */
    public void setIv(final byte[] value) {
        try {
            this.engine.setIv((value != null) ? ((byte[])value.clone()) : null);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Only len bytes starting at offset are handed on, cut out by ByteUtils.slice.
     */
    public void setIv(final byte[] value, final int offset, final int len) {
        try {
            this.engine.setIv(ByteUtils.slice(value, offset, len));
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * This converts the text with the engine's text encoding and passes it to setKey.
     */
    public void setKeyString(final String value) {
        try {
            final byte[] key = ByteUtils.toBytes(value, this.engine.getTextEncoding());
            this.engine.setKey(key);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getKey() {
        return this.engine.getKey();
    }

    /**
     * Cloned like setIv; null passes through as null.
     */
    public void setKey(final byte[] value) {
        try {
            this.engine.setKey((value != null) ? ((byte[])value.clone()) : null);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Only the slice of len bytes starting at offset becomes the key.
     */
    public void setKey(final byte[] value, final int offset, final int len) {
        try {
            this.engine.setKey(ByteUtils.slice(value, offset, len));
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Does the same conversion as setKeyString: the text, encoded with the engine's text encoding,
     * becomes the key bytes.
     */
    public void setKeyText(final String value) {
        try {
            this.engine.setKey(ByteUtils.toBytes(value, this.engine.getTextEncoding()));
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getSalt() {
        return this.engine.getSalt();
    }

    /**
     * Cloned like setIv; null passes through as null.
     */
    public void setSalt(final byte[] value) {
        try {
            this.engine.setSalt((value != null) ? ((byte[])value.clone()) : null);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setSalt(final byte[] value, final int offset, final int len) {
        try {
            this.engine.setSalt(ByteUtils.slice(value, offset, len));
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * The salt bytes come from the text in the engine's text encoding.
     */
    public void setSaltText(final String value) {
        try {
            this.engine.setSalt(ByteUtils.toBytes(value, this.engine.getTextEncoding()));
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getSaltText() {
        return this.engine.getSaltText();
    }

    public void setTagText(final String value) {
        try {
            this.engine.setTagText(value);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getKeyText() {
        return this.engine.getKeyText();
    }

    /**
     * The text goes to the engine as is, unlike setKeyText, which converts it to bytes here first.
     */
    public void setKeyFromText(final String value) {
        try {
            this.engine.setKeyFromText(value);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getTag() {
        return this.engine.getTag();
    }

    public boolean isPadded() {
        return this.engine.isPadded();
    }

    public void setPadded(final boolean val) {
        try {
            this.engine.setPadded(val);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public int getPaddingMode() {
        return this.engine.getPaddingMode();
    }

    /**
     * Codes 0 to 4 map to names; any other code raises WrappedRuntimeException.
     */
    public String getPaddingName() {
        try {
            final int val = this.getPaddingMode();
            switch (val) {
                case 0: {
                    return "PKCS7";
                }
                case 1: {
                    return "ZEROS";
                }
                case 2: {
                    return "NONE";
                }
                case 3: {
                    return "ANSIX923";
                }
                case 4: {
                    return "ISO10126";
                }
                default: {
                    throw new PgpException("The Enum value '" + val + "' is invalid.");
                }
            }
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setPaddingMode(final int val) {
        try {
            this.engine.setPaddingMode(val);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Matching ignores case, so "iso10126" sets 4; a null or unknown name raises
     * WrappedRuntimeException.
     */
    public void setPaddingName(final String val) {
        try {
            if (val == null) {
                throw new PgpException("The Enum string value can't be null.");
            }
            if (val.equalsIgnoreCase("PKCS7")) {
                this.setPaddingMode(0);
            }
            else if (val.equalsIgnoreCase("ZEROS")) {
                this.setPaddingMode(1);
            }
            else if (val.equalsIgnoreCase("NONE")) {
                this.setPaddingMode(2);
            }
            else if (val.equalsIgnoreCase("ANSIX923")) {
                this.setPaddingMode(3);
            }
            else {
                if (!val.equalsIgnoreCase("ISO10126")) {
                    throw new PgpException("The Enum string value '" + val + "' is invalid.");
                }
                this.setPaddingMode(4);
            }
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public boolean isEncrypting() {
        return this.engine.isEncrypting();
    }

    public void setEncrypting(final boolean value) {
        try {
            this.engine.setEncrypting(value);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String decryptText(final String text) {
        try {
            return this.engine.decryptText(text);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void reset() {
        try {
            this.engine.reset();
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * input and readLast go to the engine unchanged, and its PgpException comes back unchecked.
     */
    public byte[] encrypt(final byte[] input, final boolean readLast) {
        try {
            return this.engine.encrypt(input, readLast);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void finish() {
        try {
            this.engine.finish();
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * input and readLast go to the engine unchanged, as in encrypt.
     */
    public byte[] decrypt(final byte[] input, final boolean readLast) {
        try {
            return this.engine.decrypt(input, readLast);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void flush() {
        try {
            this.engine.flush();
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * The stream is handed to the engine, which holds it from then on.
     */
    public void setInputStream(final InputStream val) {
        try {
            this.engine.setInputStream(val);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setOutputStream(final OutputStream val) {
        try {
            this.engine.setOutputStream(val);
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Does nothing when no engine exists.
     */
    public void close() {
        try {
            if (this.engine != null) {
                this.engine.close();
            }
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Forwards the status code and message to onStringValue; without a listener the report is
     * dropped.
     */
    public void onStatus(final int status, final String message) {
        if (this.listener != null) {
            this.listener.onStringValue(status, message);
        }
    }

    /**
     * Forwards the count and the last read length to onLongValue; without a listener the report is
     * dropped.
     */
    public void onProgress(final long n, final int lastreadlen) {
        if (this.listener != null) {
            this.listener.onLongValue(n, lastreadlen);
        }
    }

    static {
        MODE_CBC = 0;
        MODE_ECB = 1;
        MODE_OFB = 2;
        MODE_CFB = 3;
        MODE_CTS = 4;
        MODE_8OFB = 5;
        MODE_8CFB = 7;
        PADDING_PKCS7 = 0;
        PADDING_ZEROS = 1;
        PADDING_NONE = 2;
        PADDING_ANSIX923 = 3;
        PADDING_ISO10126 = 4;
    }
}
