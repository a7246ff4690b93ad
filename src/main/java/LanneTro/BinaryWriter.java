/*
 * Serialises primitive values and strings into a growing in-memory byte buffer, which toByteArray
 * copies out and reset empties for reuse. Each fixed-width writer fills a small array with shifts
 * and masks in the chosen byte order and passes it to writeBytes, the single path into the buffer,
 * which turns a write failure into an IOException through rethrow. Integer writers keep only the
 * low bytes of their width. Float and double go through ByteBuffer in big-endian order, and
 * strings are encoded by encodeString first.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * BinaryWriter implementation backed by an in-memory ByteArrayOutputStream.
 */
public class BinaryWriter implements BinaryOutput
{
   /**
    * Shared charsets for writeAsciiString and writeUtf16String; UTF-16LE writes two bytes per code
    * unit with no byte-order mark.
    */
   private static Charset asciiCharset = Charset.forName("ascii");
   private static Charset utf16leCharset = Charset.forName("UTF-16LE");
   /**
    * Holds every byte written since construction or the last reset.
    */
   private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

   @Override
   public void writeByte(int b) throws IOException
   {
      byte[] data = new byte[1];
      // Only the low 8 bits are kept, so 0x1FF writes the single byte 0xFF.
      data[0] = (byte) ((b) & 0xff);
      writeBytes(data);
   }

   @Override
   public void writeInt16BE(int value) throws IOException
   {
      byte[] data = new byte[2];

      // Most significant byte first: 0x1234 writes 0x12 then 0x34, and bits above 16 are dropped.
      data[1] = (byte) ((value) & 0xff);
      data[0] = (byte) ((value >>> 8) & 0xff);

      writeBytes(data);
   }

   @Override
   public void writeInt24BE(int value) throws IOException
   {
      byte[] data = new byte[3];

      // Three bytes, high first; 0x01ABCDEF writes AB CD EF because bits above 24 are dropped.
      data[2] = (byte) ((value) & 0xff);
      data[1] = (byte) ((value >>> 8) & 0xff);
      data[0] = (byte) ((value >>> 16) & 0xff);

      writeBytes(data);
   }

   @Override
   public void writeInt32BE(int value) throws IOException
   {
      byte[] data = new byte[4];

      data[3] = (byte) ((value) & 0xff);
      data[2] = (byte) ((value >>> 8) & 0xff);
      data[1] = (byte) ((value >>> 16) & 0xff);
      data[0] = (byte) ((value >>> 24) & 0xff);

      writeBytes(data);
   }

   @Override
   public void writeInt64BE(long value) throws IOException
   {
      byte[] data = new byte[8];

      // The & 0xff mask isolates each byte, so negative values encode as their two's-complement
      // bytes.
      data[7] = (byte) ((value) & 0xff);
      data[6] = (byte) ((value >>> 8) & 0xff);
      data[5] = (byte) ((value >>> 16) & 0xff);
      data[4] = (byte) ((value >>> 24) & 0xff);

      data[3] = (byte) ((value >>> 32) & 0xff);
      data[2] = (byte) ((value >>> 40) & 0xff);
      data[1] = (byte) ((value >>> 48) & 0xff);
      data[0] = (byte) ((value >>> 56) & 0xff);

      writeBytes(data);
   }

   @Override
   public void writeFloatIgnored(float value) throws IOException
   {
      // Not supported
   }

   @Override
   public void writeDoubleIgnored(double value) throws IOException
   {
      // Not supported
   }

   @Override
   public void writeInt16LE(int value) throws IOException
   {
      byte[] data = new byte[2];

      // Least significant byte first: 0x1234 writes 0x34 then 0x12.
      data[0] = (byte) ((value) & 0xff);
      data[1] = (byte) ((value >>> 8) & 0xff);

      writeBytes(data);
   }

   @Override
   public void writeInt24LE(int value) throws IOException
   {
      byte[] data = new byte[3];

      // 0x01ABCDEF writes EF CD AB, dropping the top byte.
      data[0] = (byte) ((value) & 0xff);
      data[1] = (byte) ((value >>> 8) & 0xff);
      data[2] = (byte) ((value >>> 16) & 0xff);

      writeBytes(data);
   }

   @Override
   public void writeInt32LE(int value) throws IOException
   {
      byte[] data = new byte[4];

      data[0] = (byte) ((value) & 0xff);
      data[1] = (byte) ((value >>> 8) & 0xff);
      data[2] = (byte) ((value >>> 16) & 0xff);
      data[3] = (byte) ((value >>> 24) & 0xff);

      writeBytes(data);
   }

   @Override
   public void writeInt64LE(long value) throws IOException
   {
      byte[] data = new byte[8];

      data[0] = (byte) ((value) & 0xff);
      data[1] = (byte) ((value >>> 8) & 0xff);
      data[2] = (byte) ((value >>> 16) & 0xff);
      data[3] = (byte) ((value >>> 24) & 0xff);

      data[4] = (byte) ((value >>> 32) & 0xff);
      data[5] = (byte) ((value >>> 40) & 0xff);
      data[6] = (byte) ((value >>> 48) & 0xff);
      data[7] = (byte) ((value >>> 56) & 0xff);

      writeBytes(data);
   }

   /**
    * The plain float and double writers use big-endian order.
    */
   @Override
   public void writeFloat(float value) throws IOException
   {
      writeFloatBE(value);
   }

   @Override
   public void writeDouble(double value) throws IOException
   {
      writeDoubleBE(value);
   }

   @Override
   public void writeBytes(byte[] data) throws IOException
   {
      try
      {
         buffer.write(data);
      }
      catch (IOException e)
      {
         rethrow(e);
      }
   }

   @Override
   public void writeString(String value, Charset charset) throws IOException
   {
      writeBytes(encodeString(value, charset));
   }

   public void writeBytesRange(byte[] data, int offset, int length) throws IOException
   {
      try
      {
         // Any exception from ByteArrayOutputStream, including a bad offset or length, is reported
         // as an IOException carrying its message.
         buffer.write(data, offset, length);
      }
      catch (Exception e)
      {
         rethrow(e);
      }
   }

   public void writeAsciiString(String value) throws IOException
   {
      // String.getBytes replaces characters the charset cannot map, so for ASCII each non-ASCII
      // character becomes one replacement byte.
      writeBytes(encodeString(value, asciiCharset));
   }

   public void writeUtf16String(String value) throws IOException
   {
      writeBytes(encodeString(value, utf16leCharset));
   }

   public void writeFloatBE(float value) throws IOException
   {
      // ByteBuffer defaults to big-endian, so the IEEE 754 bits come out high byte first; 1.0f
      // writes 3F 80 00 00.
      byte[] data = ByteBuffer.allocate(4).putFloat(value).array();

      writeBytes(new byte[]{data[0], data[1], data[2], data[3]});
   }

   public void writeDoubleBE(double value) throws IOException
   {
      byte[] data = ByteBuffer.allocate(8).putDouble(value).array();

      writeBytes(new byte[]{data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]});
   }

   public byte[] toByteArray()
   {
      // Returns a fresh copy, so later writes do not change arrays already handed out.
      return buffer.toByteArray();
   }

   public void reset()
   {
      buffer.reset();
   }

   private void failWithoutCause() throws IOException
   {
      rethrow(null);
   }

   private void rethrow(Exception e) throws IOException
   {
      // With an exception, the new IOException keeps only its message and not its stack trace;
      // without one, the fixed text from ErrorCodes4 is used.
      if (e != null)
      {
         String message = "";

         message = e.getMessage();
         throw new IOException(message);
      }
      else
      {
         throw new IOException(ErrorCodes4.IO_ERROR);
      }
   }

   public static byte[] encodeString(String value, Charset charset) throws IOException
   {
      // A null string yields null rather than an empty array.
      if (value == null)
      {
         return null;
      }

      try
      {
         // The charset is looked up again by its name; an exception from that lookup or the
         // encoding is rewrapped as an IOException.
         return value.getBytes(charset.name());
      }
      catch (Exception e)
      {
         throw new IOException(ServiceException.messageOf(e));
      }
   }
}
