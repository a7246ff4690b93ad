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
}
