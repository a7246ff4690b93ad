package LanneTro;

import java.io.ByteArrayOutputStream;

/**
 * Encodes bytes to text and decodes them back in one of the formats the callers name by number:
 * 1 Base64, 3 URL (percent-encoding), 8 hex, 13 Base32, 14 Base64URL (no padding, as JOSE writes
 * it). Set the input and the
 * format, then run compress/encode (or action 2) to encode and decompress/decode (or action 1) to
 * decode, and read the result.
 */
class HmacEngine
{
  /** The action run and execute take: 1 decodes, 2 encodes. */
  public int mode = 1;
  private int method = 1;
  private int maxLength = 0;
  private boolean useHeader = true;
  private boolean useChecksum = true;
  private byte[] input = new byte[0];
  private byte[] output = new byte[0];
  private byte[] compressedInput = new byte[0];
  private byte[] compressed = new byte[0];
  private byte[] decompressed = new byte[0];
  private ByteArrayOutputStream pending = new ByteArrayOutputStream();
  /** Characters URL encoding leaves as they are besides letters, digits and "-_.~". */
  private String safeChars = "";

  public HmacEngine(Object listener, Object owner)
  {
  }

  /**
   * Whether a header line is written around the encoded data; the formats here write none.
   */
  public void setUseHeader(boolean useHeader)
  {
    this.useHeader = useHeader;
  }

  /**
   * Whether a checksum is written after the encoded data; the formats here write none.
   */
  public void setUseChecksum(boolean useChecksum)
  {
    this.useChecksum = useChecksum;
  }

  public void setMethod(int method)
  {
    this.method = method;
  }

  public void setFormat(int format) { setMethod(format); }

  /** Whether URL encoding leaves the character c as it is. */
  public void setSafeChar(char c, boolean safe)
  {
    safeChars = safeChars.replace(String.valueOf(c), "");
    if (safe)
      safeChars += c;
  }

  /** The longest line of Base64 output; 0 writes it in one line. */
  public void setMaxLength(int maxLength)
  {
    this.maxLength = maxLength;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  /** The plain bytes to encode. */
  public void setInput(byte[] data, int offset, int length)
  {
    input = new byte[length];
    System.arraycopy(data, offset, input, 0, length);
  }

  /** The bytes the next action works on. */
  public void setInput(byte[] data)
  {
    setInput(data, 0, data.length);
  }

  /** The encoded bytes to decode. */
  public void setCompressedInput(byte[] data, int offset, int length)
  {
    compressedInput = new byte[length];
    System.arraycopy(data, offset, compressedInput, 0, length);
  }

  public byte[] getCompressed()
  {
    return compressed;
  }

  public byte[] getDecompressed()
  {
    return decompressed;
  }

  public byte[] getOutput()
  {
    return output;
  }

  /** Encodes the input in the format set; an unknown format throws error 500. */
  public void compress()
  {
    compressed = encodeBytes(input);
  }

  /** Decodes the input in the format set; an unknown format throws error 500. */
  public void decompress()
  {
    decompressed = decodeBytes(compressedInput);
  }

  /** Runs the action set by mode on the input into the output. */
  public void run()
  {
    output = (mode == 2) ? encodeBytes(input) : decodeBytes(input);
  }

  /** Encodes the input into the output. */
  public void encode()
  {
    execute(2);
  }

  public void execute(int action)
  {
    mode = action;
    run();
  }

  /** Drops data gathered by the update calls. */
  public void reset()
  {
    pending.reset();
    output = new byte[0];
  }

  public void encodeUpdate(byte[] data, int offset, int length)
  {
    pending.write(data, offset, length);
  }

  public void encodeFinal()
  {
    output = encodeBytes(pending.toByteArray());
    pending.reset();
  }

  public byte[] getEncoded() { return getOutput(); }

  public void decodeUpdate(byte[] data, int offset, int length)
  {
    pending.write(data, offset, length);
  }

  public void decodeFinal()
  {
    output = decodeBytes(pending.toByteArray());
    pending.reset();
  }

  public byte[] getDecoded() { return getOutput(); }

  private byte[] encodeBytes(byte[] data)
  {
    if (method == ByteUtils.FORMAT_BASE64)
      return maxLength > 0 ? ByteUtils.encodeBase64(data, 0, data.length, true, maxLength) : ByteUtils.encodeBase64(data, 0, data.length, false);
    if (method == ByteUtils.FORMAT_HEX)
      return ByteUtils.encodeRange(method, data, 0, data.length);
    if (method == 3)
      return encodeUrl(data);
    if (method == 13)
      return encodeBase32(data);
    if (method == 14)
      return java.util.Base64.getUrlEncoder().withoutPadding().encode(data);
    throw new ConfigException(500, "Unsupported encoding format.");
  }

  private byte[] decodeBytes(byte[] data)
  {
    if (method == ByteUtils.FORMAT_BASE64 || method == ByteUtils.FORMAT_HEX)
      return ByteUtils.decode(method, data);
    if (method == 3)
      return decodeUrl(data);
    if (method == 13)
      return decodeBase32(data);
    if (method == 14)
      return java.util.Base64.getUrlDecoder().decode(data);
    throw new ConfigException(500, "Unsupported encoding format.");
  }

  private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  /** RFC 4648 Base32, padded with '=' to a multiple of 8 characters. */
  private static byte[] encodeBase32(byte[] data)
  {
    StringBuilder sb = new StringBuilder();
    int buffer = 0;
    int bits = 0;
    for (byte b : data)
    {
      buffer = (buffer << 8) | (b & 0xff);
      bits += 8;
      while (bits >= 5)
      {
        sb.append(BASE32.charAt((buffer >> (bits - 5)) & 0x1f));
        bits -= 5;
      }
    }
    if (bits > 0)
      sb.append(BASE32.charAt((buffer << (5 - bits)) & 0x1f));
    while (sb.length() % 8 != 0)
      sb.append('=');
    return ByteUtils.toBytes(sb.toString());
  }

  /** RFC 4648 Base32 in either case; characters outside the alphabet (padding, spaces) are skipped. */
  private static byte[] decodeBase32(byte[] data)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int buffer = 0;
    int bits = 0;
    for (byte b : data)
    {
      int v = BASE32.indexOf(Character.toUpperCase((char) (b & 0xff)));
      if (v < 0)
        continue;
      buffer = (buffer << 5) | v;
      bits += 5;
      if (bits >= 8)
      {
        out.write((buffer >> (bits - 8)) & 0xff);
        bits -= 8;
      }
    }
    return out.toByteArray();
  }

  /** Percent-encodes every byte but letters, digits, "-_.~" and the safe characters. */
  private byte[] encodeUrl(byte[] data)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte b : data)
    {
      char c = (char) (b & 0xff);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || "-_.~".indexOf(c) >= 0 || (c < 0x80 && safeChars.indexOf(c) >= 0))
      {
        out.write(b);
      }
      else
      {
        out.write('%');
        out.write("0123456789ABCDEF".charAt((b >> 4) & 0xf));
        out.write("0123456789ABCDEF".charAt(b & 0xf));
      }
    }
    return out.toByteArray();
  }

  /** Turns each "%XX" back into its byte; other bytes are kept. */
  private static byte[] decodeUrl(byte[] data)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < data.length; i++)
    {
      if (data[i] == '%' && i + 2 < data.length && Character.digit(data[i + 1], 16) >= 0 && Character.digit(data[i + 2], 16) >= 0)
      {
        out.write((Character.digit(data[i + 1], 16) << 4) | Character.digit(data[i + 2], 16));
        i += 2;
      }
      else
      {
        out.write(data[i]);
      }
    }
    return out.toByteArray();
  }
}
