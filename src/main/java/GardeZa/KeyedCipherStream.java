/*
 * Runs CipherEngine3.cryptBlock over 8-byte blocks with a four-int key loaded from the given bytes
 * and the given round count, with chaining and padding turned on.
 */
package GardeZa;

class KeyedCipherStream extends CipherStreamBase
{
  private int[] key =    new int[4];
  private int rounds =   32;

  KeyedCipherStream(byte[] encrypted,byte[] ivec,int offset,int len,int rounds)
   {
   super(ivec,8,8,offset,len);

   CipherEngine3.loadKey(encrypted,key);

   this.rounds = rounds;

   chained = true;
   padded    = true;
   }

  @Override
  protected void process() throws Exception
   {
   CipherEngine3.cryptBlock(block,key,rounds);
   }

}
