/*
 * Applies a block cipher to the ModeEngine input buffer, using subkeys expanded once from the key
 * at construction into a 40-int array and a 1024-int table. processBlock decrypts when mode is 3
 * or 4 and encrypts in every other mode.
 */
package GardeZa;

class BlockCipherCore extends ModeEngine { 
  private int[] wKey = new int[40];
  private int[] wSBox = new int[1024];

  BlockCipherCore(byte[] pKey, byte[] pIv, int pDigestType, int pMessageLength){ 
    super(pIv, 16, 16, pDigestType, pMessageLength);
    
    SubkeyCipherCore.expandKey(pKey, this.wKey, this.wSBox);

    finalised = true;
    closed = true;

  }

  @Override
  protected void processBlock() 
    throws Exception
  {
    if ((this.mode == 4) || (this.mode == 3))
    {    
      SubkeyCipherCore.decryptBlock(this.inputBuffer, this.wKey, this.wSBox);
    }
    else
    {     
      SubkeyCipherCore.encryptBlock(this.inputBuffer, this.wKey, this.wSBox);
    }
  }
}
