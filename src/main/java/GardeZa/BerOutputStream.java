/*
 * Accumulates bytes in memory through typed writers, in big-endian and little-endian forms and as
 * encoded strings. Every writer funnels into writeBytes or writeSlice, which turn stream failures
 * into IOException through rethrow. getTimestamp returns what has been written so far and
 * getBuffer clears it for reuse.
 */
package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class BerOutputStream implements DataWriter {
   private static Charset asciiCharset = Charset.forName("ascii");
   private static Charset utf16leCharset = Charset.forName("UTF-16LE");
   private ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();

   @Override
   public void writeByte(int value) throws IOException {
      // Only the low 8 bits are kept, so 0x1FF writes the single byte 0xFF.
      this.writeBytes(new byte[]{(byte)(255 & value)});
   }

   @Override
   public void writeShort(int value) throws IOException {
      this.writeBytes(new byte[]{(byte)(255 & value >>> 8), (byte)(255 & value)});
   }

   @Override
   public void writeMedium(int value) throws IOException {
      // Three bytes, most significant first: 0x123456 writes 12 34 56, and any bits above 24 are
      // dropped.
      this.writeBytes(new byte[]{(byte)(255 & value >>> 16), (byte)(255 & value >>> 8), (byte)(255 & value)});
   }

   @Override
   public void writeInt(int value) throws IOException {
      this.writeBytes(new byte[]{(byte)(255 & value >>> 24), (byte)(255 & value >>> 16), (byte)(255 & value >>> 8), (byte)(255 & value)});
   }

   @Override
   public void writeLong(long value) throws IOException {
      this.writeBytes(new byte[]{(byte)((int)(255L & value >>> 56)), (byte)((int)(255L & value >>> 48)), (byte)((int)(255L & value >>> 40)), (byte)((int)(255L & value >>> 32)), (byte)((int)(255L & value >>> 24)), (byte)((int)(255L & value >>> 16)), (byte)((int)(255L & value >>> 8)), (byte)((int)(255L & value))});
   }

   @Override
   public void writeFloatLE(float value) throws IOException {
   }

   @Override
   public void writeDoubleLE(double value) throws IOException {
   }

   @Override
   public void writeShortLE(int value) throws IOException {
      // Low byte first: 0x1234 writes 34 12.
      this.writeBytes(new byte[]{(byte)(255 & value), (byte)(255 & value >>> 8)});
   }

   @Override
   public void writeMediumLE(int value) throws IOException {
      this.writeBytes(new byte[]{(byte)(255 & value), (byte)(255 & value >>> 8), (byte)(255 & value >>> 16)});
   }

   @Override
   public void writeIntLE(int value) throws IOException {
      this.writeBytes(new byte[]{(byte)(255 & value), (byte)(255 & value >>> 8), (byte)(255 & value >>> 16), (byte)(255 & value >>> 24)});
   }

   @Override
   public void writeLongLE(long value) throws IOException {
      this.writeBytes(new byte[]{(byte)((int)(255L & value)), (byte)((int)(255L & value >>> 8)), (byte)((int)(255L & value >>> 16)), (byte)((int)(255L & value >>> 24)), (byte)((int)(255L & value >>> 32)), (byte)((int)(255L & value >>> 40)), (byte)((int)(255L & value >>> 48)), (byte)((int)(255L & value >>> 56))});
   }

   @Override
   public void writeFloat(float value) throws IOException {
      this.encodeFloat(value);
   }

   @Override
   public void writeDouble(double value) throws IOException {
      this.encodeDouble(value);
   }

   @Override
   public void writeBytes(byte[] value) throws IOException {
      try {
         this.buffer2.write(value);
      } catch (IOException e) {
         this.rethrow(e);
      }

   }

   @Override
   public void writeString(String value, Charset cs) throws IOException {
      // A null string encodes to null, which is passed straight on to writeBytes.
      this.writeBytes(encodeString(value, cs));
   }

   public void writeSlice(byte[] bytes, int offset, int length) throws IOException {
      try {
         // Any exception here, such as an offset or length outside the array, surfaces as an
         // IOException carrying only the original message.
         this.buffer2.write(bytes, offset, length);
      } catch (Exception e) {
         this.rethrow(e);
      }

   }

   public void createStatement(String text) throws IOException {
      // Writes one byte per character in the ASCII charset.
      this.writeBytes(encodeString(text, asciiCharset));
   }

   public void parse(String text) throws IOException {
      // UTF-16LE gives two bytes per character, low byte first, so "A" becomes 41 00.
      this.writeBytes(encodeString(text, utf16leCharset));
   }

   public void encodeFloat(float value) throws IOException {
      // A fresh ByteBuffer is big-endian, so this writes the IEEE 754 bits most significant byte
      // first.
      byte[] bytes = ByteBuffer.allocate(4).putFloat(value).array();
      this.writeBytes(new byte[]{bytes[0], bytes[1], bytes[2], bytes[3]});
   }

   public void encodeDouble(double value) throws IOException {
      byte[] bytes = ByteBuffer.allocate(8).putDouble(value).array();
      this.writeBytes(new byte[]{bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5], bytes[6], bytes[7]});
   }

   public byte[] getTimestamp() {
      // toByteArray returns a copy, so later writes do not change an array already handed out.
      return this.buffer2.toByteArray();
   }

   public void getBuffer() {
      // Resets the count to zero so the next write starts a new byte sequence.
      this.buffer2.reset();
   }

   private void getListener() throws IOException {
      this.rethrow((Exception)null);
   }

   /**
    * A null argument produces the fixed stream-error message; otherwise only the message text is
    * kept and the original exception is not attached as a cause.
    */
   private void rethrow(Exception value) throws IOException {
      if (value == null) {
         throw new IOException(ErrorMessages.streamError);
      } else {
         String causeDescription = "";
         if (value != null) {
            causeDescription = value.getMessage();
         }

         throw new IOException(causeDescription);
      }
   }

   /**
    * Returns null for null input; a charset name the platform cannot look up becomes an
    * IOException.
    */
   public static byte[] encodeString(String s, Charset charset) throws IOException {
      if (s == null) {
         return null;
      } else {
         try {
            return s.getBytes(charset.name());
         } catch (Exception e) {
            throw new IOException(ErrorUtil.getMessage(e));
         }
      }
   }
}
