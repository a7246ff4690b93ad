/*
 * Runs ModeEngine over data in 8-byte blocks using three expanded key schedules read from key
 * offsets 0, 8 and 16. Modes 3 and 4 encrypt each block; every other mode decrypts it.
 */
package GardeZa;

class BlockModeCipherC extends ModeEngine {

	private int[] key = new int[32];
	private int[] nonce = new int[32];
	private int[] tweak = new int[32];
	
	BlockModeCipherC(byte[] key, byte[] data, int offset, int size) {
		super(data,8,8,offset,size);
		
		IntKeyCipher.expandKey(key,0,this.key);
		IntKeyCipher.expandKey(key,8,this.nonce);
		// Only a 24-byte key gets a separate third schedule; any other length reuses the first
		// schedule as the tweak.
		if (key.length==24) {
			this.tweak = new int[32];
			IntKeyCipher.expandKey(key,16,this.tweak);
		} else {
			this.tweak = this.key;
		}
		finalised=true;
		closed=true;
	}
	
	@Override
	protected void processBlock() throws Exception {
		if (mode==4 ||
			mode==3)
			BlockCipherOps.encryptBlock(inputBuffer,key,nonce,tweak);
		else
			BlockCipherOps.decryptBlock(inputBuffer,key,nonce,tweak);
	}
	
}
