package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a deflate stream read from another stream. A raw stream has no zlib header or
 * checksum. With partial reads a read gives what the input read so far decodes to, and 0 once
 * that input is used up, so more input can be appended to the source and read later.
 */
class DecompressorInputStream extends InputStream {
   private InputStream source;
   private Inflater inflater = new Inflater(false);
   private boolean partialReads = false;
   private byte[] input = new byte[4096];

   public DecompressorInputStream(InputStream source) {
      this.source = source;
   }

   /**
    * Takes effect only before the first read.
    */
   public void setRaw(boolean raw) {
      this.inflater.end();
      this.inflater = new Inflater(raw);
   }

   public void setPartialReads(boolean partialReads) {
      this.partialReads = partialReads;
   }

   @Override
   public int read() throws IOException {
      byte[] one = new byte[1];
      int count;
      while ((count = read(one, 0, 1)) == 0) {
         if (partialReads)
            return -1;
      }
      return (count < 0) ? -1 : (one[0] & 0xFF);
   }

   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException {
      int total = 0;
      try {
         while (total < length) {
            int count = inflater.inflate(buffer, offset + total, length - total);
            total += count;
            if (count > 0)
               continue;
            if (inflater.finished() || inflater.needsDictionary())
               break;
            if (inflater.needsInput()) {
               // Without partial reads, a read waits for input until the buffer is full or the
               // source ends.
               if (partialReads && total > 0)
                  break;
               int read = source.read(input, 0, input.length);
               if (read <= 0)
                  return (total > 0 || partialReads) ? total : -1;
               inflater.setInput(input, 0, read);
            }
         }
      } catch (DataFormatException e) {
         throw new IOException(e.getMessage(), e);
      }
      return (total == 0 && inflater.finished()) ? -1 : total;
   }

   @Override
   public void close() throws IOException {
      inflater.end();
      source.close();
   }
}
