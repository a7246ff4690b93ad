package LanneTro;

class InflateStage extends BlockCipherMode5{
	
	private int[] codeTable = new int[120];
	
	private int blockType = DefinitionForInflateUtil.DEFAULT_BLOCK_TYPE;

	private int tableSize = 10;
	
	InflateStage(byte[] bs, byte[] cs, int h, int i, int j){
		super(cs, j, j, h, i);
		this.blockType = j;
		// Modes 4 and 3 keep the first key schedule expandKey fills and encrypt; every other mode
		// keeps the second and decrypts.
		if(mode == 4 || mode == 3){
			this.tableSize = DefinitionForInflateUtil.expandKey(bs, j, this.codeTable, new int[120]);
		}else{
			this.tableSize = DefinitionForInflateUtil.expandKey(bs, j, new int[120], this.codeTable);
		}
		started = true;
		finished = true;
	}
	
	@Override
	protected void processBlock() throws Exception{
		// Must match the mode test in the constructor.
		if(mode == 4 || mode == 3){
			DefinitionForInflateUtil.encryptBlock(workingBlock, this.codeTable, this.tableSize, this.blockType);
		}else{
			DefinitionForInflateUtil.decryptBlock(workingBlock, this.codeTable, this.tableSize, this.blockType);
		}
	}
}
