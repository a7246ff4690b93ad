package LanneTro;

class InflateStage extends BlockCipherMode5{
	
	private int[] codeTable = new int[120];
	
	private int blockType = RijndaelAlgorithm.DEFAULT_OFFSET;

	private int tableSize = 10;
	
	InflateStage(byte[] bs, byte[] cs, int h, int i, int j){
		super(cs, j, j, h, i);
		this.blockType = j;
		// Modes 4 and 3 keep the encryption schedule expandKey fills (its second array) and encrypt;
		// every other mode keeps the decryption schedule (its first) and decrypts.
		if(mode == 4 || mode == 3){
			this.tableSize = RijndaelAlgorithm.expandKey(bs, j, new int[120], this.codeTable);
		}else{
			this.tableSize = RijndaelAlgorithm.expandKey(bs, j, this.codeTable, new int[120]);
		}
		started = true;
		finished = true;
	}
	
	@Override
	protected void processBlock() throws Exception{
		// Must match the mode test in the constructor.
		if(mode == 4 || mode == 3){
			RijndaelAlgorithm.encryptBlock(workingBlock, this.codeTable, this.tableSize, this.blockType);
		}else{
			RijndaelAlgorithm.decryptBlock(workingBlock, this.codeTable, this.tableSize, this.blockType);
		}
	}
}
