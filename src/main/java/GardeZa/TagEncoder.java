package GardeZa;

final class TagEncoder extends ByteTagBase
{
	/**
	 * Initializes a new instance.
	 */
	protected TagEncoder()
	{
		// Fixes this tag byte as the encoder's only value.
		super((byte)0x78);
	}
}
