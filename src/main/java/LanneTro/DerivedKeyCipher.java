package LanneTro;

/**
 * A block cipher engine working with expanded round keys. It extends the BlockCipherMode3
 * class.
 *
 */
class DerivedKeyCipher extends BlockCipherMode3 {

    /**
     * Same layout as KeyedStreamEngine, but built on BlockCipherMode3 and RijndaelAlgorithm.
     */
    private int[] m_e_round_keys = new int[120];
    private int m_rounds_keys_length = RijndaelAlgorithm.DEFAULT_OFFSET;
    private int m_nbrRounds = 10;

    DerivedKeyCipher(byte[] vector, byte[] key, int padding, int encryptMode,
            int rounds) {
        super(key, rounds, rounds, padding,
                encryptMode);
        m_rounds_keys_length = rounds;
        // Modes 3 and 4 keep the encryption schedule, others keep the decryption schedule;
        // processBlock must test the same modes.
        if (mode == 4 || mode == 3) {
            m_nbrRounds = RijndaelAlgorithm.expandKey(vector, rounds, new int[120],
                    m_e_round_keys);
        } else {
            m_nbrRounds = RijndaelAlgorithm.expandKey(vector, rounds, m_e_round_keys,
                    new int[120]);
        }
        started = true;
        finished = true;
    }

    /**
     * The overriding method to process the block.
     */
    @Override
    protected void processBlock() throws Exception {
        if (mode == 4 || mode == 3) {
            RijndaelAlgorithm.encryptBlock(workingBlock, m_e_round_keys, m_nbrRounds,
                    m_rounds_keys_length);
        } else {
            RijndaelAlgorithm.decryptBlock(workingBlock, m_e_round_keys, m_nbrRounds,
                    m_rounds_keys_length);
        }
    }
}
