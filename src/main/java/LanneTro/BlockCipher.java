/*
 * Wraps a TypedPair engine so callers can set up and run a block cipher without handling checked
 * exceptions. Most getters read straight from the engine. Most setters and operations forward to
 * it and rethrow any EncodingException as WrappedRuntimeException. Mode and padding are stored as
 * int codes, and the name getters and setters translate between those codes and fixed strings. The
 * constructor writes defaults while the engine's initializing flag is raised. Error and progress
 * notifications are passed to an optional ReportSink.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

public class BlockCipher implements Cipher
{
  
  //----------------------------------------------------------------------------------------------
  public static final int MODE_CBC = 0;//Cipher Block Chaining
  public static final int MODE_ECB = 1;//Electronic Code Book
  public static final int MODE_OFB = 2;//Output Feedback
  public static final int MODE_CFB = 3;//Cipher Feedback
  public static final int MODE_CTS = 4;//Ciphertext Stealing
  public static final int MODE_8OFB = 5;//8-bit Output Feedback
  public static final int MODE_8CFB = 7;//8-bit Cipher Feedback

  //----------------------------------------------------------------------------------------------
  public static final int PADDING_PKCS7 = 0;
  public static final int PADDING_ZEROS = 1;
  public static final int PADDING_NONE = 2;
  public static final int PADDING_ANSIX923 = 3;
  public static final int PADDING_ISO10126 = 4;

  //----------------------------------------------------------------------------------------------
  private TypedPair engine = null;
  /**
   * May be null, and then notifyError and notifyProgress drop their events.
   */
  private ReportSink listener = null;
  //----------------------------------------------------------------------------------------------
  public BlockCipher()
  {
    this(null);
  }

  //----------------------------------------------------------------------------------------------
  public BlockCipher(ReportSink listener)
  {
    this.listener = listener;
    try
    {
      engine = new TypedPair(this, this);
      // The flag stays raised while the defaults below are written and is cleared after the try
      // block even if a setter threw, because the catch swallows the exception.
      engine.initializing = true;
      engine.setStateFlag(false);
      // Defaults are CBC mode, empty IV, key and salt arrays and texts, no authentication, PKCS7
      // padding and decrypting direction.
      engine.setMode(MODE_CBC);
      engine.setIvText("");
      engine.setIv(new byte[0]);
      engine.setKey(new byte[0]);
      engine.setSalt(new byte[0]);
      engine.setPaddingText("");
      engine.setSaltText("");
      engine.setAuthenticated(false);
      engine.setPadding(PADDING_PKCS7);
      engine.setEncrypting(false);
    }
    catch (EncodingException ex)
    {
    }
    engine.initializing = false;
  }
  public void setListener(ReportSink notifier)
  {
    // Replacing the listener only affects events raised after this call.
    listener = notifier;
  }

  public int getMode()
  {
    return engine.getMode();
  }

  public String getModeName()
  {
    try
    {
      // For example, a stored mode of 4 returns "CTS"; 6 or any other unlisted code falls through
      // the switch.
      int mode = getMode();
      switch (mode)
      {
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
      // Reached only when no case matched; the catch below turns it into an unchecked exception.
      throw new EncodingException("The Enum value '" + mode + "' is invalid.");
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setMode(int value)
  {
    try
    {
      // The engine may reject the value with an EncodingException, which reaches the caller
      // wrapped.
      engine.setMode(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setModeName(String value)
  {
    try
    {
      // Null is rejected first so the equalsIgnoreCase calls below never see it.
      if (value == null)
        throw new EncodingException("The Enum string value can't be null.");
      // Matching ignores case, so "cbc" and "Cbc" both select MODE_CBC; each branch goes through
      // setMode, so the engine still validates the code.
      if (value.equalsIgnoreCase("CBC"))
        setMode(MODE_CBC);
      else
        if (value.equalsIgnoreCase("ECB"))
          setMode(MODE_ECB);
        else
          if (value.equalsIgnoreCase("OFB"))
            setMode(MODE_OFB);
          else
            if (value.equalsIgnoreCase("CFB"))
              setMode(MODE_CFB);
            else
              if (value.equalsIgnoreCase("CTS"))
                setMode(MODE_CTS);
              else
                if (value.equalsIgnoreCase("8OFB"))
                  setMode(MODE_8OFB);
                else
                  if (value.equalsIgnoreCase("8CFB"))
                    setMode(MODE_8CFB);
                  else
                    throw new EncodingException("The Enum string value '" + value + "' is invalid.");
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public String getIvText()
  {
    return engine.getIvText();
  }

  public void setIvText(String value)
  {
    try
    {
      engine.setIvText(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] getIv()
  {
    return engine.getIv();
  }

  public void setIv(byte[] value)
  {
    try
    {
      // The clone means later changes to the caller's array do not reach the engine; null is
      // passed on as null.
      engine.setIv(value != null ? (byte[])value.clone() : null);

    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setIvRange(byte[] value, int offset, int count)
  {
    try
    {
      // Only the count bytes starting at offset are passed, after ByteUtils.copyRange takes them
      // from value.
      engine.setIv(ByteUtils.copyRange(value, offset, count));
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setIvFromText(String text)
  {
    try
    {
      // The text is decoded with the engine's current hex flag, so the same text can yield
      // different bytes depending on isHex at call time.
      engine.setIv(ByteUtils.decodeText(text, engine.isHex()));
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] getKey()
  {
    return engine.getKey();
  }

  public void setKey(byte[] value)
  {
    try
    {
      // Cloned for the same reason as in setIv; null passes through unchanged.
      engine.setKey(value != null ? (byte[])value.clone() : null);

    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setKeyRange(byte[] value, int offset, int count)
  {
    try
    {
      engine.setKey(ByteUtils.copyRange(value, offset, count));
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setKeyFromText(String text)
  {
    try
    {
      // Decoded with the engine's hex flag, as in setIvFromText.
      engine.setKey(ByteUtils.decodeText(text, engine.isHex()));
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] getSalt()
  {
    return engine.getSalt();
  }

  public void setSalt(byte[] value)
  {
    try
    {
      // Cloned as in setIv; null passes through unchanged.
      engine.setSalt(value != null ? (byte[])value.clone() : null);

    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }
  public void setSaltRange(byte[] value, int offset, int count)
  {
    try
    {
      engine.setSalt(ByteUtils.copyRange(value, offset, count));
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }
  public void setSaltFromText(String text)
  {
    try
    {
      // Decoded with the engine's hex flag, as in setIvFromText.
      engine.setSalt(ByteUtils.decodeText(text, engine.isHex()));
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public String getPaddingText()
  {
    return engine.getPaddingText();
  }

  public void setPaddingText(String value)
  {
    try
    {
      engine.setPaddingText(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public String getSaltText()
  {
    return engine.getSaltText();
  }

  public void setSaltText(String value)
  {
    try
    {
      engine.setSaltText(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] getMac()
  {
    return engine.getMac();
  }

  public boolean isAuthenticated()
  {
    return engine.isAuthenticated();
  }
  public void setAuthenticated(boolean value)
  {
    try
    {
      engine.setAuthenticated(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public int getPadding()
  {
    return engine.getPadding();
  }

  public String getPaddingName()
  {
    try
    {
      int padding = getPadding();
      // For example, a stored padding of 3 returns "ANSIX923"; any code outside 0 to 4 throws.
      switch (padding)
      {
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
      throw new EncodingException("The Enum value '" + padding + "' is invalid.");
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setPadding(int value)
  {
    try
    {
      engine.setPadding(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setPaddingName(String value)
  {
    try
    {
      if (value == null)
        throw new EncodingException("The Enum string value can't be null.");
      // Matching ignores case, and each branch goes through setPadding, so the engine validates
      // the code.
      if (value.equalsIgnoreCase("PKCS7"))
        setPadding(PADDING_PKCS7);
      else
        if (value.equalsIgnoreCase("ZEROS"))
          setPadding(PADDING_ZEROS);
        else
          if (value.equalsIgnoreCase("NONE"))
            setPadding(PADDING_NONE);
          else
            if (value.equalsIgnoreCase("ANSIX923"))
              setPadding(PADDING_ANSIX923);
            else
              if (value.equalsIgnoreCase("ISO10126"))
                setPadding(PADDING_ISO10126);
              else
                throw new EncodingException("The Enum string value '" + value + "' is invalid.");
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public boolean isEncrypting()
  {
    return engine.isEncrypting();
  }

  public void setEncrypting(boolean value)
  {
    try
    {
      engine.setEncrypting(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public String encryptText(String value)
  {
    try
    {
      return engine.encryptText(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void finishBlock()
  {
    try
    {
      engine.finishBlock();
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  //----------------------------------------------------------------------------------------------
  public byte[] processBytes(byte[] buffer, boolean lastBlock)
  {
    try
    {
      // lastBlock tells the engine whether this buffer ends the input.
      return engine.processBytes(buffer, lastBlock);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void resetCipher()
  {
    try
    {
      engine.resetCipher();
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] transformBytes(byte[] buffer, boolean lastBlock)
  {
    try
    {
      return engine.transformBytes(buffer, lastBlock);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void beginStream()
  {
    try
    {
      engine.beginStream();
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void attachInput(InputStream value)
  {
    try
    {
      engine.attachInput(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void attachOutput(OutputStream value)
  {
    try
    {
      engine.attachOutput(value);
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void close()
  {
    try
    {
      // The null check lets close run even if the engine was never assigned.
      if (engine != null)
        engine.close();
    }
    catch (EncodingException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  //----------------------------------------------------------------------------------------------
  public void notifyError(int code, String description)
  {
    // Errors are forwarded only when a listener is set; otherwise they are dropped.
    if (listener != null)
      listener.report(code, description);
  }

//----------------------------------------------------------------------------------------------
  public void notifyProgress(long position, int tag)
  {
    // Progress is forwarded only when a listener is set.
    if (listener != null)
      listener.progress(position, tag);
  }
}
