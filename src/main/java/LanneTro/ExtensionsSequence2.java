package LanneTro;

/**
 * Encodes a SEQUENCE (tag 0x30) whose children must all be CompositeBlock; any other child type
 * is rejected with error 222.
 */
class ExtensionsSequence2 extends TlvParser
{
	public ExtensionsSequence2()
	{
		expectedTag = 0x30;
	}

	@Override
	public void writeContent(AsnCodec buffer) throws EncodingException
	{
		AsnCodec elementBuffer = new AsnCodec();

		for (int t = 0; t < children.size(); t++)
		{
			if (!(children.get(t) instanceof CompositeBlock))
			{
				throw new EncodingException(222, "Type validation error in Extensions.");
			}

			((CompositeBlock)children.get(t)).encodeTo(elementBuffer);
		}

		// The tag is set after all children have been written, so the output wraps the whole body.
		elementBuffer.setTag(expectedTag);
		buffer.writeRaw(elementBuffer.buildOutput());
	}

	@Override
	protected Asn1Object2 createChild()
	{
		return new CompositeBlock();
	}
}
