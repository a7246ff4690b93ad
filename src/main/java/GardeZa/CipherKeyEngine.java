/*
 * Transforms blocks with CipherKeyExpander, using a 16-int schedule and a 16-byte table filled
 * once in the constructor. The returned round count replaces the default 16, and processBlock
 * passes the mode's input buffer with all three.
 */
package GardeZa;

class CipherKeyEngine extends ModeEngine
{
   private int keySchedule[] = new int[16];
   private byte keyBytes[] = new byte[16];
   private int rounds = 16;

   CipherKeyEngine(byte[] secret, byte iv[], int inputOffset, int outputOffset)
   {
      super(iv, 8, 8, inputOffset, outputOffset);
      rounds = CipherKeyExpander.expandKey(secret, keySchedule, keyBytes);
      finalised = true;
      closed = true;
   }

   @Override
   protected void processBlock()
      throws Exception
   {
      CipherKeyExpander.cryptBlock(inputBuffer, keySchedule, keyBytes, rounds);
   }
}
