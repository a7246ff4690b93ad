/*
 * Gives one read, skip, seek and length interface over three sources: a RandomAccessFile, a byte
 * array, or an InputStream. Exactly one backing field is set by a constructor, and every method
 * checks them in the order file, stream, array. Position is the file pointer, a counted
 * streamPosition, or the array index pos. Writing and resizing work only on a file; the other
 * sources throw IOException.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Unified read source (for bytes, streams, and files).
 *
 */
class ReadableSource2
{
   private RandomAccessFile file = null;
   private byte[] bytes = null;
   private int pos = 0;
   private InputStream in = null;
   /**
    * Counts bytes consumed from the stream, since an InputStream cannot report its own position.
    */
   private long streamPosition = 0;
   /**
    * Stays -1 until cacheLength stores a measured stream length.
    */
   private long streamLength = -1;

   /**
    * Uses the file to read from.
    * @param filename        Filename.
    * @param mode            "r" or "rw".
    * @throws IOException
    */
   public ReadableSource2(String filename, String mode) throws IOException
   {
      this.file = new RandomAccessFile(filename, mode);
   }

   /**
    * Uses the file to read from.
    * @param file            File.
    * @param mode            "r" or "rw".
    * @throws IOException
    */
   public ReadableSource2(File file, String mode) throws IOException
   {
      this.file = new RandomAccessFile(file, mode);
   }

   /**
    * Uses the bytes to read from.
    * @param bytes            Bytes.
    * @throws IOException
    */
   public ReadableSource2(byte[] bytes) throws IOException
   {
      this.bytes = StringUtil4.copyBytes(bytes);
   }

   /**
    * Uses the stream to read from.
    * @param stream            Stream.
    * @throws IOException
    */
   public ReadableSource2(InputStream stream) throws IOException
   {
      this.in = stream;
   }

   public ReadableSource2(RandomAccessFile file)
   {
      this.file = file;
   }

   public boolean isFile()
   {
      return (file != null);
   }

   public RandomAccessFile getFile() throws IOException
   {
      if (file == null)
         throw new IOException("Not a RandomAccessFile!");

      return file;
   }

   public int readUnsignedByte() throws IOException
   {
      if (file != null)
      {
         return file.read();
      }

      if (in != null)
      {
         int b = in.read();
         if (b > -1)
            streamPosition++;

         return b;
      }

      // Unlike the file and stream paths, which return -1 at the end, the array path throws here.
      if (pos >= bytes.length)
         throw new IOException("Byte array index out of bounds.");

      return bytes[pos++] & 0xFF;
   }

   public int read(byte[] b, int offset, int length) throws IOException
   {
      if (file != null)
      {
         return file.read(b, offset, length);
      }

      if (in != null)
      {
         int bytesRead = in.read(b, offset, length);
         if (bytesRead > 0)
            streamPosition += bytesRead;

         return bytesRead;
      }

      if (pos >= bytes.length)
         return -1;

      // Clamps to the bytes left: with 10 bytes, pos 8 and length 5, only 2 are copied and 2 is
      // returned.
      if (length > (bytes.length - pos))
      {
         length = bytes.length - pos;
      }

      System.arraycopy(bytes, pos, b, offset, length);
      pos += length;
      return length;
   }

   public int read(byte[] b) throws IOException
   {
      return read(b, 0, b.length);
   }

   public int skip(int bytes) throws IOException
   {
      if (file != null)
      {
         return file.skipBytes(bytes);
      }

      if (in != null)
      {
         // Advance the position by what the stream actually skipped.
         long skipped = in.skip(bytes);
         // The stream may skip fewer bytes than asked, so the count uses the real result.
         streamPosition += skipped;
         return (int) skipped;
      }

      // Byte array.
      if (pos >= this.bytes.length)
         return -1;

      // The parameter shadows the field, so the array is reached through this.bytes; the count is
      // clamped to what remains.
      if (bytes > (this.bytes.length - pos))
      {
         bytes = this.bytes.length - pos;
      }

      pos += bytes;
      return bytes;
   }

   public void writeByte(int v) throws IOException
   {
      if (file != null)
      {
         file.write(v);
         return;
      }

      throw new IOException();
   }

   public void write(byte[] b) throws IOException
   {
      if (file != null)
      {
         file.write(b);
         return;
      }

      throw new IOException();
   }

   public void write(byte[] b, int offset, int length) throws IOException
   {
      if (file != null)
      {
         file.write(b, offset, length);
         return;
      }

      throw new IOException();
   }

   public long getPosition() throws IOException
   {
      if (file != null)
      {
         return file.getFilePointer();
      }

      if (in != null)
      {
         return streamPosition;
      }

      return pos;
   }

   public void seek(long pos) throws IOException
   {
      if (file != null)
      {
         file.seek(pos);
      }
      else if (in != null)
      {
         // Rewinds to the start before skipping forward. A ByteArrayInputStream goes back to its
         // mark, which is the start unless mark was called. Other streams must accept a negative
         // skip of the full position, or the seek fails with ServiceException 130.
         if (in instanceof ByteArrayInputStream)
            in.reset();
         else if (in.skip(-streamPosition) != -streamPosition)
            throw new ServiceException(130, "The specified stream does not support seeking.");

         long skipped = 0L;
         while (skipped < pos)
         {
            long n = in.skip(pos - skipped);
            // When skip makes no progress, one byte is read to move forward or to detect the end.
            // At end of stream the loop stops early.
            if (n <= 0)
            {
               if (in.read() < 0)
                  break;
               n = 1;
            }
            skipped += n;
         }

         // Records the bytes actually passed, which is less than pos if the stream ended first.
         streamPosition = skipped;
      }
      else
      {
         // pos may equal the array length, which places the position just past the last byte.
         if (pos < 0 || pos > bytes.length)
            throw new IOException("Array index out of bounds.");

         this.pos = (int)pos;
      }
   }

   public long length() throws IOException
   {
      if (file != null)
      {
         return file.length();
      }

      if (in != null)
      {
         if (streamLength > 0)
            return streamLength;

         // Without a cached length this is only an estimate, because available() need not report
         // every remaining byte.
         return streamPosition + in.available();
      }

      return this.bytes.length;
   }

   public void cacheLength() throws IOException
   {
      if (in == null)
         return; // no caching needed

      long length = streamPosition;

      // Measures the stream by skipping through what available() reports. With streamPosition 4
      // and 6 more bytes, length becomes 10.
      while (in.available() > 0)
      {
         long available = in.available();
         long skipped = in.skip(available);
         if (skipped <= 0)
            break;
         length += skipped;
      }

      this.streamLength = length;

      // Moves back to the earlier position: a ByteArrayInputStream resets and skips forward 4,
      // while other streams skip by 4 − 10 = −6.
      if (in instanceof ByteArrayInputStream)
      {
         in.reset();
         in.skip(streamPosition);
      }
      else
         in.skip(streamPosition - length);
   }

   public void setLength(long length) throws IOException
   {
      if (file != null)
      {
         file.setLength(length);
         return;
      }

      throw new IOException();
   }

   public void close() throws IOException
   {
      // Only a file is closed; a stream given to the constructor is left open.
      if (file != null)
      {
         file.close();
      }
   }

   public byte readByte() throws IOException
   {
      if (file != null)
      {
         return file.readByte();
      }

      if (in != null)
      {
         int b = in.read();
         // Reaching the end of the stream raises EOFException instead of returning -1.
         if (b < 0)
            throw new EOFException("End of input reached.");

         streamPosition++;

         return (byte)b;
      }

      if (pos == bytes.length)
         throw new IOException("End of input reached.");

      return bytes[pos++];
   }

}//END class ReadableSource2
