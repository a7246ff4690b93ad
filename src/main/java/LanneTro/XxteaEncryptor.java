package LanneTro;

/**
 * XXTEA encryption over the chaining modes of BlockCipherBase; the block is as long as the IV.
 */
class XxteaEncryptor extends BlockCipherBase
{
	private int[] keys = new int[4];

	XxteaEncryptor(byte[] key, byte[] iv, int mode, int padding)
	{
		super(iv, iv.length, iv.length, mode, padding);
		XteaCodec.loadKey(key, this.keys);
		this.started = true;
		this.finished = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		XteaCodec.encryptBlocks(this.workingBlock, this.keys);
	}
}
