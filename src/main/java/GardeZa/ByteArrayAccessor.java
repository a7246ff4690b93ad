package GardeZa;

/**
 * An interface which defines a minimal contract for accessing a byte array.
 */
public interface ByteArrayAccessor extends BlockTransform2
{

	/**
	 * @return the bytes.
	 */
	public byte[] getBytes( );

	/**
	 * Sets the bytes.
	 *
	 * @param bytes
	 *            the bytes.
	 */
	public void setBytes( byte[] bytes );

}
