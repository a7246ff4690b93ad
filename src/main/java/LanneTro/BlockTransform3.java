/*
 * Abstract base whose subclasses turn a byte array and a size into a new byte array.
 */
package LanneTro;

public abstract class BlockTransform3 {
	protected BlockTransform3() { /* default */ }
	
	public abstract byte[] transform(byte[] data, int dataSize) throws QueryException;
}
