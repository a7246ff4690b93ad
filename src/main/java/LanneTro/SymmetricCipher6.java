/*
 * Wraps a BufferSpec built with this instance and exposes its mode, padding, key, IV, plain text,
 * encoding and flag settings, plus begin, flush, end, transform and stream operations. Each
 * checked PgpException from the BufferSpec is rethrown as an unchecked WrappedRuntimeException, so
 * no public method declares it. Mode and padding can be set by integer constant or by
 * case-insensitive name, and getModeName and getPaddingName map back. String setters convert text
 * with ByteUtils.toBytes using the BufferSpec's isHexEncoded result. Errors and progress go to the
 * TextReporter listener only when one is set.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

/** Symmetric cipher front end that forwards its settings and operations to a BufferSpec
  and reports errors and progress to an optional listener. */
public class SymmetricCipher6 implements SymmetricCipher
{
    /**
     * Assigned once in the constructor; the accessors below use it with no null check, only close
     * checks.
     */
    private BufferSpec cipher = null;
    private TextReporter listener = null;

    /** Creates a cipher in CBC mode with PKCS7 padding and empty key, IV and text. */
    public SymmetricCipher6() { this(null); }

    /** Creates a cipher in CBC mode with PKCS7 padding and empty key, IV and text. */
    public SymmetricCipher6(TextReporter userListener)
    {
        // A null listener leaves the field null, so notifyError and notifyProgress then do
        // nothing.
        if (userListener!=null) { listener=userListener; }
        try {
            cipher = new BufferSpec(this, this);
    // initializing stays true while the defaults are applied and is cleared after the try block
    // even if a setter threw and was caught; auto-reset is turned off.
    cipher.initializing=true;
    cipher.setAutoReset(false);
            cipher.setMode(SymmetricCipher6.ModeCbc);
            // IV string, key, IV and plain text all start empty rather than null.
            cipher.setIvString("");
            cipher.setKey(new byte[0]);
            cipher.setIv(new byte[0]);
            cipher.setPlainText(new byte[0]);
            cipher.setEncodingName("");
            cipher.setDataString("");
            cipher.setFlag(false);
            cipher.setPaddingMode(SymmetricCipher6.PaddingPkcs7);
            cipher.setSecondaryFlag(false);
        }
        catch(PgpException ex) { }
        cipher.initializing=false;

    }

    /**
     * Can be replaced at any time; passing null turns reporting off.
     */
    public void setListener(TextReporter value) {
        listener = value;
    }

    /**
     * Mode constants run 0 to 5 and then 7; getModeName throws for any other value, such as 6.
     */
    public static final int ModeCbc = 0;

    public static final int ModeEcb = 1;

	public static final int ModeOfb = 2;

    public static final int ModeCfb = 3;
    
    public static final int ModeCts = 4;

   public static final int Mode8Ofb = 5;

   public static final int Mode8Cfb = 7;
        
    /**
     * Padding constants run 0 to 4; getPaddingName throws for any other value.
     */
    public static final int PaddingPkcs7 = 0;

    public static final int PaddingZeros = 1;

    public static final int PaddingNone = 2;

    public static final int PaddingAnsiX923 = 3;

    public static final int PaddingIso10126 = 4;

    public int getMode() { return cipher.getMode(); }

    /**
     * A mode with no name in this switch raises PgpException, which reaches the caller wrapped in
     * WrappedRuntimeException.
     */
    public String getModeName()
    {
        try {
            int mode = getMode();
            switch (mode) {
                case ModeCbc:
                    return "CBC";
                case ModeEcb:
                    return "ECB";
                case ModeOfb:
                    return "OFB";
                case ModeCfb:
                    return "CFB";
                case ModeCts:
                    return "CTS";
                case Mode8Ofb:
                    return "8OFB";
                case Mode8Cfb:
                    return "8CFB";
                default:
                    throw new PgpException("The Enum value '" + mode + "' is invalid.");
            }
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Any int is passed through; whether it is accepted is left to BufferSpec.setMode.
     */
    public void setMode(int value)
    {   try {
            cipher.setMode(value);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Matches case-insensitively, so "cbc" selects ModeCbc; null or an unknown name throws before
     * any mode is changed.
     */
    public void setModeName(String value)
    {
        try {
            if (value==null) { throw new PgpException("The Enum string value can't be null."); }
            if (value.equalsIgnoreCase("CBC")) { setMode(ModeCbc); }
            else if (value.equalsIgnoreCase("ECB")) { setMode(ModeEcb); }
            else if (value.equalsIgnoreCase("OFB")) { setMode(ModeOfb); }
            else if (value.equalsIgnoreCase("CFB")) { setMode(ModeCfb); }
            else if (value.equalsIgnoreCase("CTS")) { setMode(ModeCts); }
            else if (value.equalsIgnoreCase("8OFB")) { setMode(Mode8Ofb); }
            else if (value.equalsIgnoreCase("8CFB")) { setMode(Mode8Cfb); }
            else { throw new PgpException("The Enum string value '" + value + "' is invalid.");}
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getIvString() { return cipher.getIvString(); }

    public void setIvString(String value)
    {   try {
            cipher.setIvString(value);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getKey() { return cipher.getKey(); }

    public void setKey(byte[] value)
    {   try {
            // Cloning keeps later changes to the caller's array from reaching the key held by the
            // cipher; null is passed on as null.
            cipher.setKey(value!=null ? (byte[])value.clone() : null);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setKey(byte[] value, int first, int count)
    {   try {
            // The first/count range is cut out by ByteUtils.copyRange before the key is set.
            byte[] chunk = ByteUtils.copyRange(value, first, count);
            cipher.setKey(chunk);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setKeyString(String value)
    {   try {
            // Conversion reads isHexEncoded at call time, so the same string can give different
            // key bytes if that setting changes first.
            cipher.setKey(ByteUtils.toBytes(value,cipher.isHexEncoded()));
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getIv() { return cipher.getIv(); }

    public void setIv(byte[] value)
    {   try {
            cipher.setIv(value!=null ? (byte[])value.clone() : null);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setIv(byte[] value, int first, int count)
    {   try {
            byte[] chunk = ByteUtils.copyRange(value, first, count);
            cipher.setIv(chunk);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Like setKeyString, the result depends on isHexEncoded at the moment of the call.
     */
    public void setIvFromString(String value)
    {   try {
            cipher.setIv(ByteUtils.toBytes(value,cipher.isHexEncoded()));
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getPlainText() { return cipher.getPlainText(); }

    public void setPlainText(byte[] value)
    {   try {
            cipher.setPlainText(value!=null ? (byte[])value.clone() : null);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setPlainText(byte[] value, int first, int count)
    {   try {
            byte[] chunk = ByteUtils.copyRange(value, first, count);
            cipher.setPlainText(chunk);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setPlainTextString(String value)
    {   try {
            cipher.setPlainText(ByteUtils.toBytes(value,cipher.isHexEncoded()));
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getEncodingName() { return cipher.getEncodingName(); }

    public void setEncodingName(String value)
    {   try {
            cipher.setEncodingName(value);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getDataString() { return cipher.getDataString(); }

    public void setDataString(String value)
    {   try {
            cipher.setDataString(value);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getOutput() { return cipher.getOutput(); }

    public boolean isFlagSet() { return cipher.isFlagSet(); }

    public void setFlag(boolean value)
    {   try {
            cipher.setFlag(value);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public int getPaddingMode() { return cipher.getPaddingMode(); }

    /**
     * Mirrors getModeName: an unnamed padding value surfaces as WrappedRuntimeException.
     */
    public String getPaddingName() {
        try {
            int padding = getPaddingMode();
            switch (padding) {
                case PaddingPkcs7:
                    return "PKCS7";
                case PaddingZeros:
                    return "ZEROS";
                case PaddingNone:
                    return "NONE";
                case PaddingAnsiX923:
                    return "ANSIX923";
                case PaddingIso10126:
                    return "ISO10126";
                default:
                    throw new PgpException("The Enum value '" + padding + "' is invalid.");
            }
        } catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setPaddingMode(int value)
    {   try {
            cipher.setPaddingMode(value);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setPaddingName(String value)
    {
        try {
            if (value==null) { throw new PgpException("The Enum string value can't be null."); }
            // Case-insensitive like setModeName, so "iso10126" selects PaddingIso10126; null or an
            // unknown name throws.
            if (value.equalsIgnoreCase("PKCS7")) { setPaddingMode(PaddingPkcs7); }
            else if (value.equalsIgnoreCase("ZEROS")) { setPaddingMode(PaddingZeros); }
            else if (value.equalsIgnoreCase("NONE")) { setPaddingMode(PaddingNone); }
            else if (value.equalsIgnoreCase("ANSIX923")) { setPaddingMode(PaddingAnsiX923); }
            else if (value.equalsIgnoreCase("ISO10126")) { setPaddingMode(PaddingIso10126); }
            else { throw new PgpException("The Enum string value '" + value + "' is invalid.");}
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public boolean isSecondaryFlagSet() { return cipher.isSecondaryFlagSet(); }

    public void setSecondaryFlag(boolean value)
    {   try {
            cipher.setSecondaryFlag(value);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Hands the text to BufferSpec.transform and returns its result unchanged.
     */
    public String encryptString(String text)
    {   try {
            return cipher.transform(text);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void flush()
    {   try {
            cipher.flush();
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void begin()
    {
        try {
            // Forwards to the BufferSpec; flush and end forward the same way, with only exception
            // wrapping added here.
            cipher.begin();
        }
        catch (PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }

    }

    public void end()
    {   try {
            cipher.end();
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setInputStream(InputStream value)
    {   try {
            // Streams are handed straight to the BufferSpec with no wrapping here.
            cipher.setInputStream(value);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setOutputStream(OutputStream value)
    {   try {
            cipher.setOutputStream(value);
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void close()
    {   try {
            // Skips the call when no BufferSpec is held.
            if (cipher!=null) { cipher.close(); }
        }
        catch(PgpException ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Forwards an error code and name to listener.onLine; ignored when no listener is set.
     */
    public void notifyError(int errorNumber, String errorName)
    { if (listener!=null) { listener.onLine(errorNumber,errorName); } }

    /**
     * Forwards a progress value and percentage to listener.onCount when a listener is set.
     */
    public void notifyProgress(long value, int percent)
    { if (listener!=null) { listener.onCount(value,percent); } }

}
