/*
 * Runs IntKeyCipher over 8-byte blocks in the cipher stream base. The byte key is expanded once
 * into a 32-word schedule, and each nextBlock call applies that schedule to the current block.
 */
package GardeZa;

public
class IntKeyCipherStream extends CipherStreamBase
{
   /* Expanded key */
   private int expandedKey[] = new int[32];
   /**
    * Initialize expanded key.
    */
   IntKeyCipherStream (byte []key, byte []iv, int cipher, int acc)
   {
      super (iv, 8, 8, cipher, acc);
      IntKeyCipher.expandKey (key, 0, expandedKey);
      finished = true;
      closed = true;
   }

   @Override
   protected void nextBlock ()
      throws Exception
   {
      IntKeyCipher.process (block, expandedKey);
   }
}
