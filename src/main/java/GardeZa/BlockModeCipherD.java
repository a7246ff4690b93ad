package GardeZa;

class BlockModeCipherD extends BlockCipherBase {

	private int[] rkey = new int[40];
	private int[] sb = new int[1024];
	
	BlockModeCipherD(byte[] key, byte[] data, int offset, int size) {
		super(data,16,16,offset,size);
		
		KeyedSboxCipher.setupKey(key,rkey,sb);
		keyLoaded=true;
		enabled=true;
	}
	
	@Override
	protected void process() throws Exception {
		KeyedSboxCipher.processBlock(block,rkey,sb);
	}
	
}
