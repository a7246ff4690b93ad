/*
 * Immutable record that passes the fixed type byte 0xAD to TypedRecord and holds a subtype byte, a
 * timestamp, text and a payload.
 */
package LanneTro;

public final class ByteArrays
extends TypedRecord
{
	/** The empty byte array. */
	public static final byte[] EMPTY = new byte[0];

	public final byte type3;
	public final long timestamp;
	public final String text;
	public final byte[] payload;


	public ByteArrays( byte type3, long timestamp, String text, byte[] payload )
	{
		super( (byte) 0xAD );
		this.type3 = type3;
		this.timestamp = timestamp;
		this.text = text;
		this.payload = payload;
	}
}
