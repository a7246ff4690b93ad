package LanneTro;

/**
 *  A cipher working on 8 byte blocks with a configurable number of rounds.
 */
class IvCipher extends BlockCipherMode3 {

  /**
   *  Initializes a new 64-bit block cipher.
   */
  IvCipher(byte[] keyBytes, byte[] iv, int type, int mode, int defaultRounds) {
    // Blocks of 8 bytes in and 8 bytes out.
    super(iv, 8, 8, type, mode);
    
    XteaCipher2.loadKey(keyBytes, this.keyWords);
    // The rounds value comes from the caller and replaces the field default of 32.
    this.rounds = defaultRounds;
    
    // Signal that input and output blocks are chained or copied.
    this.started = true;
    this.finished = true;
  } // end IvCipher()

  /**
   *  Processes the current block in the configured direction.
   */
  @Override
  protected void processBlock()
    throws Exception 
  {
    // Operation codes 3 and 4 decrypt; every other code encrypts.
    if (this.mode == 4 ||
        this.mode == 3) {
      XteaCipher2.decipher(this.workingBlock, this.keyWords, this.rounds);
    } else {
      XteaCipher2.encipher(this.workingBlock, this.keyWords, this.rounds);
    } // end if()
  } // end processBlock()
  
    private int[] keyWords = new int[4];
    
    private int rounds = 32;
} // end IvCipher
