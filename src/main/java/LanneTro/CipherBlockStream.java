/*
 * Runs a key-initialised keystream cipher in an 8-byte block mode, XORing each working block with
 * keystream from that cipher.
 */
package LanneTro;

class CipherBlockStream extends BlockCipherMode3
{
   private Rc4Cipher9 cipher = new Rc4Cipher9();

   CipherBlockStream(byte[] key, byte[] iv, int ofs, int len)
   {
      super(iv, 8, 8, ofs, len);
      cipher.setKey(key);
      direct = true;
      started = true;
      finished = true;
   }

   @Override
   protected void processBlock() throws Exception
   {
      XorHelper.applyKeystream(workingBlock, cipher);
   }
}
