package LanneTro;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes an input stream as Base64 and allows to read from it.
 */
class Base64EncodingStream extends InputStream
{
   /**
    * The standard Base64 alphabet, indexed by 6-bit value 0 to 63.
    */
   private static final char alphabet[];
   
   static {
      alphabet = new char[64];
   
      int i = 0;
   
      alphabet[i++] = 'A'; alphabet[i++] = 'B'; alphabet[i++] = 'C'; alphabet[i++] = 'D';
      alphabet[i++] = 'E'; alphabet[i++] = 'F'; alphabet[i++] = 'G'; alphabet[i++] = 'H';
      alphabet[i++] = 'I'; alphabet[i++] = 'J'; alphabet[i++] = 'K'; alphabet[i++] = 'L';
      alphabet[i++] = 'M'; alphabet[i++] = 'N'; alphabet[i++] = 'O'; alphabet[i++] = 'P';
      alphabet[i++] = 'Q'; alphabet[i++] = 'R'; alphabet[i++] = 'S'; alphabet[i++] = 'T';
      alphabet[i++] = 'U'; alphabet[i++] = 'V'; alphabet[i++] = 'W'; alphabet[i++] = 'X';
      alphabet[i++] = 'Y'; alphabet[i++] = 'Z';
      alphabet[i++] = 'a'; alphabet[i++] = 'b'; alphabet[i++] = 'c'; alphabet[i++] = 'd';
      alphabet[i++] = 'e'; alphabet[i++] = 'f'; alphabet[i++] = 'g'; alphabet[i++] = 'h';
      alphabet[i++] = 'i'; alphabet[i++] = 'j'; alphabet[i++] = 'k'; alphabet[i++] = 'l';
      alphabet[i++] = 'm'; alphabet[i++] = 'n'; alphabet[i++] = 'o'; alphabet[i++] = 'p';
      alphabet[i++] = 'q'; alphabet[i++] = 'r'; alphabet[i++] = 's'; alphabet[i++] = 't';
      alphabet[i++] = 'u'; alphabet[i++] = 'v'; alphabet[i++] = 'w'; alphabet[i++] = 'x';
      alphabet[i++] = 'y'; alphabet[i++] = 'z';
      alphabet[i++] = '0'; alphabet[i++] = '1'; alphabet[i++] = '2'; alphabet[i++] = '3';
      alphabet[i++] = '4'; alphabet[i++] = '5'; alphabet[i++] = '6'; alphabet[i++] = '7';
      alphabet[i++] = '8'; alphabet[i++] = '9'; alphabet[i++] = '+'; alphabet[i++] = '/';
   }
   /**
    * Holds one encoded chunk: 0x30000 input bytes give 0x40000 characters plus CRLFs every 76,
    * which fit in 0x50000.
    */
   private byte[] buffer = new byte[0x50000];
   private int readPos = 0, fillCount = 0, lineLength = 0;
   private InputStream source = null;
   private byte[] pending = new byte[0];
    
   /**
    * Initializes the object, binding it to the specified source stream, ready
    * to encode the data when called upon to do so.
    *
    * @param source The source stream from which to read data to be encoded.
    */
   public Base64EncodingStream(InputStream source)
   {
      this.source = source;
   }

   /**
    * Attempts to read the specified maximum number of bytes, or as many as can 
    * be read if that number is not possible.
    *
    * @param output The output buffer into which encoded data will be written.
    * @param offset The output index at which data will be written.
    * @param maxBytes The maximum number of bytes to write.
    * @return The total number of bytes written.
    */
   public int read(byte[] output, int offset, int maxBytes) throws IOException
   {
      // Returns -1 only when no byte at all is available; an IOException after the first byte ends
      // the read early with what was read.
      int result = 0, r;
      
      r = read();
      if (r == -1)
         return -1;
         
      output[offset + result++] = (byte) r;   
      try
      {
         while (result < maxBytes && (r = read()) != -1)
            output[offset + result++] = (byte) r;
      }
      catch (IOException ex) { }
         
      return result;
   }

   /**
    * Attempts to read the specified maximum number of bytes, or as many as can 
    * be read if that number is not possible.
    *
    * @param output The output buffer into which encoded data will be written.
    * @return The total number of bytes written.
    */
   public int read(byte[] output) throws IOException
   {
      return read(output, 0, output.length);
   }
  
   /**
    * Returns the next encoded byte from the stream
    */
   public int read() throws IOException
   {
      if (readPos >= fillCount)
      {
         fillBuffer();
         if (fillCount == 0)
            return -1;
      }
     
      // Encoded bytes are ASCII, so the signed byte is never negative here.
      return buffer[readPos++];
   }

   /**
    * Closes the source stream.
    */
   public void close() throws IOException
   {
      source.close();
   }

   /**
    * Fills the buffer with as much data as possible from the source stream.
    */
   private void fillBuffer() throws IOException
   {
      int read, groupCount, start = 0;
      // A multiple of 3, so a full read leaves no leftover bytes to carry.
      byte[] input = new byte[0x30000];

      System.arraycopy(pending, 0, input, 0, pending.length);
      boolean atEnd = false;
      read = pending.length;
      // reads until a whole group is available; the source reports -1 once it is exhausted
      do
      {
         int count = source.read(input, read, input.length - read);
         if (count < 0)
            atEnd = true;
         else
            read += count;
      } while (read < 3 && !atEnd);

      readPos = 0;
      fillCount = 0;

      groupCount = (read / 3);
      pending = new byte[read % 3];
      // Leftover 1 or 2 bytes are carried to the next fill, so groups never break across reads.
      System.arraycopy(input, read - pending.length, pending, 0, pending.length);

      for (int j = 0; j < groupCount; j++)
      {
         start = (j * 3);

         // Each 3 input bytes become 4 characters: 0x4D 0x61 0x6E ("Man") gives "TWFu".
         buffer[fillCount++] = (byte)alphabet[(input[start] >> 2) & 0x3F];
         buffer[fillCount++] = (byte)alphabet[((input[start] << 4) & 0x30) + ((input[start + 1] >> 4) & 0xF)];
         buffer[fillCount++] = (byte)alphabet[((input[start + 1] << 2) & 0x3C) + ((input[start + 2] >> 6) & 0x03)];
         buffer[fillCount++] = (byte)alphabet[input[start + 2] & 0x3F];
         
         lineLength += 4;
         // Inserts CRLF after every 76 characters, that is every 19 groups.
         if (lineLength == 76)
         {
            buffer[fillCount++] = BaseOptions.CR_BYTES[0];
            buffer[fillCount++] = BaseOptions.LF_BYTES[0];
            lineLength = 0;
         }
      }

      // add padding if we've reached the end of the source stream
      if (atEnd && pending.length > 0)
      {
         if (pending.length == 1)
         {
            // add four zero bits to pad out the 6 bit block and two
            // padding '=' characters
            buffer[fillCount++] = (byte)alphabet[(pending[0] >>> 2) & 0x3F];
            // The single byte's low 2 bits move to the top of the second character; the rest are
            // zero.
            buffer[fillCount++] = (byte)alphabet[(pending[0] << 4) & 0x30];
            buffer[fillCount++] = 0x3D; // =
            buffer[fillCount++] = 0x3D; // =
         }
         else if (pending.length == 2)
         {
            // add two zero bits to padd out the 6 bit block and one
            // padding '=' character
            buffer[fillCount++] = (byte)alphabet[(pending[0] >>> 2) & 0x3F];
            buffer[fillCount++] = (byte)alphabet[((pending[0] << 4) & 0x30) + ((pending[1] >>> 4) & 0x0F)];
            buffer[fillCount++] = (byte)alphabet[(pending[1] << 2) & 0x3C];
            buffer[fillCount++] = 0x3D; // =
         }
         
         // Clears the carried bytes so a later call returns end of stream.
         pending = new byte[0];
         lineLength += 4;
         if (lineLength == 76)
         {
            buffer[fillCount++] = BaseOptions.CR_BYTES[0]; 
            buffer[fillCount++] = BaseOptions.LF_BYTES[0];
            lineLength = 0;
         }
      }
   }
}
