/*
 * Wraps an ObjectPair engine behind a property-style API. Each setter forwards to an engine
 * setter, and any PgpException the engine throws is rethrown unchecked as WrappedRuntimeException.
 * Mode and padding can be read or set either as int constants or as case-insensitive names that
 * map one-to-one onto those constants. The engine is built with this object as both of its
 * callbacks, so its reports arrive at onMessage and onCount and go on to the optional listener.
 * Byte arrays passed to the whole-array setters are cloned before the engine sees them.
 */
package LanneTro;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a cipher engine and exposes its mode, padding and key settings.
 */
public class Cipher2 implements ValueListener {

  /**
   * Cipher mode codes stored by the engine; getModeName and setModeName translate between each
   * code and its name.
   */
  public final static int MODE_CBC = 0;
  public final static int MODE_ECB = 1;
  public final static int MODE_OFB = 2;
  public final static int MODE_CFB = 3;
  public final static int MODE_CTS = 4;
  public final static int MODE_8OFB = 5;
  public final static int MODE_GCM = 6;
  public final static int MODE_8CFB = 7;

  /**
   * Padding codes, translated by getPaddingName and setPaddingName in the same way.
   */
  public final static int PAD_PKCS7 = 0;
  public final static int PAD_ZEROS = 1;
  public final static int PAD_NONE = 2;
  public final static int PAD_ANSIX923 = 3;
  public final static int PAD_ISO10126 = 4;

  private ObjectPair engine = null;
  private ErrorListener3 listener = null;

  public Cipher2() {
    this(null);
  }

  /**
   * The listener may be null; engine reports are then dropped.
   */
  public Cipher2(ErrorListener3 listener) {
    this.listener = listener;

    try {
      // This instance is passed twice so that the engine reports back through onMessage and
      // onCount.
      engine = new ObjectPair(this, this);
      // initializing is set while the defaults are applied, so the engine can tell setup apart
      // from user changes.
      engine.initializing = true;
      // Defaults are CBC mode and PKCS7 padding, with an empty key, IV and input data, empty
      // strings and false flags.
      engine.setForceSecurityApi(false);
      engine.setCipherMode(MODE_CBC);
      engine.setInputFile("");
      engine.setIv(new byte[0]);
      engine.setKey(new byte[0]);
      engine.setInputData(new byte[0]);
      engine.setDigestPassword("");
      engine.setOutputFile("");
      engine.setOverwrite(false);
      engine.setPaddingMode(PAD_PKCS7);
      engine.setUseHex(false);
    } catch (PgpException e) {
      // Ignore
    }
    // This is cleared outside the try, so the flag drops even when a default threw and the
    // remaining defaults were skipped.
    engine.initializing = false;
  }

  public void setListener(ErrorListener3 listener) {
    this.listener = listener;
  }

  public int getModeValue() {
    return engine.getCipherMode();
  }

  /**
   * An engine value outside the eight codes, for example 9, raises a PgpException, which leaves
   * this method wrapped as an unchecked exception.
   */
  public String getModeName() {
    try {
      int modeValue = getModeValue();
      switch (modeValue) {
        case MODE_CBC: return "CBC";
        case MODE_ECB: return "ECB";
        case MODE_OFB: return "OFB";
        case MODE_CFB: return "CFB";
        case MODE_CTS: return "CTS";
        case MODE_8OFB: return "8OFB";
        case MODE_GCM: return "GCM";
        case MODE_8CFB: return "8CFB";
        default: throw new PgpException("The Enum value '" + modeValue + "' is invalid.");
      }
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public void setModeValue(int mode) {
    try {
      engine.setCipherMode(mode);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Matching ignores case, so 'cbc' selects MODE_CBC; a null or unknown name throws a wrapped
   * exception before any setter runs.
   */
  public void setModeName(String mode) {
    try {
      if (mode == null)
        throw new PgpException("The Enum string value can't be null.");
      else if (mode.equalsIgnoreCase("CBC"))
        setModeValue(MODE_CBC);
      else if (mode.equalsIgnoreCase("ECB"))
        setModeValue(MODE_ECB);
      else if (mode.equalsIgnoreCase("OFB"))
        setModeValue(MODE_OFB);
      else if (mode.equalsIgnoreCase("CFB"))
        setModeValue(MODE_CFB);
      else if (mode.equalsIgnoreCase("CTS"))
        setModeValue(MODE_CTS);
      else if (mode.equalsIgnoreCase("8OFB"))
        setModeValue(MODE_8OFB);
      else if (mode.equalsIgnoreCase("GCM"))
        setModeValue(MODE_GCM);
      else if (mode.equalsIgnoreCase("8CFB"))
        setModeValue(MODE_8CFB);
      else
        throw new PgpException("The Enum string value '" + mode + "' is invalid.");
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public String getKeyString() {
    return engine.getInputFile();
  }

  public void setKeyString(String input) {
    try {
      engine.setInputFile(input);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public byte[] getKeyBytes() {
    return engine.getKey();
  }

  public void setIvBytes(byte[] input) {
    try {
      // The array is cloned so that later changes to the caller's array cannot reach the engine;
      // null is passed through as null.
      engine.setIv(input == null ? null : input.clone());
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }
  /**
   * ByteUtils.copyRange takes length bytes starting at offset, so only that slice reaches the
   * engine.
   */
  public void setIvBytes(byte[] input, int offset, int length){
      try{
          engine.setIv(ByteUtils.copyRange(input, offset, length));
      }
      catch(PgpException e){
          throw new WrappedRuntimeException(e);
      }
  }

  /**
   * The text is turned into bytes with the charset the engine reports at the time of the call.
   */
  public void setIvString(String input) {
    try {
      engine.setIv(ByteUtils.encodeText(input, engine.getCharset()));
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public byte[] getIvBytes() {
    return engine.getIv();
  }

  /**
   * As with the IV, the array is cloned before it is handed over, and null stays null.
   */
  public void setKeyBytes(byte[] input) {
    try {
      engine.setKey(input == null ? null : input.clone());
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }
  public void setKeyBytes(byte[] input, int offset, int length)
  {
      try{
          engine.setKey(ByteUtils.copyRange(input, offset, length));
      } catch (PgpException e)
      {
          throw new WrappedRuntimeException(e);
      }
  }

  public void setIvText(String input) {
    try {
      engine.setKey(ByteUtils.encodeText(input, engine.getCharset()));
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public byte[] getSaltBytes() {
    return engine.getInputData();
  }

  public void setSaltBytes(byte[] input) {
    try {
      engine.setInputData(input == null ? null : input.clone());
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public void setSaltBytes(byte[] input, int offset, int length)
  {
      try{
          engine.setInputData(ByteUtils.copyRange(input, offset, length));
      }
      catch(PgpException e)
      {
          throw new WrappedRuntimeException(e);
      }
  }


  /**
   * The text is encoded with the engine's current charset, as in setIvString.
   */
  public void setSaltText(String input) {
    try {
      engine.setInputData(ByteUtils.encodeText(input, engine.getCharset()));
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public String getPassword() {
    return engine.getDigestPassword();
  }

  public void setPassword(String input) {
    try {
      engine.setDigestPassword(input);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public String getAuthData() {
    return engine.getOutputFile();
  }

  public void setAuthData(String input) {
    try {
      engine.setOutputFile(input);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public byte[] getMacBytes() {
    return engine.getOutput();
  }

  public boolean isPersistent() {
    return engine.isOverwrite();
  }

  public void setPersistent(boolean input) {
    try {
      engine.setOverwrite(input);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public int getPaddingValue() {
    return engine.getPaddingMode();
  }

  /**
   * This works like getModeName: an unknown padding value is thrown as a wrapped exception.
   */
  public String getPaddingName() {
    try {
      int paddingValue = getPaddingValue();
      switch (paddingValue) {
        case PAD_PKCS7: return "PKCS7";
        case PAD_ZEROS: return "ZEROS";
        case PAD_NONE: return "NONE";
        case PAD_ANSIX923: return "ANSIX923";
        case PAD_ISO10126: return "ISO10126";
        default: throw new PgpException("The Enum value '" + paddingValue + "' is invalid.");
      }
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public void setPaddingValue(int input) {
    try {
      engine.setPaddingMode(input);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Matching ignores case; a null or unrecognised name throws a wrapped exception and leaves the
   * padding unchanged.
   */
  public void setPaddingName(String input) {
    try {
      if (input == null)
        throw new PgpException("The Enum string value can't be null.");
      else if (input.equalsIgnoreCase("PKCS7"))
        setPaddingValue(PAD_PKCS7);
      else if (input.equalsIgnoreCase("ZEROS"))
        setPaddingValue(PAD_ZEROS);
      else if (input.equalsIgnoreCase("NONE"))
        setPaddingValue(PAD_NONE);
      else if (input.equalsIgnoreCase("ANSIX923"))
        setPaddingValue(PAD_ANSIX923);
      else if (input.equalsIgnoreCase("ISO10126"))
        setPaddingValue(PAD_ISO10126);
      else
        throw new PgpException("The Enum string value '" + input + "' is invalid.");
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public boolean isEnabled() {
    return engine.isUseHex();
  }

  public void setEnabled(boolean isEnabled) {
    try {
      engine.setUseHex(isEnabled);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public String transformText(String input) {
    try {

      return engine.getProperty(input);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * initialize and reset both call engine.reset(), so the two behave the same way.
   */
  public void initialize() {
    try {
      engine.reset();
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * isFinished is forwarded with each chunk, and the engine's output for that chunk is returned.
   */
  public byte[] encryptBytes(byte[] input, boolean isFinished) {
    try {
      return engine.encrypt(input, isFinished);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Runs the engine's no-argument encrypt; nothing is returned to the caller.
   */
  public void finish() {
    try {
      engine.encrypt();
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public byte[] decryptBytes(byte[] input, boolean isFinished) {
    try {
      return engine.decrypt(input, isFinished);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public void reset() {
    try {
      engine.reset();
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public void setInputStream(InputStream is) {
    try {
      engine.setInputStream(is);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  public void setOutputStream(OutputStream os) {
    try {
      engine.setOutputStream(os);
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * The null check lets dispose run on an instance whose engine was never set; the field itself is
   * left as it is.
   */
  public void dispose() {
    try {
      if (engine != null) {
        engine.close();
      }
    } catch (PgpException e) {
      throw new WrappedRuntimeException(e);
    }
  }

  /**
   * Engine callback, forwarded only when a listener is set and dropped otherwise.
   */
  public void onMessage(int byteIndex, String message) {
    if (listener != null)
      listener.reportError(byteIndex, message);
  }

  /**
   * Progress callback, forwarded under the same rule as onMessage.
   */
  public void onCount(long byteIndex, int bytesDone) {
    if (listener != null)
      listener.reportCount(byteIndex, bytesDone);
  }

}
