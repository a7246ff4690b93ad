/*
 * Tag object of byte type 121 carrying a final integer code.
 */
package GardeZa;

public final class ProtocolCode
		extends ByteTagBase
	{
	public final int code;

	public ProtocolCode(int value)
		{
		super((byte) 121);
		this.code = value;
		}
	}
