package LanneTro;

/**
 * A block cipher engine working with expanded round keys. It extends the BaseBlockCipher
 * class.
 *
 */
class DerivedKeyCipher extends BaseBlockCipher {

    /**
     * Same layout as KeyedStreamEngine, but built on BaseBlockCipher and RoundKeyTool.
     */
    private int[] m_e_round_keys = new int[120];
    private int m_rounds_keys_length = RoundKeyTool.DEFAULT_KEY_LENGTH;
    private int m_nbrRounds = 10;

    DerivedKeyCipher(byte[] vector, byte[] key, int padding, int encryptMode,
            int rounds) {
        super(key, rounds, rounds, padding,
                encryptMode);
        m_rounds_keys_length = rounds;
        // Modes 3 and 4 keep the encryption schedule, others keep the decryption schedule;
        // processBlock must test the same modes.
        if (cipherMode == 4 || cipherMode == 3) {
            m_nbrRounds = RoundKeyTool.expandKey(vector, rounds, m_e_round_keys,
                    new int[120]);
        } else {
            m_nbrRounds = RoundKeyTool.expandKey(vector, rounds, new int[120],
                    m_e_round_keys);
        }
        initialized = true;
        keyReady = true;
    }

    /**
     * The overriding method to process the block.
     */
    @Override
    protected void processBlock() throws Exception {
        if (cipherMode == 4 || cipherMode == 3) {
            RoundKeyTool.encryptBlock(blockBuffer, m_e_round_keys, m_nbrRounds,
                    m_rounds_keys_length);
        } else {
            RoundKeyTool.decryptBlock(blockBuffer, m_e_round_keys, m_nbrRounds,
                    m_rounds_keys_length);
        }
    }
}
