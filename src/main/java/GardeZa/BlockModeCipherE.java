package GardeZa;

class BlockModeCipherE extends CipherBase {

	private int[] keyWords = new int[4];
	
	BlockModeCipherE(byte[] key, byte[] data, int offset, int size) {
		super(data,data.length,data.length,offset,size);
		
		BlockCipherImpl.loadKey(key,keyWords);
		keyLoaded=true;
		enabled=true;
	}
	
	@Override
	protected void process() throws Exception {
		BlockCipherImpl.encrypt(block,keyWords);
	}
	
}
