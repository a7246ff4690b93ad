/*
 * Encrypts a byte stream and writes it to another RewindableSink. The constructor derives keys
 * from the password and writes salt and password verifier first. write XORs whole 16-byte blocks
 * with an AES counter keystream and feeds the encrypted bytes to the Sha1Digest2 MAC keyed with
 * authKey, holding any partial block in buffer. Finishing encrypts the held tail and appends a
 * 10-byte code from the MAC, after which writes throw.
 */
package GardeZa;

import java.io.IOException;

class ZipAesOutputStream implements RewindableSink {
   public static final int BLOCK_SIZE = 16;
   RewindableSink output = null;
   byte[] encryptionKey = null;
   byte[] authKey = null;
   byte[] salt = null;
   byte[] passwordVerifier = null;
   AesCtrKeystream cipher = null;
   Sha1Digest2 mac = null;
   int byteCount = 0;
   boolean finished = false;
   /**
    * Holds the bytes of an incomplete block between writes; bufferedLength says how many are
    * valid.
    */
   byte[] buffer = new byte[16];
   int bufferedLength = 0;

   private void initialize(int strength, byte[] password, KeyDeriver keyDeriver) throws Exception {
      // Salt, encryption key, authentication key and verifier are all read from the deriver after
      // deriveKeys; authKey is its getIv value.
      keyDeriver.deriveKeys(password, new AesStrength(strength));
      this.salt = keyDeriver.getSalt();
      this.encryptionKey = keyDeriver.getKey();
      this.authKey = keyDeriver.getIv();
      this.passwordVerifier = keyDeriver.getCheck();

      try {
         this.cipher = new AesCtrKeystream(this.encryptionKey);
         this.mac = new Sha1Digest2(this.authKey);
         this.mac.reset();
      } catch (Exception e) {
         throw new IOException(ErrorUtil.describe(e));
      }
   }

   public ZipAesOutputStream(RewindableSink output, int strength, byte[] password, KeyDeriver keyDeriver) throws IOException {
      this.output = output;

      try {
         this.initialize(strength, password, keyDeriver);
      } catch (Exception e) {
         throw new IOException(ErrorUtil.describe(e));
      }

      // Salt and password verifier precede the encrypted data.
      output.write(this.salt, 0, this.salt.length);
      output.write(this.passwordVerifier, 0, this.passwordVerifier.length);
      this.byteCount += this.salt.length + this.passwordVerifier.length;
   }

   public int getByteCount() {
      return this.byteCount;
   }

   /**
    * The close flag is ignored.
    */
   @Override
   public void setCloseOnFinish(boolean forceWrite) {
   }

   @Override
   public void write(byte[] buffer, int offset, int length) throws IOException {
      if (this.finished) {
         throw new IOException("Zip AES output was already finished.");
      } else {
         try {
            int remaining;
            // A held partial block is filled first. For example, with 10 bytes held and 30
            // written, 6 complete the block, which is encrypted and sent. The next 16 go out as
            // one run, and the last 8 are kept, leaving bufferedLength at 8.
            if (this.bufferedLength > 0) {
               remaining = 16 - this.bufferedLength;
               if (length < remaining) {
                  remaining = length;
               }

               System.arraycopy(buffer, offset, this.buffer, this.bufferedLength, remaining);
               this.bufferedLength += remaining;
               if (this.bufferedLength == 16) {
                  this.cipher.xorAll(this.buffer);
                  // The MAC covers the encrypted bytes; its output block is not used.
                  byte[] tag = new byte[this.buffer.length];
                  this.mac.transformBlock(this.buffer, 0, this.buffer.length, tag, 0);
                  this.output.write(this.buffer, 0, 16);
                  this.bufferedLength = 0;
               }

               offset += remaining;
               length -= remaining;
            }

            if (length > 0) {
               // Only whole blocks are encrypted here; the remainder below 16 bytes waits in
               // buffer for the next write or finish.
               remaining = length - length % 16;
               byte[] workBuffer;
               if (remaining > 0) {
                  workBuffer = ByteUtil.copyRange(buffer, offset, remaining);
                  this.cipher.xorAll(workBuffer);
                  this.mac.transformBlock(workBuffer, 0, workBuffer.length, workBuffer, 0);
                  this.output.write(workBuffer, 0, workBuffer.length);
               }

               workBuffer = this.buffer;
               offset += remaining;
               length %= 16;
               System.arraycopy(buffer, offset, workBuffer, 0, length);
               this.bufferedLength = length;
            }

         } catch (Exception e) {
            throw new IOException(ErrorUtil.describe(e));
         }
      }
   }

   @Override
   public void writeByte(int data) throws IOException {
      byte[] b = new byte[1];
      b[0] = (byte)data;
      this.write(b, 0, 1);
   }

   /**
    * Unlike finish, calling this after finishing just returns the underlying sink.
    */
   public RewindableSink finishAndGetOutput() throws IOException {
      if (!this.finished) {
         this.finishEncryption();
      }

      return this.output;
   }

   private void finishEncryption() throws IOException {
      try {
         if (this.bufferedLength > 0) {
            // The keystream is XORed over the full 16-byte buffer, but only the bufferedLength
            // valid bytes go to the MAC and the output.
            this.cipher.xorAll(this.buffer);
            this.mac.transformBlock(this.buffer, 0, this.bufferedLength, this.buffer, 0);
            this.output.write(this.buffer, 0, this.bufferedLength);
         }

         this.mac.processBytes(ByteDefaults.EMPTY_BYTES, 0, 0);
         // A 10-byte authentication code closes the encrypted data.
         byte[] authCode = CipherUtil.getKeyBytes(this.mac);
         this.output.write(authCode, 0, 10);
         this.byteCount += 10;
         this.finished = true;
      } catch (Exception e) {
         throw new IOException(ErrorUtil.describe(e));
      }
   }

   @Override
   public void finish() throws IOException {
      if (!this.finished) {
         this.finishEncryption();
      } else {
         throw new IOException("Zip AES output was already finished.");
      }
   }

   @Override
   public void flush() throws IOException {
      this.output.flush();
   }

   @Override
   public void mark(String charset) throws IOException {
      throw new IOException("Not supported.");
   }

   @Override
   public boolean rewindToMark(String charset) throws IOException {
      throw new IOException("Not supported.");
   }

   @Override
   public void restorePosition() throws IOException {
      throw new IOException("Not supported.");
   }

   @Override
   public boolean isBuffered() {
      return false;
   }
}
