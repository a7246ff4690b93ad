/*
 * Declares the contract an asymmetric cipher codec fills in: creating public or private key
 * parameters, setting a key, and splitting encoded data into blocks and joining blocks back.
 */
package GardeZa;

public abstract class AbstractCipherCodec extends AsymmetricAlgorithm
{
	public AbstractCipherCodec()
	{
	}

	public abstract KeyParameters createKey(boolean isPublicKey) throws CryptoException;

	public abstract void setKey(KeyParameters key) throws CryptoException;

	public abstract byte[][] splitBlocks(byte[] encodedBlocks) throws CryptoException;

	public abstract byte[] combineBlocks(byte[][] blocks) throws CryptoException;
}
