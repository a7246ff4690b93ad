/*
 * Keeps one raw-mode compressor and one raw-mode decompressor alive across calls, so successive
 * chunks share a single stream context in each direction. Both are created lazily on first use.
 * The compressor writes into an in-memory buffer that is drained after every call, and the
 * decompressor reads from an input stream that grows with each chunk fed to it. finish closes
 * whichever sides exist.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class DeflateCodec {
   private ByteArrayOutputStream outputBuffer = null;
   private ByteBufferStream inputBuffer = null;
   private CompressorOutputStream compressor = null;
   private DecompressorInputStream decompressor = null;
   /**
    * Read only when the compressor is first created, so setLevel must come before the first
    * compress call to have any effect.
    */
   private int level = 4;

   public DeflateCodec() {
   }

   public byte[] compress(byte[] data) throws PacketException {
      return this.compressRange(data, 0, data.length);
   }

   public byte[] compressRange(byte[] data, int offset, int length) throws PacketException {
      try {
         if (this.outputBuffer == null) {
            this.outputBuffer = new ByteArrayOutputStream();
            this.compressor = new CompressorOutputStream(this.outputBuffer);
            this.compressor.setRaw(true);
            this.compressor.setLevel(this.level);
         }

         this.compressor.write(data, offset, length);
         // Flushing after each write makes every call return output for the bytes just written;
         // reset then empties the buffer so the next call returns only its own bytes.
         this.compressor.flush();
         byte[] result = this.outputBuffer.toByteArray();
         this.outputBuffer.reset();
         return result;
      } catch (IOException e) {
         throw new PacketException(e);
      }
   }

   public byte[] decompress(byte[] data, int offset, int length) throws PacketException {
      this.feed(data, offset, length);
      byte[] chunk = new byte[2000];
      ByteAccumulator result = new ByteAccumulator();

      int count;
      // Drains in 2000-byte steps until read returns 0 or -1; a 5000-byte result takes reads of
      // 2000, 2000 and 1000 before the ending read.
      while((count = this.readDecoded(chunk, 0, chunk.length)) > 0) {
         result.append(chunk, 0, count);
      }

      return result.toByteArray();
   }

   public void feed(byte[] data, int offset, int length) {
      // The first call copies the given range into a new stream and builds the decompressor over
      // it; later calls append to that same stream.
      if (this.inputBuffer == null) {
         this.inputBuffer = new ByteBufferStream(StringUtil5.copyOf(data, offset, length));
         this.decompressor = new DecompressorInputStream(this.inputBuffer);
         this.decompressor.setRaw(true);
         this.decompressor.setPartialReads(true);
      } else {
         this.inputBuffer.append(data, offset, length);
      }
   }

   public int readDecoded(byte[] buffer, int offset, int length) {
      try {
         return this.decompressor.read(buffer, offset, length);
      } catch (IOException e) {
         throw new PacketException(e);
      }
   }

   public void finish() {
      try {
         if (this.compressor != null) {
            this.compressor.close();
         }

         if (this.decompressor != null) {
            this.decompressor.close();
         }

      } catch (IOException e) {
         throw new PacketException(e);
      }
   }

   public void setLevel(int level) {
      this.level = level;
   }
}
