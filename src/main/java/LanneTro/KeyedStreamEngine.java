package LanneTro;

/**
 * A block cipher engine working with expanded round keys. It extends the BlockCipherMode3
 * class.
 *
 */
class KeyedStreamEngine extends BlockCipherMode3 {

    /**
     * Sized for the largest expanded key schedule; only one of the two schedules is kept.
     */
    private int[] m_e_round_keys = new int[120];
    private int m_rounds_keys_length = RijndaelAlgorithm.DEFAULT_OFFSET;
    private int m_nbrRounds = 10;

    KeyedStreamEngine(byte[] vector, byte[] key, int padding, int encryptMode,
            int rounds) {
        // rounds is passed as both the vector size and the block size of the base class.
        super(key, rounds, rounds, padding,
                encryptMode);
        m_rounds_keys_length = rounds;
        // Modes 3 and 4 keep the encryption schedule, every other mode keeps the decryption
        // schedule; processBlock makes the same choice. RijndaelAlgorithm.expandKey takes the
        // decryption schedule first and the encryption schedule second.
        if (mode == 4 || mode == 3) {
            m_nbrRounds = RijndaelAlgorithm.expandKey(vector, rounds, new int[120],
                    m_e_round_keys);
        } else {
            m_nbrRounds = RijndaelAlgorithm.expandKey(vector, rounds, m_e_round_keys,
                    new int[120]);
        }
        // Both flags are set because the key is fully expanded in the constructor.
        started = true;
        finished = true;
    }

    /**
     * The overriding method to process the block.
     */
    @Override
    protected void processBlock() throws Exception {
        // This test must match the one in the constructor, or the wrong schedule would be used.
        if (mode == 4 || mode == 3) {
            RijndaelAlgorithm.encryptBlock(workingBlock, m_e_round_keys, m_nbrRounds,
                    m_rounds_keys_length);
        } else {
            RijndaelAlgorithm.decryptBlock(workingBlock, m_e_round_keys, m_nbrRounds,
                    m_rounds_keys_length);
        }
    }
}
