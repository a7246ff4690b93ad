package GardeZa;

class KeyedCipherStream5 extends CipherStreamBase {
    private int[] k = new int[40];
    private int[] xlat = new int[1024];

    
    KeyedCipherStream5(byte[] kwKey, byte[] baIv, int postSize, int flags) {
		super(baIv, 16, 16, postSize, flags);
		SubkeyCipherCore.expandKey(kwKey, k, xlat);
		this.initialized = true;
		this.keyed = true;
	}
    
    @Override
    protected void transformBlock() throws Exception {
        SubkeyCipherCore.encryptBlock(this.block, k, xlat);
    }
}
