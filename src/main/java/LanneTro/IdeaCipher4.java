/*
 * Block cipher with 8-byte blocks that expands the key once into a 52-entry subkey table, then
 * transforms each working block in place with IdeaAlgorithm.
 */
package LanneTro;

//----------------------------------------------------------------------------
class IdeaCipher4 extends BlockCipherBase
{
   private short[] subkeys = new short[52];

   //---------------------------------------------------------------------------
   IdeaCipher4(byte[] key, byte[] iv, int direction, int padding)
   {
      super(iv, 8, 8, direction, padding);
      IdeaAlgorithm.expandKey(key, this.subkeys);
      
      started = true;
      finished = true;
   }

   //---------------------------------------------------------------------------
   @Override
   protected void processBlock() throws Exception
   {
      IdeaAlgorithm.transformBlock(workingBlock, this.subkeys);
   }

} // IdeaCipher4
