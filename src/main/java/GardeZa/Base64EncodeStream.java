package GardeZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the source stream encoded as Base64, in lines of 76 characters ended by CRLF, as MIME
 * bodies carry it.
 */
class Base64EncodeStream extends InputStream
{
   private static final byte[] ALPHABET =
      ByteUtil2.toBytes("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");

   private InputStream source;
   /** Encoded output not yet read: 0xC000 input bytes give 0x10000 characters plus CRLFs. */
   private byte[] buffer = new byte[0x11000];
   private int readPos = 0, fillCount = 0, lineLength = 0;
   /** Input bytes short of a whole group of 3, carried to the next fill. */
   private byte[] pending = new byte[0];
   private boolean sourceEnded = false;

   public Base64EncodeStream(InputStream source)
   {
      this.source = source;
   }

   @Override
   public int read() throws IOException
   {
      while (readPos >= fillCount)
      {
         if (sourceEnded)
            return -1;
         fillBuffer();
      }
      return buffer[readPos++];
   }

   @Override
   public int read(byte[] output, int offset, int length) throws IOException
   {
      if (length == 0)
         return 0;
      int r = read();
      if (r == -1)
         return -1;
      int count = 0;
      output[offset + count++] = (byte) r;
      // Only what is already encoded is handed out, so a read does not wait on the source twice.
      while (count < length && readPos < fillCount)
         output[offset + count++] = buffer[readPos++];
      return count;
   }

   @Override
   public void close() throws IOException
   {
      source.close();
   }

   /** Encodes the next piece of the source; at its end the last group is padded with '='. */
   private void fillBuffer() throws IOException
   {
      byte[] input = new byte[0xC000];
      System.arraycopy(pending, 0, input, 0, pending.length);
      int read = source.read(input, pending.length, input.length - pending.length);
      if (read < 0)
      {
         sourceEnded = true;
         read = 0;
      }
      read += pending.length;

      readPos = 0;
      fillCount = 0;

      int groups = read / 3;
      pending = new byte[read % 3];
      System.arraycopy(input, read - pending.length, pending, 0, pending.length);

      for (int j = 0; j < groups; j++)
      {
         int start = j * 3;
         int bits = ((input[start] & 0xFF) << 16) | ((input[start + 1] & 0xFF) << 8) | (input[start + 2] & 0xFF);
         putGroup(bits, 4);
      }

      if (sourceEnded && pending.length > 0)
      {
         int bits = (pending[0] & 0xFF) << 16;
         if (pending.length == 2)
            bits |= (pending[1] & 0xFF) << 8;
         putGroup(bits, pending.length + 1);
         pending = new byte[0];
      }
   }

   /** Writes the 24 bits as chars characters of Base64, padded with '=' to four. */
   private void putGroup(int bits, int chars)
   {
      for (int i = 0; i < 4; i++)
         buffer[fillCount++] = (i < chars) ? ALPHABET[(bits >>> (18 - 6 * i)) & 0x3F] : (byte) '=';
      lineLength += 4;
      if (lineLength == 76)
      {
         buffer[fillCount++] = SecurityConfig.crBytes[0];
         buffer[fillCount++] = SecurityConfig.lfBytes[0];
         lineLength = 0;
      }
   }
}
