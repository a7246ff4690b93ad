/*
 * Wraps a CipherEngine behind named properties and block and stream calls for symmetric encryption
 * and decryption. The constructor builds the engine with this object passed twice and loads
 * defaults; each later getter or setter forwards to one engine call, and every call that can raise
 * the checked PgpException rethrows it as a WrappedRuntimeException, so callers see only unchecked
 * errors. Status and progress reports that reach this object through StatusCallback3 are passed on
 * to the optional ValueSink4 listener.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

public class SymmetricCipher2 implements StatusCallback3
{
    private CipherEngine engine = null;
    private ValueSink4 listener = null;

    public SymmetricCipher2()
    {
        this(null);
    }

    /**
     * The defaults (MODE_CBC, empty key, IV and input, empty text values, PADDING_PKCS7 and three
     * false flags) are applied between engine.ah = true and engine.ah = false; a PgpException from
     * any of them is discarded, so the defaults after it are skipped and construction still
     * returns.
     */
    public SymmetricCipher2(ValueSink4 listener)
    {
        this.listener = listener;
        try
        {
            engine = new CipherEngine(this, this);
            engine.ah = true;
            engine.i(false);

            engine.a(MODE_CBC);
            engine.a("");

            engine.c(new byte[0]);
            engine.a(new byte[0]);
            engine.b(new byte[0]);

            engine.c("");
            engine.b("");


            engine.b(false);
            engine.b(PADDING_PKCS7);
            engine.a(false);
        }
        catch (PgpException ex)
        {
        }
        engine.ah = false;
    }

    public void setListener(ValueSink4 value)
    {
        listener = value;
    }

    /**
     * Mode codes; 6 is not assigned, so it, like any other unlisted code, makes getModeName throw.
     */
    public static final int
        MODE_CBC = 0,
        MODE_ECB = 1,
        MODE_OFB = 2,
        MODE_CFB = 3,
        MODE_CTS = 4,
        MODE_8OFB = 5,
        MODE_8CFB = 7;

    public int getMode()
    {
        return engine.c();
    }

    /**
     * Maps the engine's mode code to its name; an unknown code throws WrappedRuntimeException.
     */
    public String getModeName()
    {
        try
        {
            int _n = getMode();
            switch (_n)
            {
                case MODE_CBC: return "CBC";
                case MODE_ECB: return "ECB";
                case MODE_OFB: return "OFB";
                case MODE_CFB: return "CFB";
                case MODE_CTS: return "CTS";
                case MODE_8OFB: return "8OFB";
                case MODE_8CFB: return "8CFB";
                default:
                    throw new PgpException("The Enum value '" + _n + "' is invalid.");
            }
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setMode(int value)
    {
        try
        {
            engine.a(value);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Names match without regard to case, so "cbc" selects MODE_CBC; a null or unknown name throws
     * WrappedRuntimeException wrapping a PgpException.
     */
    public void setModeName(String value)
    {
        try
        {
            if (value == null) throw new PgpException("The Enum string value can't be null.");
            if (value.equalsIgnoreCase( "CBC" )) setMode(MODE_CBC);
            else if (value.equalsIgnoreCase( "ECB" )) setMode(MODE_ECB);
            else if (value.equalsIgnoreCase( "OFB" )) setMode(MODE_OFB);
            else if (value.equalsIgnoreCase( "CFB" )) setMode(MODE_CFB);
            else if (value.equalsIgnoreCase( "CTS" )) setMode(MODE_CTS);
            else if (value.equalsIgnoreCase( "8OFB" )) setMode(MODE_8OFB);
            else if (value.equalsIgnoreCase( "8CFB" )) setMode(MODE_8CFB);

            else throw new PgpException("The Enum string value '" + value + "' is invalid.");
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getKeyText()
    {
        return engine.i();
    }

    /**
     * engine.a is overloaded: a String here, an int in setMode, a byte array in setIv, a boolean
     * in setFinalized and a stream in the stream setters, so changing an argument's type would
     * select a different engine call.
     */
    public void setKeyText(String value)
    {
        try
        {
            engine.a(value);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getKey()
    {
        return engine.g();
    }

    /**
     * Passes a clone of value, so later changes to the caller's array do not reach the engine;
     * null is passed on as null. setIv and setInputBuffer follow the same rule.
     */
    public void setKey(byte[] value)
    {
        try
        {
            engine.c(value != null ? (byte[])value.clone() : null);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * The range setters for key, IV and input take their bytes through ByteUtils.copyRange instead
     * of cloning.
     */
    public void setKeyRange( byte[] bufin, int offset, int length)
    {
        try
        {
            engine.c(ByteUtils.copyRange(bufin, offset, length));
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Converts value with ByteUtils.b, giving it engine.ah() as the second argument; the IV and
     * input string setters do the same.
     */
    public void setKeyFromString(String value)
    {
        try
        {
            engine.c(ByteUtils.b(value, engine.ah()));
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getIv()
    {
        return engine.a();
    }

    public void setIv(byte[] value)
    {
        try
        {
            engine.a(value != null ? (byte[])value.clone() : null);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setIvRange( byte[] bufin, int offset, int length)
    {
        try
        {
            engine.a(ByteUtils.copyRange(bufin, offset, length));
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setIvFromString(String value)
    {
        try
        {
            engine.a(ByteUtils.b(value, engine.ah()));
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getInputBuffer()
    {
        return engine.b();
    }

    public void setInputBuffer(byte[] value)
    {
        try
        {
            engine.b(value != null ? (byte[])value.clone() : null);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setInputRange( byte[] bufin, int offset, int length)
    {
        try
        {
            engine.b(ByteUtils.copyRange(bufin, offset, length));
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setInputFromString(String value)
    {
        try
        {
            engine.b(ByteUtils.b(value, engine.ah()));
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getPaddingText()
    {
        return engine.p();
    }

    public void setPaddingText(String value)
    {
        try
        {
            engine.c(value);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public String getIvText()
    {
        return engine.j();
    }

    public void setIvText(String value)
    {
        try
        {
            engine.b(value);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] getOutputBuffer()
    {
        return engine.h();
    }

    public boolean isEncrypting()
    {
        return engine.m();
    }

    /**
     * engine.b is overloaded as well: a boolean here, an int in setPadding, a String in setIvText
     * and a byte array in setInputBuffer.
     */
    public void setEncrypting(boolean value)
    {
        try
        {
            engine.b(value);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Padding codes 0 to 4; any other code makes getPaddingName throw.
     */
    public static final int
        PADDING_PKCS7 = 0,
        PADDING_ZEROS = 1,
        PADDING_NONE = 2,
        PADDING_ANSIX923 = 3,
        PADDING_ISO10126 = 4;

    public int getPadding()
    {
        return engine.d();
    }

    public String getPaddingName()
    {
        try
        {
            int _n = getPadding();
            switch (_n)
            {
                case PADDING_PKCS7: return "PKCS7";
                case PADDING_ZEROS: return "ZEROS";
                case PADDING_NONE: return "NONE";
                case PADDING_ANSIX923: return "ANSIX923";
                case PADDING_ISO10126: return "ISO10126";
                default:
                    throw new PgpException("The Enum value '" + _n + "' is invalid.");
            }
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setPadding(int value)
    {
        try
        {
            engine.b(value);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Case-insensitive like setModeName; a null or unknown name throws WrappedRuntimeException.
     */
    public void setPaddingName(String value)
    {
        try
        {
            if (value == null) throw new PgpException("The Enum string value can't be null.");
            if (value.equalsIgnoreCase( "PKCS7" )) setPadding(PADDING_PKCS7);
            else if (value.equalsIgnoreCase( "ZEROS" )) setPadding(PADDING_ZEROS);
            else if (value.equalsIgnoreCase( "NONE" )) setPadding(PADDING_NONE);
            else if (value.equalsIgnoreCase( "ANSIX923" )) setPadding(PADDING_ANSIX923);
            else if (value.equalsIgnoreCase( "ISO10126" )) setPadding(PADDING_ISO10126);

            else throw new PgpException("The Enum string value '" + value + "' is invalid.");
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public boolean isFinalized()
    {
        return engine.l();
    }

    public void setFinalized(boolean value)
    {
        try
        {
            engine.a(value);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }


    public String decryptString(String ins)
    {
        try
        {
            return engine.N(ins);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void reset()
    {
        try
        {
            engine.y();
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] encryptBlock(byte[] bufin, boolean lastBuff)
    {
        try
        {
            return engine.b(bufin, lastBuff);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void finishEncrypt()
    {
        try
        {
            engine.x();
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public byte[] decryptBlock(byte[] bufin, boolean lastBuff)
    {
        try
        {
            return engine.a(bufin, lastBuff);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void finishDecrypt()
    {
        try
        {
            engine.z();
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setInputStream(InputStream value)
    {
        try
        {
            engine.a(value);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    public void setOutputStream(OutputStream value)
    {
        try
        {
            engine.a(value);
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Does nothing when engine is null.
     */
    public void flush()
    {
        try
        {
            if (engine != null)
            {
                engine.ae();
            }
        }
        catch (PgpException ex)
        {
            throw new WrappedRuntimeException(ex);
        }
    }

    /**
     * Without a listener, status codes and progress reports are dropped.
     */
    public void onStatus(int code, String description)
    {
        if (listener != null) listener.onCode(code, description);
    }

    public void onProgress(long pos, int percentage)
    {
        if (listener != null) listener.onOffset(pos, percentage);
    }
}
