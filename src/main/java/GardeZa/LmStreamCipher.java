/*
 * Plugs XorCipher into the block mode with 8-byte blocks. The key state is initialised from the
 * key once, and processBlock applies it to each work block.
 */
package GardeZa;

public
class LmStreamCipher extends CipherBlockMode
{
   private KeyState keyState = new KeyState();

   LmStreamCipher (byte []key, byte []iv, int cipher, int acc)
   {
      super (iv, 8, 8, cipher, acc);
      keyState.init (key);
      streaming = true;
      finalized = true;
      padded = true;
   }

   @Override
   protected void processBlock()
      throws Exception
   {
      XorCipher.process (workBlock, keyState);
   }
}
