package GardeZa;

/**
 * Block cipher stream with 8 byte blocks whose key schedule and block
 * transformation are done by BlockCipherCore.
 */
class BlockCipherStream3 extends CipherStreamBase {

  private int[] roundKeys = new int[16];
  private byte[] keyBytes = new byte[16];
  private int rounds=0x10; 

  /**
   * Constructor for the block cipher stream.
   * @param key used to initialise the cipher 
   * @param cipherblock the block buffer passed to the base stream
   * @param direction the direction passed to the base stream
   * @param macSize the MAC size passed to the base stream
   */
  BlockCipherStream3(byte[] key, byte[] cipherblock, int direction, int 
	  macSize) {
    super(cipherblock, 8, 8, direction, macSize);
    // The round count comes from the key expansion and replaces the default of 16.
    rounds = BlockCipherCore.expandKey(key, roundKeys, keyBytes);
    isBlockCipher = true;
    direction0 = true;
  }

  /**
   * Transform the current block in spaceBottomPush in place.
   */
  @Override
  protected void processBlock() throws Exception {
    // The block is processed in place; the 8 byte block size is fixed by the superclass arguments.
    BlockCipherCore.cryptBlock(spaceBottomPush, roundKeys, keyBytes, rounds);
  }

   
}
