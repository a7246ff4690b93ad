/*
 * Block-mode layer built on one abstract cryptBlock call, which transforms inputBuffer in place.
 * The block loops copy data through inputBuffer and call cryptBlock. The chained loops seed
 * inputBuffer from iv and write their final state back to iv, so a later call continues the same
 * chain. processBytes is the public entry point. It checks bounds, then routes to the bypass path,
 * to ciphertext stealing for mode 5, or to padding followed by processMode; modes 3 and 4 are
 * never padded.
 */
package LanneTro;

abstract class AeadBase extends AbstractBlockMode {
   protected AeadBase(byte[] iv, int blockSize, int keySize, int mode, int padding) {
      super(iv, blockSize, keySize, mode, padding);
   }

   @Override
   protected void processCbcBlocks(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
      // Each block is copied in, transformed on its own and copied out, with no chaining and no
      // use of iv. A full blockSize is always copied, so length has to be a multiple of blockSize.
      while(length > 0) {
         System.arraycopy(input, inputOffset, this.inputBuffer, 0, this.blockSize);
         inputOffset += this.blockSize;
         this.cryptBlock();
         System.arraycopy(this.inputBuffer, 0, output, outputOffset, this.blockSize);
         outputOffset += this.blockSize;
         length -= this.blockSize;
      }

   }

   @Override
   protected void processEcbBlocks(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
      System.arraycopy(this.iv, 0, this.inputBuffer, 0, this.blockSize);

      while(length > 0) {
         for(int index = 0; index < this.blockSize; ++index) {
            this.inputBuffer[index] = (byte)(this.inputBuffer[index] ^ input[inputOffset++]);
         }

         this.cryptBlock();
         System.arraycopy(this.inputBuffer, 0, output, outputOffset, this.blockSize);
         outputOffset += this.blockSize;
         length -= this.blockSize;
      }

      // The last output becomes the new iv, so the next call carries on the chain.
      System.arraycopy(this.inputBuffer, 0, this.iv, 0, this.blockSize);
   }

   @Override
   protected void encryptCfbBlocks(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
      // The keystream comes from running cryptBlock on its own previous output, starting from iv,
      // and input is never fed back into it. The last pass may be partial: with blockSize 16 and
      // length 20, the second pass uses count 4.
      System.arraycopy(this.iv, 0, this.inputBuffer, 0, this.blockSize);

      while(length > 0) {
         this.cryptBlock();
         int count = Math.min(length, this.blockSize);

         // inputOffset advances in the loop header, while index and length advance in the body.
         for(int index = 0; index < count; ++inputOffset) {
            output[outputOffset++] = (byte)(this.inputBuffer[index] ^ input[inputOffset]);
            ++index;
            --length;
         }
      }

      System.arraycopy(this.inputBuffer, 0, this.iv, 0, this.blockSize);
   }

   @Override
   protected void decryptCfbBlocks(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
      // Uses one cryptBlock call per byte. saved keeps the register as it was before the call.
      System.arraycopy(this.iv, 0, this.inputBuffer, 0, this.blockSize);
      byte[] saved = new byte[this.blockSize];

      // The first result byte is XORed with one input byte. The register then shifts left one byte
      // from saved, and that keystream byte enters at the end.
      while(length > 0) {
         System.arraycopy(this.inputBuffer, 0, saved, 0, this.blockSize);
         this.cryptBlock();
         output[outputOffset++] = (byte)(this.inputBuffer[0] ^ input[inputOffset++]);
         --length;
         this.inputBuffer[this.blockSize - 1] = this.inputBuffer[0];
         System.arraycopy(saved, 1, this.inputBuffer, 0, this.blockSize - 1);
      }

      System.arraycopy(this.inputBuffer, 0, this.iv, 0, this.blockSize);
   }

   @Override
   protected void decryptOfbBlocks(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
      System.arraycopy(this.iv, 0, this.inputBuffer, 0, this.blockSize);
      byte[] saved = new byte[this.blockSize];

      // Same one-byte shift as decryptCfbBlocks, except the byte shifted in is the XOR result that
      // was also written to output.
      while(length > 0) {
         System.arraycopy(this.inputBuffer, 0, saved, 0, this.blockSize);
         this.cryptBlock();
         byte value = (byte)(this.inputBuffer[0] ^ input[inputOffset++]);
         this.inputBuffer[this.blockSize - 1] = value;
         output[outputOffset++] = value;
         --length;
         System.arraycopy(saved, 1, this.inputBuffer, 0, this.blockSize - 1);
      }

      System.arraycopy(this.inputBuffer, 0, this.iv, 0, this.blockSize);
   }

   @Override
   protected void encryptOfbBlocks(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
      System.arraycopy(this.iv, 0, this.inputBuffer, 0, this.blockSize);

      // Like encryptCfbBlocks, except each XOR result overwrites its byte of inputBuffer, so the
      // next cryptBlock runs on output bytes. On a partial last pass only count bytes are
      // replaced.
      while(length > 0) {
         this.cryptBlock();
         int count = Math.min(length, this.blockSize);

         for(int index = 0; index < count; ++inputOffset) {
            byte value = (byte)(this.inputBuffer[index] ^ input[inputOffset]);
            this.inputBuffer[index] = value;
            output[outputOffset++] = value;
            ++index;
            --length;
         }
      }

      System.arraycopy(this.inputBuffer, 0, this.iv, 0, this.blockSize);
   }

   @Override
   protected void processBypassBlocks(byte[] input, int inputOffset, int length, byte[] output, int outputOffset) throws Exception {
      // The whole input is handled in one cryptBlock call. inputBuffer is resized to exactly
      // length, and an existing buffer of that size is reused.
      if(this.inputBuffer == null || this.inputBuffer.length != length) {
         this.inputBuffer = new byte[length];
      }

      System.arraycopy(input, inputOffset, this.inputBuffer, 0, length);
      this.cryptBlock();
      System.arraycopy(this.inputBuffer, 0, output, outputOffset, length);
   }

   protected abstract void cryptBlock() throws Exception;

   protected byte[] encryptCts(byte[] input, int offset, int length) throws Exception {
      // After processBuffered, the tail of bufferCount bytes held in buffer must be longer than
      // one block. buffer must hold at least two blocks, because the second block is read from
      // offset blockSize.
      byte[] processed = new byte[length + this.bufferCount];
      int processedLength = this.processBuffered(input, offset, length, processed, 0);
      if(this.bufferCount <= this.blockSize) {
         throw new Exception("CTS require the plaintext to be longer than one block.");
      } else {
         byte[] firstBlock = new byte[this.blockSize];
         // The first tail block goes through the chaining loop, which also leaves its output in iv
         // for the second block.
         this.processEcbBlocks(this.buffer, 0, this.blockSize, firstBlock, 0);

         // Zero-fills the unused end of buffer, so the short final block is encrypted with
         // trailing zeros.
         for(int index = this.bufferCount; index < this.buffer.length; ++index) {
            this.buffer[index] = 0;
         }

         byte[] secondBlock = new byte[this.blockSize];
         this.processEcbBlocks(this.buffer, this.blockSize, this.blockSize, secondBlock, 0);
         // The result is the processed prefix, then the full second block, then the leading bytes
         // of the first block. With blockSize 16 and bufferCount 20 that is processedLength + 16 +
         // 4 bytes, matching the tail length.
         byte[] result = new byte[processedLength + this.bufferCount];
         System.arraycopy(processed, 0, result, 0, processedLength);
         System.arraycopy(secondBlock, 0, result, processedLength, secondBlock.length);
         System.arraycopy(firstBlock, 0, result, processedLength + secondBlock.length, this.bufferCount - this.blockSize);
         return result;
      }
   }

   /**
    * doFinal keeps no extra state and returns exactly what processBytes returns.
    */
   public byte[] doFinal(byte[] input, int offset, int length) throws Exception { return processBytes(input, offset, length); }

   public byte[] processBytes(byte[] input, int offset, int length) throws Exception {
      // A range past the end of the array is rejected before any mode state changes.
      if(offset + length > input.length) {
         throw new Exception("Offset and length combination goes beyond bounds of array.");
      } else if(this.bypass) {
         byte[] output = new byte[length];
         this.processBypassBlocks(input, offset, length, output, 0);
         return output;
      } else if(this.mode == 5) {
         return this.encryptCts(input, offset, length);
      } else {
         // Modes 3 and 4 skip this padding block, so processMode receives their input at any
         // length.
         int remainder = length % this.blockSize;
         if(this.mode != 4 && this.mode != 3) {
            // padding 1 means no padding. Unaligned input is an error, and aligned input passes
            // through unchanged.
            if(remainder > 0 && this.padding == 1) {
               throw new Exception("Length is not a multiple of InputBlockSize and Padding is set to None.");
            }

            if(this.padding != 1) {
               // remainder is between 0 and blockSize - 1, so padLength is between 1 and
               // blockSize. Aligned input therefore gains a whole block: blockSize 16 and length
               // 32 give padLength 16.
               int padLength = this.blockSize - remainder;
               if(padLength > 0) {
                  byte[] padded = new byte[length + padLength];
                  System.arraycopy(input, offset, padded, 0, length);
                  byte padByte = 0;
                  // padding 2 fills every pad byte with padLength. Padding 4 uses zeros and puts
                  // padLength last, and padding 5 uses random bytes and puts padLength last.
                  // Padding 3 and any other value give all zeros. Example: length 20 with
                  // blockSize 16 gives padLength 12, and padding 4 writes eleven zeros followed by
                  // 12.
                  switch(this.padding) {
                  case 2:
                  case 4:
                  case 5:
                     padByte = (byte)padLength;
                     break;
                  case 3:
                     padByte = 0;
                  }

                  // Random bytes are drawn for every padded call but only padding 5 reads them,
                  // picked by the byte's position within its block.
                  byte[] randomPad = CryptoUtils3.randomBytes(this.blockSize);

                  for(int index = length; index < length + padLength; ++index) {
                     byte value = padByte;
                     if(index < length + padLength - 1) {
                        if(this.padding == 4) {
                           value = 0;
                        }

                        if(this.padding == 5) {
                           value = randomPad[index % this.blockSize];
                        }
                     }

                     padded[index] = value;
                  }

                  input = padded;
                  offset = 0;
                  length += padLength;
               }
            }
         }

         byte[] output = new byte[length];
         this.processMode(input, offset, length, output, 0);
         return output;
      }
   }
}
