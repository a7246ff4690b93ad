package GardeZa;

/**
 * 8-byte block cipher stream; the key setup fills the subkey tables and returns the round count.
 */
class CipherBlockStream3 extends CipherStreamBase
{
	private int[] m_Key = new int[16];
	private byte[] m_Schedule = new byte[16];
	private int m_Rounds = 16;

	CipherBlockStream3(byte[] key, byte[] v, int offset, int len) {
		super(v, 8, 8, offset, len);

		// Key expansion fills both subkey tables and returns the round count, which replaces the
		// default of 16.
		m_Rounds = Cast5Cipher.expandKey(key, m_Key, m_Schedule);

		finished = true;
		closed = true;
	}

	@Override
	protected void nextBlock() throws Exception {
		// Each call transforms the eight-byte buffer in place with the expanded key.
		Cast5Cipher.transformBlock(block, m_Key, m_Schedule, m_Rounds);
	}
}
