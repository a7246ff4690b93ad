package LanneTro;

/**
 * implements ctr mode
 *
 */
class XteaCtrMode extends BlockCipherMode4 {

  private int[] key = new int[4];

  private int rounds = 32;

  private int ctr = 0;

  /**
   * constructor
   *
   * @param key1  key1
   * @param iv    iv
   * @param bsize buffer size
   * @param psize padding size
   * @param len   number of rounds
   * @param ctr   initial ctr value
   */
  XteaCtrMode(byte[] key1, byte[] iv, int bsize, int psize, int len, int ctr) {
    // Both size arguments are fixed at 8, the XTEA block size.
    super(iv, 8, 8, bsize, psize);
    XteaEngine2.loadKey(key1, key);
    // Rounds comes from len; the default of 32 is replaced by every instance.
    rounds = len;
    this.ctr = ctr;

    // CTR always runs the cipher forward as a keystream, so decryption uses the same encryptor.
    encrypting = true;
    started = true;
  }

  /**
   * performs block encryption
   */
  @Override
  protected void processBlock() throws Exception {
    XteaEngine2.encipher(workingBlock, key, rounds, ctr);
  }
}
