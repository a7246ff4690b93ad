package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps StreamEncoder and turns its checked ProtocolException into DriverRuntimeException. It also
 * forwards the encoder's events and progress to an optional listener.
 */
public class EncoderWrapper implements IntCallback {
  /**
   * These constant values are also the algorithm codes that KeyContainer passes to
   * ByteUtils.encode. For example, 6 is MD5, 7 is SHA1, 8 is hex and 15 is SHA256.
   */
  public static final int ENCODING_UUENCODE = 0;
	/** Encoding format constant. */
	public static final int ENCODING_BASE_64 = 1;
	/** Encoding format constant. */
	public static final int ENCODING_QP = 2;
	/** Encoding format constant. */
	public static final int ENCODING_URL = 3;
	/** Encoding format constant. */
	public static final int ENCODING_JIS = 4;
	/** Encoding format constant. */
	public static final int ENCODING_YENCODE = 5;
	/** Encoding format constant. */
	public static final int ENCODING_MD5HASH = 6;
	/** Encoding format constant. */
	public static final int ENCODING_SHA1HASH = 7;
	/** Encoding format constant. */
	public static final int ENCODING_HEX = 8;
	/** Encoding format constant. */
	public static final int ENCODING_HTML = 9;
	/** Encoding format constant. */
	public static final int ENCODING_HMAC = 10;
	/** Encoding format constant. */
	public static final int ENCODING_UTF8 = 11;
	/** Encoding format constant. */
	public static final int ENCODING_UTF7 = 12;
	/** Encoding format constant. */
	public static final int ENCODING_BASE_32 = 13;
	/** Encoding format constant. */
	public static final int ENCODING_BASE_64URL = 14;
	/** Encoding format constant. */
	public static final int ENCODING_SHA256HASH = 15;

	/** The encoder instance to be used. */
  private StreamEncoder encoder = null;
  /** Callback to raise events and progress on. */
  private EncoderListener callback = null;

  /** Constructor. */
  public EncoderWrapper() {
    this(null);
  }

  /** Constructor. */
  public EncoderWrapper(EncoderListener callback) {
    this.callback = callback;
    try {
      this.encoder = new StreamEncoder(this, this);
      // The defaults are applied with configuring set to true, and any ProtocolException is
      // ignored so that construction cannot fail. The flag is cleared afterwards even if a setter
      // threw.
      this.encoder.configuring = true;
      this.encoder.setOptionEnabled(false);
      this.encoder.setText("");
      this.encoder.setLineBreak("");
      this.encoder.setCharset("");
      this.encoder.setEncodingType(0);
      this.encoder.setFileMode("0755");
      this.encoder.setStreaming(false);
      this.encoder.setLineCount(1);
    } catch(ProtocolException ex) {
    }
    this.encoder.configuring = false;
  }

  public void setCallback(EncoderListener callback) {
    this.callback = callback;
  }

  /**
   * Returns the binary data.
   */
  public byte[] getData() {
    return encoder.getData();
  }

  /**
   * Sets a copy of the byte[] data to be encoded or decoded.
   */
  public void setData(byte[] data) {
    try {
      // A clone is stored so that later changes to the caller's array do not change the input.
      // Null is passed through as null.
      encoder.setData(data != null? data.clone() : null);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /**
   * Sets the data to be encoded from a slice of the given array.
   */
  public void setDataSlice(byte[] data, int offset, int count) {
    try {
      encoder.setData(StringUtil4.slice(data, offset, count));
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /**
   * Sets the data to be encoded from a String in the encoder's charset.
   */
  public void setDataFromText(String data) {
    try {
      // The text is converted with the encoder's current text charset, so the charset should be
      // set first.
      encoder.setData(StringUtil4.getBytes(data, encoder.getTextCharset()));
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Gets the TextData property. */
  public String getTextData() {
    return encoder.getText();
  }

  /** Sets the TextData property.
   * The string data to be encoded.
   */
  public void setTextData(String value) {
    try {
      encoder.setText(value);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Gets the RawData property. */
  public byte[] getRawData() {
    return encoder.getRawData();
  }

  /** Sets a copy of the RawData property. */
  public void setRawData(byte[] value) {
    try {
      encoder.setRawData(value != null? value.clone() : null);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Sets the raw data from a slice of the given array. */
  public void setRawDataSlice(byte[] data, int offset, int count) {
    try {
      encoder.setRawData(StringUtil4.slice(data, offset, count));
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Sets the raw data from a String in the encoder's charset. */
  public void setTextBytes(String value) {
    try {
      encoder.setRawData(StringUtil4.getBytes(value, encoder.getTextCharset()));
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Gets the LineBreak property.
   * Line break string used to separate individual lines in output.
   */
  public String getLineBreak() {
    return encoder.getLineBreak();
  }

  /** Sets the LineBreak property.
   * Line break string used to separate individual lines in output.
   */
  public void setLineBreak(String value) {
    try {
      encoder.setLineBreak(value);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Gets the LineLength property.
   * The length of individual encoded lines to generate.
   */
  public int getLineLength() {
    return encoder.getLineLength();
  }

  /** Sets the charset. */
  public void setCharset(String value) {
    try {
      encoder.setCharset(value);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Gets the charset currently in use. */
  public String getCharsetName() {
    return encoder.getCharset();
  }

  /** Sets the EncodingType property by its name. */
  public void setEncodingTypeName(String value) {
    try {
      if(value == null) {
        // The name is matched without regard to case, and it must equal one of the constant names
        // exactly. Null or unknown names throw DriverRuntimeException.
        throw new ProtocolException("The Enum string value can't be null.");
      }
      if(value.equalsIgnoreCase("UUENCODE")) {
        setEncodingType(EncoderWrapper.ENCODING_UUENCODE);
      } else if(value.equalsIgnoreCase("BASE_64")) {
        setEncodingType(EncoderWrapper.ENCODING_BASE_64);
      } else if(value.equalsIgnoreCase("QP")) {
        setEncodingType(EncoderWrapper.ENCODING_QP);
      } else if(value.equalsIgnoreCase("URL")) {
        setEncodingType(EncoderWrapper.ENCODING_URL);
      } else if(value.equalsIgnoreCase("JIS")) {
        setEncodingType(EncoderWrapper.ENCODING_JIS);
      } else if(value.equalsIgnoreCase("YENCODE")) {
        setEncodingType(EncoderWrapper.ENCODING_YENCODE);
      } else if(value.equalsIgnoreCase("MD5HASH")) {
        setEncodingType(EncoderWrapper.ENCODING_MD5HASH);
      } else if(value.equalsIgnoreCase("SHA1HASH")) {
        setEncodingType(EncoderWrapper.ENCODING_SHA1HASH);
      } else if(value.equalsIgnoreCase("HEX")) {
        setEncodingType(EncoderWrapper.ENCODING_HEX);
      } else if(value.equalsIgnoreCase("HTML")) {
        setEncodingType(EncoderWrapper.ENCODING_HTML);
      } else if(value.equalsIgnoreCase("HMAC")) {
        setEncodingType(EncoderWrapper.ENCODING_HMAC);
      } else if(value.equalsIgnoreCase("UTF8")) {
        setEncodingType(EncoderWrapper.ENCODING_UTF8);
      } else if(value.equalsIgnoreCase("UTF7")) {
        setEncodingType(EncoderWrapper.ENCODING_UTF7);
      } else if(value.equalsIgnoreCase("BASE_32")) {
        setEncodingType(EncoderWrapper.ENCODING_BASE_32);
      } else if(value.equalsIgnoreCase("BASE_64URL")) {
        setEncodingType(EncoderWrapper.ENCODING_BASE_64URL);
      } else if(value.equalsIgnoreCase("SHA256HASH")) {
        setEncodingType(EncoderWrapper.ENCODING_SHA256HASH);
      } else {
        throw new ProtocolException("The Enum string value '" + value + "' is invalid.");
      }
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Gets the EncodingType property, one of the ENCODING_* constants. */
  public int getEncodingType() {
    return encoder.getEncodingType();
  }

  /** Sets the POSIX file mode, in four-digit octal format. */
  public void setFileMode(String fileMode) {
    try {
      encoder.setFileMode(fileMode);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Returns the EncodingType as a string representation of the internal enum value. */
  public String getEncodingTypeName() {
    try {
      int encodeType = getEncodingType();
      switch(encodeType) {
        case ENCODING_UUENCODE:
          return "UUENCODE";
        case ENCODING_BASE_64:
          return "BASE_64";
        case ENCODING_QP:
          return "QP";
        case ENCODING_URL:
          return "URL";
        case ENCODING_JIS:
          return "JIS";
        case ENCODING_YENCODE:
          return "YENCODE";
        case ENCODING_MD5HASH:
          return "MD5HASH";
        case ENCODING_SHA1HASH:
          return "SHA1HASH";
        case ENCODING_HEX:
          return "HEX";
        case ENCODING_HTML:
          return "HTML";
        case ENCODING_HMAC:
          return "HMAC";
        case ENCODING_UTF8:
          return "UTF8";
        case ENCODING_UTF7:
          return "UTF7";
        case ENCODING_BASE_32:
          return "BASE_32";
        case ENCODING_BASE_64URL:
          return "BASE_64URL";
        case ENCODING_SHA256HASH:
          return "SHA256HASH";
        default:
          // An encoder type outside 0 to 15 throws, so this is not safe to call for every possible
          // value.
          throw new ProtocolException("The Enum value '" + encodeType + "' is invalid.");
      }
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Sets the encoding format to use, one of the ENCODING_* constants. */
  public void setEncodingType(int index) {
    try {
      encoder.setEncodingType(index);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Returns the line terminator. */
  public String getLineTerminator() {
    return encoder.getLineTerminator();
  }

  /** Returns whether the data will be streamed in chunks or assembled as a block of data. */

  public boolean isStreaming()
  {
    return encoder.isStreaming();
  }

  public void setStreaming(boolean streaming) {
    try {
      encoder.setStreaming(streaming);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Gets the encoder's current flags. */
  public int getFlags() {
    return encoder.getFlags();
  }

  /**
   * The parameter is passed straight to setLineCount. The constructor sets it to 1.
   */
  public void setLineCount(int lineLength) {
    try {
      encoder.setLineCount(lineLength);
    } catch (ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Encodes a string of data. */
  public String encodeText(String input) {
    try {
      return encoder.encodeText(input);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Tells the encoder that the operation was finished. */
  public void finish() {
    try {
      encoder.finish();
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Tells the encoder to complete any buffered operations. */
  public void flush() {
    try {
      encoder.flush();
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Ends encoding or decoding being streamed. */
  public void endStream() {
    try {
      encoder.endStream();
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Resets the current encode or decode operation. */
  public void reset() {
    try {
      encoder.reset();
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Sets the InputStream to read data from. */
  public void setInput(InputStream value)
  {
    try {
		encoder.setInput(value);
    } catch (ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Sets the OutputStream to write data to. */
  public void setOutput(OutputStream value) {
    try {
      encoder.setOutput(value);
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    }
  }

  /** Frees resources associated with this object. */
  public void dispose() {
    try {
      // Calling this again is allowed, and nothing happens after the first call when the encoder
      // is null.
      if(encoder != null) {
        encoder.dispose();
      }
    } catch(ProtocolException e) {
      throw new DriverRuntimeException(e);
    } 
  }

  /** Receives notifications from the encoding worker. */
  public void notifyEvent(int idleCount, String text) {
    // Events are dropped when no listener is set. The listener can be replaced at any time with
    // setCallback.
    if(callback != null) {
      callback.onEvent(idleCount, text);
    }
  }

  /** Receives notifications from the encoding worker. */
  public void accept(int value) {
    if(callback != null) {
      callback.onProgress(value);
    }
  }
}
