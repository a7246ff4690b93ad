/*
 * Exposes a Poly1305Stream engine through methods that throw no checked exceptions: each call that
 * can raise PgpException rethrows it wrapped in WrappedRuntimeException. The wrapper registers
 * itself as the engine's event sink and forwards status and progress events to an optional
 * EventHandler, which can be replaced at any time. A typical use sets the key and the input (as
 * bytes, a string or a stream), then calls processStream or processBytes and reads the output and
 * the MAC.
 */
package LanneTro;

import java.io.InputStream;

/**
 * Wrapper around a Poly1305Stream engine that rethrows its errors
 * as unchecked exceptions and forwards its events to a listener.
 */
public class BlobWrapper
  implements ProgressListener4
{
  private Poly1305Stream engine = null;
  /**
   * May stay null; notifyStatus and notifyProgress drop events while it is.
   */
  private EventHandler listener = null;

  public BlobWrapper()
  {
    this(null);
  }

  public BlobWrapper(EventHandler notices)
  {
    listener = notices;
    try
    {
      // The wrapper is passed for both of the engine's callback parameters, so engine events
      // arrive at notifyStatus or notifyProgress below.
      engine = new Poly1305Stream(this, this);
      // The flag stays true while the defaults are applied: text mode off, encrypting on, and
      // empty key and input. It is cleared after the try block, so it is reset even when a setter
      // throws.
      engine.initializing = true;
      engine.setHexMode(false);
      engine.setEncrypting(true);
      engine.setKeyText("");
      engine.setKeyBytes(new byte[0]);
      engine.setInputBytes(new byte[0]);
    }
    catch (PgpException ex)
    {
    }
    engine.initializing = false;
  }

  public void setListener(EventHandler notices)
  {
    listener = notices;
  }

  public boolean isEncrypting()
    { return engine.isEncrypting(); }

  public void setEncrypting(boolean mode)
  {
    try
    {
      engine.setEncrypting(mode);
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public String getKeyText()
    { return engine.getKeyText(); }

  public void setKeyText(String value)
  {
    try
    {
      engine.setKeyText(value);
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] getOutputBytes()
    { return engine.getOutputBytes(); }

  public void setKeyBytes(byte[] buffer)
  {
    try
    {
      // The copy keeps later changes the caller makes to its array from reaching the engine; null
      // is passed through unchanged.
      if (buffer != null)
        buffer = buffer.clone();
      engine.setKeyBytes(buffer);
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setKeyBytes(byte[] buffer, int off, int len)
  {
    try
    {
      // Only the range of length len starting at off becomes the key, as cut by ByteUtils.slice.
      engine.setKeyBytes(ByteUtils.slice(buffer, off, len));
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setKeyString(String value)
  {
    try
    {
      // The string is turned into key bytes with the engine's current charset, so the same text
      // can yield different keys under different charsets.
      engine.setKeyBytes(ByteUtils.encode(value, engine.getCharset()));
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] getInputBytes()
    { return engine.getInputBytes(); }

  public void setInputBytes(byte[] value)
  {
    try
    {
      // Copied for the same reason as in setKeyBytes; null passes through.
      if (value != null)
        value = value.clone();
      engine.setInputBytes(value);
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setInputBytes(byte[] buffer, int off, int len)
  {
    try
    {
      engine.setInputBytes(ByteUtils.slice(buffer, off, len));
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setInputString(String value)
  {
    try
    {
      // Encoded with the engine's charset, as in setKeyString.
      engine.setInputBytes(ByteUtils.encode(value, engine.getCharset()));
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] getMac()
    { return engine.getMac(); }

  public void processStream()
  {
    try
    {
      engine.processStream();
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public byte[] processBytes(byte[] buffer, boolean terminal)
  {
    try
    {
      return engine.processBytes(buffer, terminal);
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public String getOutputString(String charset)
  {
    try
    {
      return engine.getOutputString(charset);
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void resetStream()
  {
    try
    {
      engine.resetStream();
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void setInputStream(InputStream stream)
  {
    try
    {
      engine.setInputStream(stream);
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void dispose()
  {
    try
    {
      // The null check lets dispose run even when no engine is held.
      if (engine != null)
        engine.dispose();
    }
    catch (PgpException ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }

  public void notifyStatus(int code,
                             String message)
  {
    // Without a listener, status events are dropped silently.
    if (listener != null)
      listener.notifyCode(code, message);
  }

  public void notifyProgress(long completed,
                               int total)
  {
    if (listener != null)
      listener.notifyPosition(completed, total);
  }

}
