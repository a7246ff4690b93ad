/*
 * Declares a block transform with two real operations: transformBlock writes into a
 * caller-supplied buffer at an offset and returns an int, while processBytes returns a new array.
 * Every other operation method is a default that forwards to one of these two under another name,
 * so an implementation needs only the abstract members. getMinValue and getMaxValue likewise
 * forward to the block size and the output size.
 */
package GardeZa;

public interface BlockTransform2
{
	public boolean isOpen();
	
	public boolean isFinished();
	
	public int getBlockSize();
	
	public int getOutputSize();
	
	
	public int transformBlock(byte[] block, int offset, int length, byte[] outputBuffer, int outputOffset) throws Exception;
	
	public byte[] processBytes(byte[] data, int offset, int length) throws Exception;

	/**
	 * The final and decrypt variants add nothing over processBytes, so any end-of-data handling
	 * must live in the implementation's processBytes.
	 */
	default byte[] doFinal(byte[] data, int offset, int length) throws Exception { return processBytes(data, offset, length); }

	default byte[] decryptFinal(byte[] data, int offset, int length) throws Exception { return processBytes(data, offset, length); }

	default int update(byte[] block, int offset, int length, byte[] outputBuffer, int outputOffset) throws Exception { return transformBlock(block, offset, length, outputBuffer, outputOffset); }

	default int processBytes(byte[] block, int offset, int length, byte[] outputBuffer, int outputOffset) throws Exception { return transformBlock(block, offset, length, outputBuffer, outputOffset); }

	default int decryptUpdate(byte[] block, int offset, int length, byte[] outputBuffer, int outputOffset) throws Exception { return transformBlock(block, offset, length, outputBuffer, outputOffset); }

	default int process(byte[] block, int offset, int length, byte[] outputBuffer, int outputOffset) throws Exception { return transformBlock(block, offset, length, outputBuffer, outputOffset); }

	default byte[] process(byte[] data, int offset, int length) throws Exception { return processBytes(data, offset, length); }

	default int getMinValue() { return getBlockSize(); }

	default int getMaxValue() { return getOutputSize(); }
}
