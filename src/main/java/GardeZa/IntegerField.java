/*
 * Decodes a primitive integer item of at most four content bytes as a signed big-endian int, and
 * encodes value back under the expected tag 2.
 */
package GardeZa;

// Decoder for primitive integer items.
class IntegerField extends AsnDecoder
{
	int value;

	public IntegerField()
	{
		expectedTag = 2;
	}

	@Override
	public void encodeTo(DerBuffer writer) throws ProtocolException
	{
		writer.writeIntegerWithTag(value, expectedTag);
	}

	@Override
	protected void onComplete()
	{
		if (contentLength > 4)
			throw new ProtocolException(446, "Error decoding.");

		value = 0;
		// Starting from -1 when the top bit is set sign-extends the result: bytes FF 7F give -1,
		// then (-1 << 8) | 0x7F = -129.
		if ((content[0] & 0x80) != 0)
			value = -1;
		for (int i = 0; i < contentLength; ++i)
			value = (value << 8) | (0xFF & content[i]);
	}
}
