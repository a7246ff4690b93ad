package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoder behind EncoderWrapper: it turns the plain data into the encoded (raw) data of the
 * selected encoding type on flush, and the raw data back into plain data on finish. The type
 * numbers are EncoderWrapper's ENCODING_* constants. With an input stream set, the data is read
 * from it; with an output stream set, the result is also written to it.
 */
class StreamEncoder
{
  /** While true, the setters take their values without checking them (the wrapper's defaults). */
  boolean configuring = false;

  private static final int LINE_LENGTH = 76;
  private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  private EncoderWrapper owner;
  private IntCallback progress;
  private Hashtable settings = new Hashtable();

  private byte[] data = new byte[0];
  private byte[] rawData = new byte[0];
  private String lineBreak = "";
  private String charset = "";
  private int encodingType = 0;
  private String fileMode = "0755";
  private boolean streaming = false;
  private boolean optionEnabled = false;
  private int lineCount = 1;
  private InputStream input = null;
  private OutputStream output = null;

  public StreamEncoder(EncoderWrapper owner, IntCallback progress)
  {
    this.owner = owner;
    this.progress = progress;
  }

  public void setOptionEnabled(boolean value) { this.optionEnabled = value; }

  public byte[] getData() { return data; }

  public void setData(byte[] value) { this.data = value != null ? value : new byte[0]; }

  public byte[] getRawData() { return rawData; }

  public void setRawData(byte[] value) { this.rawData = value != null ? value : new byte[0]; }

  /** The plain data as text in the text charset. */
  public String getText()
  {
    try {
      return new String(data, getTextCharset());
    } catch(UnsupportedEncodingException e) {
      throw new ProtocolException(e);
    }
  }

  public void setText(String value)
  {
    setData(value == null ? null : StringUtil4.getBytes(value, getTextCharset()));
  }

  public String getLineBreak() { return lineBreak; }

  public void setLineBreak(String value) { this.lineBreak = value != null ? value : ""; }

  /** The length of the encoded lines, when a line break is set. */
  public int getLineLength() { return LINE_LENGTH; }

  /** The line break written between encoded lines: the one set, or CRLF. */
  public String getLineTerminator() { return lineBreak.length() > 0 ? lineBreak : "\r\n"; }

  public String getCharset() { return charset; }

  public void setCharset(String value)
  {
    value = value != null ? value : "";
    if(!configuring && value.length() > 0 && !java.nio.charset.Charset.isSupported(value)) {
      throw new ProtocolException("Unsupported charset: " + value);
    }
    this.charset = value;
  }

  /** The charset text is converted with: the one set, or UTF-8. */
  public String getTextCharset() { return charset.length() > 0 ? charset : "UTF-8"; }

  public int getEncodingType() { return encodingType; }

  public void setEncodingType(int value)
  {
    if(!configuring && (value < EncoderWrapper.ENCODING_UUENCODE || value > EncoderWrapper.ENCODING_SHA256HASH)) {
      throw new ProtocolException("The Enum value '" + value + "' is invalid.");
    }
    this.encodingType = value;
  }

  /** The POSIX file mode, four octal digits. */
  public void setFileMode(String value)
  {
    if(!configuring && (value == null || !value.matches("[0-7]{4}"))) {
      throw new ProtocolException("Invalid file mode: " + value);
    }
    this.fileMode = value;
  }

  public boolean isStreaming() { return streaming; }

  public void setStreaming(boolean value) { this.streaming = value; }

  public void setLineCount(int value) { this.lineCount = value; }

  /** Bit 1: the option is enabled; bit 2: the data is streamed. */
  public int getFlags() { return (optionEnabled ? 1 : 0) | (streaming ? 2 : 0); }

  public void setInput(InputStream value) { this.input = value; }

  public void setOutput(OutputStream value) { this.output = value; }

  /**
   * A setting given as "name=value" is stored and "" returned; a bare name returns its value,
   * or "" when it was never set.
   */
  public String encodeText(String setting)
  {
    if(setting == null) {
      return "";
    }
    int eq = setting.indexOf('=');
    if(eq < 0) {
      String value = (String)settings.get(setting.trim().toLowerCase());
      return value != null ? value : "";
    }
    settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1));
    return "";
  }

  /** Encodes the plain data (or what the input stream holds) into the raw data. */
  public void flush()
  {
    byte[] source = input != null ? readAll(input) : data;
    rawData = encode(source);
    write(rawData);
    progress.accept(100);
  }

  /** Decodes the raw data (or what the input stream holds) into the plain data. */
  public void finish()
  {
    byte[] source = input != null ? readAll(input) : rawData;
    data = decode(source);
    write(data);
    progress.accept(100);
  }

  /** Flushes and closes the output stream, which ends the stream being written. */
  public void endStream()
  {
    if(output != null) {
      try {
        output.flush();
        output.close();
      } catch(IOException e) {
        throw new ProtocolException(e);
      }
      output = null;
    }
  }

  /** Drops the data, the raw data and the streams of the last operation. */
  public void reset()
  {
    data = new byte[0];
    rawData = new byte[0];
    input = null;
    output = null;
  }

  public void dispose()
  {
    reset();
    settings.clear();
  }

  private byte[] encode(byte[] source)
  {
    switch(encodingType) {
      case EncoderWrapper.ENCODING_BASE_64:
        return wrap(StringUtil4.base64Encode(source, 0, source.length, false, LINE_LENGTH));
      case EncoderWrapper.ENCODING_QP:
        return encodeQuotedPrintable(source);
      case EncoderWrapper.ENCODING_URL:
        try {
          return StringUtil4.toBytesLatin(URLEncoder.encode(new String(source, getTextCharset()), getTextCharset()));
        } catch(UnsupportedEncodingException e) {
          throw new ProtocolException(e);
        }
      case EncoderWrapper.ENCODING_MD5HASH:
      case EncoderWrapper.ENCODING_SHA1HASH:
      case EncoderWrapper.ENCODING_SHA256HASH:
        return StringUtil4.encode(encodingType, source);
      case EncoderWrapper.ENCODING_HEX:
        return wrap(StringUtil4.encode(StringUtil4.FORMAT_HEX, source));
      case EncoderWrapper.ENCODING_HTML:
        return toCharset(escapeHtml(fromCharset(source)));
      case EncoderWrapper.ENCODING_HMAC:
        return hmac(source);
      case EncoderWrapper.ENCODING_UTF8:
        return StringUtil4.getBytes(fromCharset(source), "UTF-8");
      case EncoderWrapper.ENCODING_BASE_32:
        return wrap(encodeBase32(source));
      case EncoderWrapper.ENCODING_BASE_64URL:
        return StringUtil4.transform(StringUtil4.FORMAT_BASE64URL, source);
      default:
        throw new ProtocolException("Encoding type " + encodingType + " is not supported.");
    }
  }

  private byte[] decode(byte[] source)
  {
    switch(encodingType) {
      case EncoderWrapper.ENCODING_BASE_64:
        return StringUtil4.decodeBase64(source);
      case EncoderWrapper.ENCODING_QP:
        return decodeQuotedPrintable(source);
      case EncoderWrapper.ENCODING_URL:
        try {
          return toCharset(URLDecoder.decode(StringUtil4.toAscii(source), getTextCharset()));
        } catch(UnsupportedEncodingException e) {
          throw new ProtocolException(e);
        }
      case EncoderWrapper.ENCODING_HEX:
        return StringUtil4.decode(StringUtil4.FORMAT_HEX, unwrap(source));
      case EncoderWrapper.ENCODING_HTML:
        return toCharset(unescapeHtml(fromCharset(source)));
      case EncoderWrapper.ENCODING_UTF8:
        return toCharset(StringUtil4.bytesToString(source));
      case EncoderWrapper.ENCODING_BASE_32:
        return decodeBase32(unwrap(source));
      case EncoderWrapper.ENCODING_BASE_64URL:
        return java.util.Base64.getUrlDecoder().decode(unwrap(source));
      case EncoderWrapper.ENCODING_MD5HASH:
      case EncoderWrapper.ENCODING_SHA1HASH:
      case EncoderWrapper.ENCODING_SHA256HASH:
      case EncoderWrapper.ENCODING_HMAC:
        throw new ProtocolException("A hash cannot be decoded.");
      default:
        throw new ProtocolException("Encoding type " + encodingType + " is not supported.");
    }
  }

  /** The HMAC of the data with the HMACKey setting, by the HMACAlgorithm setting (SHA1 when unset). */
  private byte[] hmac(byte[] source)
  {
    String algorithm = encodeText("HMACAlgorithm");
    if(algorithm.length() == 0) {
      algorithm = "SHA1";
    }
    algorithm = "Hmac" + algorithm.replace("-", "").toUpperCase();
    try {
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(toCharset(encodeText("HMACKey")), algorithm));
      return mac.doFinal(source);
    } catch(java.security.GeneralSecurityException e) {
      throw new ProtocolException(e);
    }
  }

  /** With a line break set, the encoded text is broken into lines of the line length. */
  private byte[] wrap(byte[] encoded)
  {
    if(lineBreak.length() == 0) {
      return encoded;
    }
    String text = StringUtil4.toAscii(encoded);
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < text.length(); i += LINE_LENGTH) {
      if(i > 0) {
        sb.append(lineBreak);
      }
      sb.append(text, i, Math.min(i + LINE_LENGTH, text.length()));
    }
    return StringUtil4.toBytesLatin(sb.toString());
  }

  /** The encoded text without line breaks and blanks. */
  private byte[] unwrap(byte[] encoded)
  {
    return StringUtil4.toBytesLatin(StringUtil4.toAscii(encoded).replaceAll("\\s", ""));
  }

  private byte[] encodeQuotedPrintable(byte[] source)
  {
    StringBuilder sb = new StringBuilder();
    int column = 0;
    for(int i = 0; i < source.length; i++) {
      int b = source[i] & 0xff;
      String piece;
      if(b == '\r' && i + 1 < source.length && source[i + 1] == '\n') {
        sb.append("\r\n");
        i++;
        column = 0;
        continue;
      } else if((b >= 33 && b <= 126 && b != '=') || b == ' ' || b == '\t') {
        piece = String.valueOf((char)b);
      } else {
        piece = "=" + StringUtil4.toHexString(b, 2, true);
      }
      // Soft line break: "=" at the end of a line that would grow past the line length.
      if(column + piece.length() > LINE_LENGTH - 1) {
        sb.append("=\r\n");
        column = 0;
      }
      sb.append(piece);
      column += piece.length();
    }
    return StringUtil4.toBytesLatin(sb.toString());
  }

  private byte[] decodeQuotedPrintable(byte[] source)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for(int i = 0; i < source.length; i++) {
      int b = source[i] & 0xff;
      if(b != '=') {
        out.write(b);
      } else if(i + 1 < source.length && (source[i + 1] == '\r' || source[i + 1] == '\n')) {
        // soft line break
        i++;
        if(source[i] == '\r' && i + 1 < source.length && source[i + 1] == '\n') {
          i++;
        }
      } else if(i + 2 < source.length) {
        out.write((Character.digit(source[i + 1], 16) << 4) | Character.digit(source[i + 2], 16));
        i += 2;
      }
    }
    return out.toByteArray();
  }

  private static byte[] encodeBase32(byte[] source)
  {
    StringBuilder sb = new StringBuilder();
    int buffer = 0;
    int bits = 0;
    for(int i = 0; i < source.length; i++) {
      buffer = (buffer << 8) | (source[i] & 0xff);
      bits += 8;
      while(bits >= 5) {
        sb.append(BASE32_ALPHABET.charAt((buffer >> (bits - 5)) & 31));
        bits -= 5;
      }
    }
    if(bits > 0) {
      sb.append(BASE32_ALPHABET.charAt((buffer << (5 - bits)) & 31));
    }
    while(sb.length() % 8 != 0) {
      sb.append('=');
    }
    return StringUtil4.toBytesLatin(sb.toString());
  }

  private static byte[] decodeBase32(byte[] source)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int buffer = 0;
    int bits = 0;
    for(int i = 0; i < source.length; i++) {
      char c = Character.toUpperCase((char)(source[i] & 0xff));
      if(c == '=') {
        break;
      }
      int value = BASE32_ALPHABET.indexOf(c);
      if(value < 0) {
        throw new ProtocolException("Invalid Base32 character: " + c);
      }
      buffer = (buffer << 5) | value;
      bits += 5;
      if(bits >= 8) {
        out.write((buffer >> (bits - 8)) & 0xff);
        bits -= 8;
      }
    }
    return out.toByteArray();
  }

  private static String escapeHtml(String text)
  {
    StringBuilder sb = new StringBuilder();
    for(int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch(c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default:
          if(c > 126) {
            sb.append("&#").append((int)c).append(';');
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  private static String unescapeHtml(String text)
  {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while(i < text.length()) {
      char c = text.charAt(i);
      int semi = c == '&' ? text.indexOf(';', i) : -1;
      if(semi < 0) {
        sb.append(c);
        i++;
        continue;
      }
      String entity = text.substring(i + 1, semi);
      if(entity.equals("amp")) sb.append('&');
      else if(entity.equals("lt")) sb.append('<');
      else if(entity.equals("gt")) sb.append('>');
      else if(entity.equals("quot")) sb.append('"');
      else if(entity.equals("apos")) sb.append('\'');
      else if(entity.startsWith("#x") || entity.startsWith("#X")) sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
      else if(entity.startsWith("#")) sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
      else sb.append(text, i, semi + 1);
      i = semi + 1;
    }
    return sb.toString();
  }

  private String fromCharset(byte[] b)
  {
    try {
      return new String(b, getTextCharset());
    } catch(UnsupportedEncodingException e) {
      throw new ProtocolException(e);
    }
  }

  private byte[] toCharset(String s)
  {
    return StringUtil4.getBytes(s, getTextCharset());
  }

  private static byte[] readAll(InputStream in)
  {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } catch(IOException e) {
      throw new ProtocolException(e);
    }
  }

  private void write(byte[] result)
  {
    if(output != null) {
      try {
        output.write(result);
        if(!streaming) {
          output.flush();
        }
      } catch(IOException e) {
        throw new ProtocolException(e);
      }
    }
  }
}
