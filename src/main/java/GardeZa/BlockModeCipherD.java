package GardeZa;

class BlockModeCipherD extends ModeEngine {

	private int[] rkey = new int[40];
	private int[] sb = new int[1024];
	
	BlockModeCipherD(byte[] key, byte[] data, int offset, int size) {
		super(data,16,16,offset,size);
		
		KeyedSboxCipher.setupKey(key,rkey,sb);
		finalised=true;
		closed=true;
	}
	
	@Override
	protected void processBlock() throws Exception {
		KeyedSboxCipher.processBlock(inputBuffer,rkey,sb);
	}
	
}
