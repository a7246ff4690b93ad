/*
 * Block cipher mode whose block step runs DesRoundCipher.encryptBlock with three 32-entry key
 * schedules, built from the key at offsets 0, 8 and 16. For a key that is not 24 bytes, the third
 * schedule is the first one.
 */
package LanneTro;

class KeyedBlockCipher5 extends BlockCipherMode4 {
	
	KeyedBlockCipher5(byte[] key, byte[] iv, int transMode, int pad) {
		super(iv, 8, 8, transMode, pad);

		key1Schedule = new int[32];
		key2Schedule = new int[32];

		ByteIntUtil.toKeySchedule(key, 0, key1Schedule);
		ByteIntUtil.toKeySchedule(key, 8, key2Schedule);

		if (key.length == 24) {
			this.key3Schedule = new int[32];
			ByteIntUtil.toKeySchedule(key, 16, key3Schedule);

		} else {
			this.key3Schedule = key1Schedule;
		}

		this.started = true;
		this.finished = true;
	}

	@Override
	protected void processBlock() throws Exception {
		DesRoundCipher.encryptBlock(workingBlock, key1Schedule,
				key2Schedule, key3Schedule);
	}

	private int[] key1Schedule;
	private int[] key2Schedule;
	private int[] key3Schedule;
}
