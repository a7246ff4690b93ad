/*
 * Record of type code -19 that holds a byte array supplied by the caller.
 */
package LanneTro;

public final class ByteArrayValue2 extends TypedRecord
{
	public final byte[] data;

	public ByteArrayValue2(byte[] data)
	{
		super((byte) -19);

		this.data = data;
	}
}
