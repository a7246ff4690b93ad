/*
 * Encrypts data as a single block, since the block size passed to ModeEngine is data.length. It
 * uses four key words loaded from key, whatever mode is set.
 */
package GardeZa;

class BlockModeCipherE extends ModeEngine {

	private int[] keyWords = new int[4];
	
	BlockModeCipherE(byte[] key, byte[] data, int offset, int size) {
		super(data,data.length,data.length,offset,size);
		
		BlockCipherImpl.loadKey(key,keyWords);
		finalised=true;
		closed=true;
	}
	
	@Override
	protected void processBlock() throws Exception {
		BlockCipherImpl.encrypt(inputBuffer,keyWords);
	}
	
}
