package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes and decodes Base64 (encoding 1) and quoted-printable (encoding 2) data, either held in
 * memory or read from input and written to output.
 */
class Pipeline
{
  public InputStream input = null;
  public OutputStream output = null;
  private int encoding = 1;
  private int mode = 0;
  private boolean lineBreaks = true;
  private byte[] data = new byte[0];
  private byte[] result = new byte[0];

  public Pipeline(Object listener, Object owner)
  {
  }

  public void setEncoding(int encoding)
  {
    this.encoding = encoding;
  }

  public void setAlgorithm(int encoding) { setEncoding(encoding); }

  /**
   * Whether encoded data is broken into lines of 76 characters.
   */
  public void setLineBreaks(boolean lineBreaks)
  {
    this.lineBreaks = lineBreaks;
  }

  public void setInput(byte[] data)
  {
    this.data = data;
  }

  public void setData(byte[] data) { setInput(data); }

  public void setDecodedData(byte[] data) { setInput(data); }

  public void setEncodedData(byte[] data) { setInput(data); }

  public byte[] getResult()
  {
    return result;
  }

  public byte[] getOutput() { return getResult(); }

  public byte[] getEncodedData() { return getResult(); }

  public byte[] getDecodedData() { return getResult(); }

  /**
   * Sets the action and runs it on the data: 1 decodes, 2 encodes.
   */
  public void setMode(int mode)
  {
    this.mode = mode;
    run();
  }

  public void run()
  {
    if (mode == 1)
      decode(0);
    else if (mode == 2)
      encode();
  }

  public void encode()
  {
    result = encodeBytes(data);
  }

  /**
   * Decodes the data; with ignoreInvalid not 0, a bad quoted-printable escape is kept as it is.
   */
  public void decode(int ignoreInvalid)
  {
    result = decodeBytes(data, ignoreInvalid != 0);
  }

  private byte[] encodeBytes(byte[] in)
  {
    if (encoding == 2)
      return encodeQp(in);
    return ByteUtils.encodeBase64(in, 0, in.length, lineBreaks);
  }

  private byte[] decodeBytes(byte[] in, boolean ignoreInvalid)
  {
    if (encoding == 2)
      return decodeQp(in, ignoreInvalid);
    return ByteUtils.decodeBase64(in);
  }

  // ------------------------------------------------------------------ streams

  public void decodeBase64() throws IOException
  {
    output.write(ByteUtils.decodeBase64(readAll()));
  }

  public void encodeBase64() throws IOException
  {
    byte[] in = readAll();
    output.write(ByteUtils.encodeBase64(in, 0, in.length, lineBreaks));
  }

  public void decodeQuotedPrintable(boolean ignoreInvalid) throws IOException
  {
    output.write(decodeQp(readAll(), ignoreInvalid));
  }

  public void encodeQuotedPrintable() throws IOException
  {
    output.write(encodeQp(readAll()));
  }

  /**
   * Copies the input to the output unchanged.
   */
  public void passThrough() throws IOException
  {
    byte[] buffer = new byte[64 * 1024];
    int n;
    while ((n = input.read(buffer)) > 0)
      output.write(buffer, 0, n);
  }

  public void flushPending() throws IOException
  {
    output.flush();
  }

  private byte[] readAll() throws IOException
  {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    int n;
    while ((n = input.read(buffer)) > 0)
      all.write(buffer, 0, n);
    return all.toByteArray();
  }

  // ------------------------------------------------------------------ quoted-printable

  private static int hexValue(byte b)
  {
    return Character.digit((char) (b & 0xff), 16);
  }

  /**
   * The byte given by the two hex digits at offset, as in "%3D" or "=3D" after the escape.
   */
  public static byte parseHexByte(byte[] bytes, int offset)
  {
    int high = hexValue(bytes[offset]);
    int low = hexValue(bytes[offset + 1]);
    if (high < 0 || low < 0)
      throw new PgpException(1, "Protocol error.");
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
        out.write(parseHexByte(in, i + 1));
        i += 3;
      }
      else if (ignoreInvalid)
      {
        out.write(c);
        i++;
      }
      else
      {
        throw new PgpException(1, "Protocol error.");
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
      if (lineBreaks && lineLength + width > 75)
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
