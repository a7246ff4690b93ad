/*
 * Compresses input with a DeflaterEngine, LzDeflater by default, and writes the output to a
 * ByteSink, XORing each byte with a KeyStream when one is set. deflateInput feeds the engine at
 * most 1000 bytes at a time and drains 4096-byte chunks until the engine wants more input. finish
 * or finishAndFlush then empties the engine and flushes the sink. Every chunk reuses one buffer.
 */
package GardeZa;

import java.io.IOException;

class EncryptingDeflater {
   protected KeyStream cipher = null;
   private byte[] chunkBuffer = null;
   protected DeflaterEngine deflater = null;
   protected ByteSink output = null;

   public EncryptingDeflater(ByteSink output, DeflaterEngine deflater) {
      this.output = output;
      this.chunkBuffer = new byte[4096];
      this.deflater = deflater;
   }

   public EncryptingDeflater(ByteSink output) {
      this(output, new LzDeflater());
   }

   /**
    * Only an LzDeflater engine takes the level; for any other engine this does nothing.
    */
   public void setLevel(int level) {
      if(this.deflater instanceof LzDeflater) {
         ((LzDeflater)this.deflater).setLevel(level);
      }

   }

   private int deflateChunk() throws IOException {
      int count = this.deflater.deflate(this.chunkBuffer, 0, this.chunkBuffer.length);
      this.encryptAndWrite(this.chunkBuffer, count);
      return count;
   }

   /**
    * Encrypts in place, so the caller's buffer holds ciphertext afterwards; after each XOR the
    * plaintext byte, not the ciphertext, advances the key stream.
    */
   public void encryptAndWrite(byte[] buffer, int length) throws IOException {
      int idx;
      if(this.cipher != null) {
         for(idx = 0; idx < length; ++idx) {
            byte b = (byte)(buffer[idx] ^ this.cipher.nextByte());
            this.cipher.update(buffer[idx]);
            buffer[idx] = b;
         }
      }

      if(length > 0) {
         this.output.write(buffer, 0, length);
      }

   }

   public void deflateInput(byte[] data, int offset, int length) throws IOException {
      int chunk;
      for(; length > 0; length -= chunk) {
         // An input of 2500 bytes goes in as 1000, 1000 and 500.
         chunk = length < 1000?length:1000;
         this.deflater.setInput(data, offset, chunk);

         while(!this.deflater.needsInput()) {
            int written = this.deflateChunk();
            // No output while the engine still does not need input means no progress, so this
            // throws instead of looping forever.
            if(written <= 0 && !this.deflater.needsInput()) {
               throw new IOException("Failed to deflate input.");
            }
         }

         offset += chunk;
      }

   }

   public void finish() throws IOException {
      this.deflater.finish();

      while(true) {
         if(!this.deflater.isDone()) {
            this.deflateChunk();
            continue;
         }

         this.output.flush();
         return;
      }
   }

   /**
    * Throws with code 199 when a pass yields nothing before the engine reports finished.
    */
   public void finishAndFlush() throws IOException {
      this.deflater.requestFinish();

      int count;
      while(!this.deflater.isFinished()) {
         count = this.deflateChunk();
         if(count <= 0 && !this.deflater.isFinished()) {
            throw new CodedException2(199, "Unable to deflate all input.");
         }
      }

      // The bytes drained here also go through the cipher.
      count = this.deflater.drain(this.chunkBuffer, 0, this.chunkBuffer.length);
      if(count > 0) {
         this.encryptAndWrite(this.chunkBuffer, count);
      }

      this.output.flush();
   }

   /**
    * Little-endian and sent straight to the sink, bypassing the cipher: 0x1234 writes 0x34, then
    * 0x12.
    */
   protected void writeShort(int value) throws IOException {
      this.output.write(new byte[] {(byte)value}, 0, 1);
      this.output.write(new byte[] {(byte)(value >> 8)}, 0, 1);
   }

   protected void writeInt(int value) throws IOException {
      this.writeShort(value);
      this.writeShort(value >> 16);
   }
}
