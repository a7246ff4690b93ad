package GardeZa;

public interface BlockTransform2
{
	public boolean isOpen();
	
	public boolean isFinished();
	
	public int getBlockSize();
	
	public int getOutputSize();
	
	
	/**
	 * Transforms one block into outputBuffer starting at outputOffset and returns an int count.
	 */
	public int transformBlock(byte[] block, int offset, int length, byte[] outputBuffer, int outputOffset) throws Exception;
	
	public byte[] processBytes(byte[] data, int offset, int length) throws Exception;
}
