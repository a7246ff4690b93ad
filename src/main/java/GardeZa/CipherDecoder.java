package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Encodes and decodes data by format number: 1 Base64, 2 quoted-printable, 3 URL (percent)
 * encoding and 8 hex. The data is either held in memory (setInput / write, then getOutput) or
 * read from in and written to out (the MIME part methods).
 */
public class CipherDecoder
{
  /** The format number: 1 Base64, 2 quoted-printable, 3 URL, 8 hex. */
  public int mode = 1;
  public InputStream in = null;
  public OutputStream out = null;
  private boolean encode = true;
  private int bufferSize = 0;
  private ByteArrayOutputStream input = new ByteArrayOutputStream();
  private byte[] output = new byte[0];
  /** The characters URL encoding leaves as they are, besides letters and digits. */
  private boolean[] keepChars = new boolean[128];

  public CipherDecoder(Object listener, Object owner)
  {
    keepChars['-'] = true;
    keepChars['_'] = true;
    keepChars['.'] = true;
    keepChars['~'] = true;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  public void setFormat(int format) { setMode(format); }

  /** Whether process, run and finish encode (true) or decode (false). */
  public void setEncode(boolean encode)
  {
    this.encode = encode;
  }

  public void setEncodeMode(boolean encode) { setEncode(encode); }

  /**
   * Marks a character that URL encoding leaves as it is (true) or writes as %XX (false). For
   * example, '/' is kept in a path and '=' and '&' in a query string.
   */
  public void setEncodeChar(char c, boolean keep)
  {
    if (c < 128)
      keepChars[c] = keep;
  }

  /** The most bytes that write collects; 0 is no limit. */
  public void setBufferSize(int bufferSize)
  {
    this.bufferSize = bufferSize;
  }

  public void setInput(byte[] data)
  {
    input.reset();
    output = new byte[0];
    write(data);
  }

  /** Adds bytes to the input, up to the buffer size. */
  public void write(byte[] data)
  {
    int n = data.length;
    if (bufferSize > 0 && input.size() + n > bufferSize)
      throw new ApiException(1, "Input exceeds the buffer size of " + bufferSize + " bytes.");
    input.write(data, 0, n);
  }

  public byte[] getOutput()
  {
    return output;
  }

  public byte[] getResult() { return getOutput(); }

  /** The bytes written to the input, as a ByteArrayOutputStream gives them. */
  public byte[] toByteArray()
  {
    return input.toByteArray();
  }

  /** Runs the set direction on the input. */
  public void process()
  {
    if (encode)
      encode();
    else
      decode();
  }

  public void run() { process(); }

  public void finish() { process(); }

  /** Runs an action on the input: 1 decodes, 2 encodes. */
  public void finish(int action)
  {
    if (action == 1)
      decode();
    else if (action == 2)
      encode();
  }

  public void encode()
  {
    byte[] data = input.toByteArray();
    switch (mode)
    {
    case 1:
      output = Base64.getEncoder().encode(data);
      break;
    case 2:
      output = encodeQp(data, true);
      break;
    case 3:
      output = encodeUrl(data);
      break;
    case 8:
      output = toHex(data, false);
      break;
    default:
      throw new ApiException(1, "Unsupported format " + mode + ".");
    }
  }

  public void decode()
  {
    byte[] data = input.toByteArray();
    switch (mode)
    {
    case 1:
      output = Base64.getMimeDecoder().decode(data);
      break;
    case 2:
      output = decodeQp(data, false);
      break;
    case 3:
      output = decodeUrl(data);
      break;
    case 8:
      output = fromHex(data);
      break;
    default:
      throw new ApiException(1, "Unsupported format " + mode + ".");
    }
  }

  /** Releases the data held. */
  public void release()
  {
    input = new ByteArrayOutputStream();
    output = new byte[0];
  }

  // ------------------------------------------------------------------ streams

  public void decodeBase64() throws IOException
  {
    out.write(Base64.getMimeDecoder().decode(readAll()));
  }

  public void encodeBase64() throws IOException
  {
    out.write(Base64.getMimeEncoder().encode(readAll()));
  }

  public void decodeQuotedPrintable(boolean ignoreInvalid) throws IOException
  {
    out.write(decodeQp(readAll(), ignoreInvalid));
  }

  public void encodeQuotedPrintable() throws IOException
  {
    out.write(encodeQp(readAll(), true));
  }

  /** Copies the header lines, through the blank line that ends them, unchanged. */
  public void readHeader() throws IOException
  {
    int last = -1;
    int c;
    while ((c = in.read()) >= 0)
    {
      out.write(c);
      if (c == '\n')
      {
        if (last == '\n')
          break;
        last = c;
      }
      else if (c != '\r')
      {
        last = c;
      }
    }
  }

  /** Copies the rest of the input, the body, unchanged. */
  public void decodeBody() throws IOException
  {
    byte[] buffer = new byte[64 * 1024];
    int n;
    while ((n = in.read(buffer)) > 0)
      out.write(buffer, 0, n);
    out.flush();
  }

  private byte[] readAll() throws IOException
  {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    int n;
    while ((n = in.read(buffer)) > 0)
      all.write(buffer, 0, n);
    return all.toByteArray();
  }

  // ------------------------------------------------------------------ formats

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
      throw new ApiException(1, "Protocol error.");
    return (byte) ((high << 4) | low);
  }

  /** Two hex digits for each byte, in upper or lower case. */
  public static byte[] toHex(byte[] data, boolean upper)
  {
    String digits = upper ? "0123456789ABCDEF" : "0123456789abcdef";
    byte[] hex = new byte[data.length * 2];
    for (int i = 0; i < data.length; i++)
    {
      hex[2 * i] = (byte) digits.charAt((data[i] >> 4) & 0xf);
      hex[2 * i + 1] = (byte) digits.charAt(data[i] & 0xf);
    }
    return hex;
  }

  public static byte[] toBase64(byte[] data)
  {
    return Base64.getEncoder().encode(data);
  }

  private static byte[] fromHex(byte[] hex)
  {
    if (hex.length % 2 != 0)
      throw new ApiException(1, "Invalid hex data: odd length.");
    byte[] data = new byte[hex.length / 2];
    for (int i = 0; i < data.length; i++)
      data[i] = parseHexByte(hex, 2 * i);
    return data;
  }

  private byte[] encodeUrl(byte[] in)
  {
    final String hex = "0123456789ABCDEF";
    ByteArrayOutputStream url = new ByteArrayOutputStream(in.length + in.length / 2);
    for (int i = 0; i < in.length; i++)
    {
      int c = in[i] & 0xff;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || (c < 128 && keepChars[c]))
      {
        url.write(c);
      }
      else
      {
        url.write('%');
        url.write(hex.charAt(c >> 4));
        url.write(hex.charAt(c & 0xf));
      }
    }
    return url.toByteArray();
  }

  private static byte[] decodeUrl(byte[] in)
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream(in.length);
    int i = 0;
    while (i < in.length)
    {
      byte c = in[i];
      if (c == '%' && i + 2 < in.length)
      {
        data.write(parseHexByte(in, i + 1));
        i += 3;
      }
      else
      {
        data.write(c);
        i++;
      }
    }
    return data.toByteArray();
  }

  private static byte[] decodeQp(byte[] in, boolean ignoreInvalid)
  {
    ByteArrayOutputStream data = new ByteArrayOutputStream(in.length);
    int i = 0;
    while (i < in.length)
    {
      byte c = in[i];
      if (c != '=')
      {
        data.write(c);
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
        data.write(parseHexByte(in, i + 1));
        i += 3;
      }
      else if (ignoreInvalid)
      {
        data.write(c);
        i++;
      }
      else
      {
        throw new ApiException(1, "Protocol error.");
      }
    }
    return data.toByteArray();
  }

  private static byte[] encodeQp(byte[] in, boolean lineBreaks)
  {
    final String hex = "0123456789ABCDEF";
    ByteArrayOutputStream qp = new ByteArrayOutputStream(in.length + in.length / 2);
    int lineLength = 0;
    for (int i = 0; i < in.length; i++)
    {
      int c = in[i] & 0xff;
      if (c == '\r' && i + 1 < in.length && in[i + 1] == '\n')
      {
        qp.write('\r');
        qp.write('\n');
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
        qp.write('=');
        qp.write('\r');
        qp.write('\n');
        lineLength = 0;
      }
      if (literal)
      {
        qp.write(c);
      }
      else
      {
        qp.write('=');
        qp.write(hex.charAt(c >> 4));
        qp.write(hex.charAt(c & 0xf));
      }
      lineLength += width;
    }
    return qp.toByteArray();
  }
}
