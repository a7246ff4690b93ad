package GardeZa;

import java.io.ByteArrayOutputStream;

/**
 * Encodes and decodes data held in memory as Base64 (encoding 1) or quoted-printable
 * (encoding 2).
 */
class CodecStream
{
  private int encoding = 1;
  private boolean lineWrapping = true;
  private byte[] data = new byte[0];
  private byte[] result = new byte[0];

  public CodecStream(Object listener, Object owner)
  {
  }

  public void setEncoding(int encoding)
  {
    this.encoding = encoding;
  }

  /**
   * Whether encoded data is broken into lines of 76 characters.
   */
  public void setLineWrapping(boolean lineWrapping)
  {
    this.lineWrapping = lineWrapping;
  }

  public void setInput(byte[] data)
  {
    this.data = data;
  }

  public void setEncodedInput(byte[] data) { setInput(data); }

  public void encode()
  {
    if (format != 0) { result = encodeFormat(data); return; }
    if (encoding == 2)
      result = encodeQp(data);
    else
      result = ByteUtil2.encodeBase64(data, 0, data.length, lineWrapping);
  }

  /**
   * Decodes the data; with ignoreInvalid not 0, a bad quoted-printable escape is kept as it is.
   */
  public void decode(int ignoreInvalid)
  {
    if (format != 0) { result = decodeFormat(data, ignoreInvalid != 0); return; }
    if (encoding == 2)
      result = decodeQp(data, ignoreInvalid != 0);
    else
      result = ByteUtil2.decodeBase64(data);
  }

  public byte[] getEncoded()
  {
    return result;
  }

  public byte[] getDecoded()
  {
    return result;
  }

  private static int hexValue(byte b)
  {
    return Character.digit((char) (b & 0xff), 16);
  }

  /**
   * The byte given by the two hex digits at offset, as in "%3D" or "=3D" after the escape.
   */
  public static byte decodeHex(byte[] bytes, int offset)
  {
    int high = hexValue(bytes[offset]);
    int low = hexValue(bytes[offset + 1]);
    if (high < 0 || low < 0)
      throw new ErrorUtil(1, "Protocol error.");
    return (byte) ((high << 4) | low);
  }

  private static byte[] decodeQp(byte[] in, boolean ignoreInvalid)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
    int i = 0;
    while (i < in.length)
    {
      byte c = in[i];
      if (c != '=')
      {
        out.write(c);
        i++;
      }
      else if (i + 2 < in.length && in[i + 1] == '\r' && in[i + 2] == '\n')
      {
        // A soft line break.
        i += 3;
      }
      else if (i + 1 < in.length && in[i + 1] == '\n')
      {
        i += 2;
      }
      else if (i + 2 < in.length && hexValue(in[i + 1]) >= 0 && hexValue(in[i + 2]) >= 0)
      {
        out.write(decodeHex(in, i + 1));
        i += 3;
      }
      else if (ignoreInvalid)
      {
        out.write(c);
        i++;
      }
      else
      {
        throw new ErrorUtil(1, "Protocol error.");
      }
    }
    return out.toByteArray();
  }

  private byte[] encodeQp(byte[] in)
  {
    final String hex = "0123456789ABCDEF";
    ByteArrayOutputStream out = new ByteArrayOutputStream(in.length + in.length / 2);
    int lineLength = 0;
    for (int i = 0; i < in.length; i++)
    {
      int c = in[i] & 0xff;
      if (c == '\r' && i + 1 < in.length && in[i + 1] == '\n')
      {
        out.write('\r');
        out.write('\n');
        i++;
        lineLength = 0;
        continue;
      }
      // A blank is written as it is unless it ends a line.
      boolean lineEnd = (i + 1 == in.length) || (in[i + 1] == '\r');
      boolean literal = (c >= 33 && c <= 126 && c != '=') || ((c == ' ' || c == '\t') && !lineEnd);
      int width = literal ? 1 : 3;
      if (lineWrapping && lineLength + width > 75)
      {
        out.write('=');
        out.write('\r');
        out.write('\n');
        lineLength = 0;
      }
      if (literal)
      {
        out.write(c);
      }
      else
      {
        out.write('=');
        out.write(hex.charAt(c >> 4));
        out.write(hex.charAt(c & 0xf));
      }
      lineLength += width;
    }
    return out.toByteArray();
  }

  /**
   * A format number as the key and token code gives it (1 Base64, 8 hex, 14 Base64URL); once one
   * is set, encode and decode use it in place of the MIME encoding.
   */
  private int format = 0;
  /** Whether encoded Base64 and Base64URL text is padded with '=' to a multiple of 4. */
  private boolean strict = true;
  /** Whether decoding rejects characters outside the format's alphabet, or skips them. */
  private boolean validating = true;

  public void setFormat(int format)
  {
    this.format = format;
  }

  public void setStrict(boolean strict)
  {
    this.strict = strict;
  }

  public void setValidating(boolean validating)
  {
    this.validating = validating;
  }

  /** Sets the plain bytes that encode turns into text. */
  public void setDecoded(byte[] bytes, int offset, int length)
  {
    setInput(ByteUtil2.copyRange(bytes, offset, length));
  }

  /** Sets the encoded text that decode turns back into bytes. */
  public void setEncoded(byte[] bytes, int offset, int length)
  {
    setInput(ByteUtil2.copyRange(bytes, offset, length));
  }

  public void decode()
  {
    decode(validating ? 0 : 1);
  }

  private byte[] encodeFormat(byte[] in)
  {
    if (format == 1 || format == 14)
    {
      java.util.Base64.Encoder encoder = format == 14 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
      return strict ? encoder.encode(in) : encoder.withoutPadding().encode(in);
    }
    if (format == ByteUtil2.FORMAT_HEX)
      return ByteUtil2.encode(ByteUtil2.FORMAT_HEX, in);
    throw new CryptoException4(500, "Unsupported encoding format.");
  }

  /** With skipInvalid set, characters outside the format's alphabet (blanks, line breaks) are left out. */
  private byte[] decodeFormat(byte[] in, boolean skipInvalid)
  {
    String alphabet;
    if (format == 1)
      alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    else if (format == 14)
      alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    else if (format == ByteUtil2.FORMAT_HEX)
      alphabet = "0123456789ABCDEFabcdef";
    else
      throw new CryptoException4(500, "Unsupported encoding format.");
    ByteArrayOutputStream text = new ByteArrayOutputStream(in.length);
    for (int i = 0; i < in.length; i++)
    {
      char c = (char) (in[i] & 0xff);
      if (alphabet.indexOf(c) >= 0)
        text.write(c);
      else if (c == '=' && format != ByteUtil2.FORMAT_HEX)
        continue;
      else if (!skipInvalid)
        throw new CryptoException4(1, "Invalid character in encoded data.");
    }
    byte[] clean = text.toByteArray();
    if (format == ByteUtil2.FORMAT_HEX)
    {
      if (clean.length % 2 != 0)
        throw new CryptoException4(1, "Invalid length of encoded data.");
      return ByteUtil2.decode(ByteUtil2.FORMAT_HEX, clean);
    }
    try
    {
      return (format == 14 ? java.util.Base64.getUrlDecoder() : java.util.Base64.getDecoder()).decode(clean);
    }
    catch (IllegalArgumentException e)
    {
      throw new CryptoException4(1, "Invalid length of encoded data.");
    }
  }

  /** The action process runs on the input: 1 decodes, 2 encodes. */
  private int mode = 0;

  /** Sets the action and runs it on the input at once. */
  public void setMode(int mode)
  {
    this.mode = mode;
    process();
  }

  public void process()
  {
    if (mode == 1)
      decode(0);
    else if (mode == 2)
      encode();
  }

  public byte[] getOutput()
  {
    return result;
  }
}
