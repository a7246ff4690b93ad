package LanneTro;

/**
 *  A cipher working on 16 byte blocks.
 */
class SymmetricBlockCipher extends BlockCipherBase {

  /**
   *  Initializes a new block cipher.
   */
  SymmetricBlockCipher(byte[] keyBytes, byte[] iv, int type, int mode) {
    // Blocks of 16 bytes in and 16 bytes out.
    super(iv, 16, 16, type, mode);
    
    // The key schedule fills keyWords and tables once; every block then reuses them.
    TwofishAlgorithm.expandKey(keyBytes, this.keyWords, this.tables);
    
    // Signal that input and output blocks are chained or copied.
    this.started = true;
    this.finished = true;
  } // end SymmetricBlockCipher()

  /**
   *  Processes the current block.
   */
  @Override
  protected void processBlock()
    throws Exception 
  {
    TwofishAlgorithm.encryptBlock(this.workingBlock, this.keyWords, this.tables);      
  } // end processBlocks()
  
    private int[] keyWords = new int[40];

    private int[] tables = new int[1024];
} // end SymmetricBlockCipher
