package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Deflates what is written to it into another stream. A raw stream has no zlib header or
 * checksum. flush() ends the output so far on a byte boundary (a sync flush), so that what was
 * written up to then can be inflated on its own while the stream keeps its history.
 */
class CompressorOutputStream extends OutputStream {
   private OutputStream sink;
   private Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
   private int level = Deflater.DEFAULT_COMPRESSION;
   private byte[] output = new byte[4096];

   public CompressorOutputStream(OutputStream sink) {
      this.sink = sink;
   }

   /**
    * Takes effect only before the first write.
    */
   public void setRaw(boolean raw) {
      this.deflater.end();
      this.deflater = new Deflater(this.level, raw);
   }

   public void setLevel(int level) {
      this.level = level;
      this.deflater.setLevel(level);
   }

   @Override
   public void write(int b) throws IOException {
      write(new byte[] { (byte) b }, 0, 1);
   }

   @Override
   public void write(byte[] buffer, int offset, int length) throws IOException {
      if (length <= 0)
         return;
      deflater.setInput(buffer, offset, length);
      while (!deflater.needsInput()) {
         drain(Deflater.NO_FLUSH);
      }
   }

   @Override
   public void flush() throws IOException {
      int count;
      do {
         count = drain(Deflater.SYNC_FLUSH);
      } while (count == output.length);
      sink.flush();
   }

   /**
    * Finishes the deflate stream and closes the sink.
    */
   @Override
   public void close() throws IOException {
      deflater.finish();
      while (!deflater.finished()) {
         drain(Deflater.NO_FLUSH);
      }
      deflater.end();
      sink.close();
   }

   private int drain(int flush) throws IOException {
      int count = deflater.deflate(output, 0, output.length, flush);
      if (count > 0)
         sink.write(output, 0, count);
      return count;
   }
}
