package GardeZa;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Writes the string and length fields of the packets a client sends, in the little-endian
 * forms PacketWriter uses.
 */
class PacketUtil
{
  /**
   * Writes the encoded string followed by a zero byte. A null charset means UTF-8.
   */
  public static void writeString(ByteStreamWriter out, String value, Charset charset) throws IOException
  {
    out.writeString(value, charset == null ? StandardCharsets.UTF_8 : charset);
    out.writeByte(0);
  }

  /**
   * Writes a length as PacketWriter.writeVarLong does: below 251 one byte, else the prefix 0xFC,
   * 0xFD or 0xFE and then 2, 3 or 8 bytes.
   */
  public static void writeSize(ByteStreamWriter out, int size) throws IOException
  {
    if (size < 251)
      out.writeByte(size);
    else if (size < 65535)
    {
      out.writeByte(0xFC);
      out.writeShortLE(size);
    }
    else if (size < 16777215)
    {
      out.writeByte(0xFD);
      out.writeMediumLE(size);
    }
    else
    {
      out.writeByte(0xFE);
      out.writeLongLE(size);
    }
  }
}
