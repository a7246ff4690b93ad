/*
 * Drives ModeEngine over 8-byte blocks. Each block is processed by XteaCipher.encipher on
 * inputBuffer, using a four-int key loaded from the key bytes and the given iteration count.
 */
package GardeZa;

class KeyedCipherStream4 extends ModeEngine
{
	private int[] key = new int[4];
	private int iterations = 32;
	
	
	KeyedCipherStream4(byte[] key, byte[] iv, int blocksPerChar, int bufferSize, int iterations)
	{
		super(iv, 8, 8, blocksPerChar, bufferSize);
		
		XteaCipher.loadKey(key, this.key);
		this.iterations = iterations;
		finalised = true;
		closed = true;
	}
	
	@Override
	protected void processBlock() throws Exception
	{
		XteaCipher.encipher(inputBuffer, key, iterations);
	}
}
