/*
 * Value holder built on BasePacket: set fills every field in one call, and the getters return the
 * fields as stored, including the payload array reference.
 */
package LanneTro;

public class ResultPacket extends BasePacket
{
	private byte kind;
	private String name;
	private int size;
	private byte[] payload;
	private int flags;
	private int precision;
	private int scale;
	private String comment;

	public int set(byte kind, String name, int size, byte[] payload, int charset, int flags, int precision, int scale, String comment)
	{
		this.kind = kind;
		this.size = size;
		this.flags = flags;
		this.precision = precision;
		this.scale = scale;
		this.payload = payload;
		this.name = name;
		this.comment = comment;
		return 0;
	}

	public byte getKind()
	{
		return kind;
	}

	public String getName()
	{
		return name;
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public int getFlags()
	{
		return flags;
	}

	public int getPrecision()
	{
		return precision;
	}

	public int getScale()
	{
		return scale;
	}

	public String getComment()
	{
		return comment;
	}

	public boolean hasFlag(int intValue)
	{
		// True when any bit of intValue is also set in flags. For example, flags 6 with intValue 2
		// gives 2 > 0, while intValue 8 gives 0 and so false.
		return (flags & intValue) > 0;
	}
}
