package GardeZa;

/**
 * Block cipher with 16-byte blocks and feedback; a 40-word round-key schedule is built once from
 * the key and reused for every block.
 */
class CipherStream3 extends ModeEngine {
    private int[] roundKeys = new int[40];
    private int[] workspace = new int[1024];

    // / <summary>
    // / Builds a new cipher instance with the provided key, initialization
    // / vector and mode/padding options.
    // / </summary>
    // / 
    // / <param name="key">
    // /  Byte array containing encryption or decryption key
    // / </param>
    // / 
    // / <param name="initializationVector">
    // /  Byte array containing initialization vector
    // / </param>
    // / 
    // / <param name="paddingMode">
    // /  Type of padding to be used
    // / </param>
    // / 
    // / <param name="cipherMode">
    // /  Mode to be used during encryption or decryption
    // / </param>
    CipherStream3(byte[] key, byte[] initializationVector, int paddingMode, int cipherMode) {
        super(initializationVector, 16, // feedbackSize
                16, // inputBlockSize
                paddingMode, cipherMode);

        // initialize the round keys using the byte key
        ParameterLookup.expandKey(key, this.roundKeys, this.workspace);
        // The fixed key schedule lets one instance transform many blocks and be reused.
        finalised = true;
        closed = true;
    }

    // / <summary>
    // / Encrypts or decrypts the current block buffer
    // / </summary>
    // / 
    @Override
    protected void processBlock() throws Exception {
        // Modes 4 and 3 encrypt; every other mode value decrypts.
        if ((mode == 4) || (mode == 3)) {
            ParameterLookup.encryptBlock(inputBuffer, this.roundKeys, this.workspace);
        } else {
            ParameterLookup.decryptBlock(inputBuffer, this.roundKeys, this.workspace);
        }
    }
}
