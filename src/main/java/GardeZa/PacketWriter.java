package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Provides data packet writing primitives.
 */
public class PacketWriter
{
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  /**
   * Writes a variable-length unsigned long integer.
   * <ul>
   *     <li>
   * If the value of the integer is less than 251, then the length is a byte.
   * </li>
   *     <li>
   * If the value is between 251 inclusive and 65535 exclusive, then the length is a short.
   * </li>
   *     <li>
   * If the value is between 65535 inclusive and 16777215 exclusive, then the length is a medium.
   * </li>
   *     <li>
   * Otherwise, the length is a long integer.
   * </li>
   * </ul>
   * @param value The value to write.
   *
   */
  public void writeVarLong(long value) throws IOException
  {
    // Negative values are rejected, because the encoding is unsigned.
    if (value < 0)
      throwWriteFailure();

    // The bytes 251 to 254 are never written as plain values. 0xFB is the end marker, while 0xFC,
    // 0xFD and 0xFE prefix 2-, 3- and 8-byte forms. For example, 300 becomes FC 2C 01.
    if (value < 251)
      writeByte((int)value);
    else if (value < 65535)
    {
      writeByte(0xFC);
      writeShort((int)value);
    }
    else if (value < 16777215)
    {
      writeByte(0xFD);
      writeMedium((int)value);
    }
    else
    {
      writeByte(0xFE);
      writeLong(value);
    }
  }

  /**
   * Writes the marker byte 0xFB.
   */
  public void writeEndMarker() throws IOException
  {
    try
    {
      writeByte(0xFB);
    }
    catch (Exception ex)
    {
      rethrowAsIOException(ex);
    }
  }

  /**
   * Writes a length prefixed string.
   *
   * @param s    The string to write.
   * @param encoding   The character encoding to use.
   *
   */
  public void writeLengthPrefixedString(String s, CharsetInfo encoding) throws IOException
  {
    try
    {
      // A null result from the encoder becomes an IOException. The length prefix counts encoded
      // bytes, not characters.
      byte[] bytes = StringUtil.getBytes(s, encoding.getName());
      if (bytes == null)
        throwWriteFailure();

      writeVarLong(bytes.length);
      writeBytes(bytes);
    }
    catch (Exception ex)
    {
      rethrowAsIOException(ex);
    }
  }

  /**
   * Writes an encoded string followed by the trailer bytes for the code.
   *
   * @param str    The string to write.
   * @param code   The code passed to the encoder.
   *
   */
  public void writeStringWithCode(String str, int code) throws IOException
  {
    try
    {
      byte[] bytes = EncodedStrings.encode(str, code);
      if (bytes == null)
        throwWriteFailure();

      writeBytes(bytes);
      // The trailer for the code always follows the encoded bytes.
      writeBytes(EncodedStrings.trailer(code));
    }
    catch (Exception ex)
    {
      rethrowAsIOException(ex);
    }
  }

  /**
   * Writes a cstring.
   *
   * @param s  The string to write.
   * @param encoding    The character encoding to use.
   *
   */
  public void writeNullTerminatedString(String s, CharsetInfo encoding) throws IOException
  {
    // The terminator is added before encoding, so it is written in the target charset.
    String st = s + "\0";
    writeRawString(st, encoding);
  }

  /**
   * Writes a string encoded with the given code.
   *
   * @param str    The string to write.
   * @param code   The code passed to the encoder.
   *
   */
  public void writeEncodedString(String str, int code) throws IOException
  {
    try
    {
      byte[] bytes = EncodedStrings.encode(str, code);
      if (bytes == null)
        throwWriteFailure();

      writeBytes(bytes);
    }
    catch (Exception ex)
    {
      rethrowAsIOException(ex);
    }
  }

  /**
   * Writes a raw string in the parameter encoding.
   *
   * @param s  The string to write.
   * @param encoding    The character encoding to use.
   *
   */
  public void writeRawString(String s, CharsetInfo encoding) throws IOException
  {
    // A null encoding falls back to iso-8859-1.
    String charsetName =  encoding == null ? "iso-8859-1" : encoding.getName();

    try
    {
      byte[] bytes = StringUtil.getBytes(s, charsetName);
      if (bytes == null)
        throwWriteFailure();

      writeBytes(bytes);
    }
    catch (Exception ex)
    {
      rethrowAsIOException(ex);
    }
  }

  /**
   * Writes an unsigned byte.
   *
   * @param val The value to write.
   *
   */
  public void writeByte(int val) throws IOException
  {
    byte[] data = new byte[1];
    // All multi-byte writers below are little-endian and keep only the low bits of their value.
    data[0] = (byte)(0xFF & val);

    writeBytes(data);
  }

  /**
   * Writes an unsigned short.
   *
   * @param val The value to write.
   *
   */
  public void writeShort(int val) throws IOException
  {
    byte[] data = new byte[2];
    data[0] = (byte)(0xFF & val);
    data[1] = (byte)(0xFF & (val >>> 8));

    writeBytes(data);
  }

  /**
   * Writes an unsigned triple byte.
   *
   * @param val The value to write.
   *
   */
  public void writeMedium(int val) throws IOException
  {
    byte[] data = new byte[3];
    data[0] = (byte)(0xFF & val);
    data[1] = (byte)(0xFF & (val >>> 8));
    data[2] = (byte)(0xFF & (val >>> 16));

    writeBytes(data);
  }

  /**
   * Writes an unsigned int.
   *
   * @param val The value to write.
   *
   */
  public void writeInt(int val) throws IOException
  {
    byte[] data = new byte[4];
    data[0] = (byte)(0xFF & val);
    data[1] = (byte)(0xFF & (val >>> 8));
    data[2] = (byte)(0xFF & (val >>> 16));
    data[3] = (byte)(0xFF & (val >>> 24));

    writeBytes(data);
  }

  /**
   * Writes an unsigned long.
   *
   * @param val The value to write.
   *
   */
  public void writeLong(long val) throws IOException
  {
    byte[] data = new byte[8];
    data[0] = (byte)(0xFFL & val);
    data[1] = (byte)(0xFFL & (val >>> 8));
    data[2] = (byte)(0xFFL & (val >>> 16));
    data[3] = (byte)(0xFFL & (val >>> 24));
    data[4] = (byte)(0xFFL & (val >>> 32));
    data[5] = (byte)(0xFFL & (val >>> 40));
    data[6] = (byte)(0xFFL & (val >>> 48));
    data[7] = (byte)(0xFFL & (val >>> 56));

    writeBytes(data);
  }

  /**
   * Writes a float in reversed byte order.
   *
   * @param val The value to write.
   *
   */
  public void writeFloat(float val) throws IOException
  {
    byte[] data = ByteBuffer.allocate(4).putFloat(val).array();
    // ByteBuffer writes big-endian, so reversing the bytes gives little-endian to match the
    // integer writers.
    writeBytes(reverseBytes(data));
  }

  /**
   * Writes a double in reversed byte order.
   *
   * @param val The value to write.
   *
   */
  public void writeDouble(double val) throws IOException
  {
    byte[] data = ByteBuffer.allocate(8).putDouble(val).array();
    writeBytes(reverseBytes(data));
  }

  /**
   * Writes the specified data to the stream.
   *
   * @param data The data to write.
   *
   */
  public void writeBytes(byte[] data) throws IOException
  {
    try
    {
      write(data, 0, data.length);
    }
    catch (IOException ex)
    {
      rethrowAsIOException(ex);
    }
  }

  /**
   * Writes count bytes of the data from offset; every write of the other methods ends here, so a
   * subclass sees each one.
   */
  public void write(byte[] data, int offset, int count) throws IOException
  {
    buffer.write(data, offset, count);
  }

  /**
   * The number of bytes written since the start or the last flush.
   */
  public int getPosition()
  {
    return buffer.size();
  }

  /**
   * Drops the bytes written so far (once they have been sent).
   */
  public void flush()
  {
    buffer.reset();
  }

  public byte[] reverseBytes(byte[] value)
  {
    byte[] newValue = new byte[value.length];
    for (int i = 0; i < value.length; i++)
      newValue[i] = value[value.length - i - 1];

    return newValue;
  }

  /**
   * Completes the packet.
   *
   * @param packetNumber The packet number.
   */
  public byte[]  buildPacket(byte packetNumber)
  {
    int length = buffer.size();
    byte[] packetHeader = new byte[4];
    packetHeader[0] = (byte) (0xFF & length);
    packetHeader[1] = (byte) (0xFF & (length >>> 8));
    packetHeader[2] = (byte) (0xFF & (length >>> 16));
    packetHeader[3] = packetNumber;
    ByteArrayOutputStream newBuffer = new ByteArrayOutputStream();
    try
    {
      newBuffer.write(packetHeader);
      newBuffer.write(buffer.toByteArray());
    }
    catch (IOException e)
    {

    }

    return newBuffer.toByteArray();
  }

  /**
   * Return a byte representation of the buffer.
   * @return A byte array containing the data written to the stream.
   */
  public byte[] toByteArray()
  {
    return buffer.toByteArray();
  }

  private void throwWriteFailure() throws IOException
  {
    rethrowAsIOException(null);
  }

  /**
   * A non-null cause keeps only its message. A null cause gives the generic write failure.
   */
  private void rethrowAsIOException(Exception cause) throws IOException
  {
    if (cause != null)
    {
      String prefix = "";
      String message = cause.getMessage();
      throw new IOException(message);
    }

    throw new IOException(MessageBundle2.format("Cannot write bytes to the stream."));
  }
}
