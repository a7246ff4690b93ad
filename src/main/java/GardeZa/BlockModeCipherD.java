package GardeZa;

class BlockModeCipherD extends ModeEngine {

	private int[] rkey = new int[40];
	private int[] sb = new int[1024];
	
	BlockModeCipherD(byte[] key, byte[] data, int offset, int size) {
		// Uses 16-byte blocks. The round keys and table are built once, here.
		super(data,16,16,offset,size);
		
		SubkeyCipherCore.expandKey(key,rkey,sb);
		finalised=true;
		closed=true;
	}
	
	@Override
	protected void processBlock() throws Exception {
		// Modes 3 and 4 (the stream modes) take the forward cipher for their keystream.
		if (mode == 4 || mode == 3)
			SubkeyCipherCore.encryptBlock(inputBuffer,rkey,sb);
		else
			SubkeyCipherCore.decryptBlock(inputBuffer,rkey,sb);
	}
	
}
