/*
 * The constructor keys the engine with the key, initial data and starting block index before any
 * block is processed; processBlock then passes each working block to engine.decrypt.
 */
package LanneTro;

/**
 * Keystream cipher that runs the engine over 64 byte blocks.
 */
class KeystreamCipher extends BlockCipherMode5 {

	private ChaCha202 engine = new ChaCha202();
	
	KeystreamCipher(byte[] bKey, byte[] bInitialData, int iSetKey, int iSetInitialData, long lBlockIndex) {
		super(bInitialData, 64, 64, iSetKey, iSetInitialData);
		engine.initialize(bKey, bInitialData, lBlockIndex);
		this.direct = true;
		started = true;
		finished = true;
	}

	@Override
	protected void processBlock() throws Exception {
		engine.decrypt(workingBlock);
	}
	
}
