/*
 * Encodes, and incrementally decodes, a structure made of an algorithm identifier, optional
 * context-tagged parameters and an octet-string content, in that order. decodeContent returns
 * early whenever a child is incomplete. The cbcInit flag makes sure the presence of parameters is
 * decided only once, from the tag after the algorithm.
 */
package LanneTro;

class CompositeBlock extends Asn1Object2
{
	ObjectIdentifierType algorithm = new ObjectIdentifierType();
	Asn1Object2 parameters = new Asn1Object2();
	OctetStringField content = new OctetStringField();

	private boolean cbcInit = false;

	/**
	 * Initializes a new instance of CompositeBlock.
	 */
	public CompositeBlock()
	{
		super.expectedTag = 48;

		parameters.setContextTag(1);
	}

	/**
	 * Encodes the sequence into the given codec.
	 */
	@Override
	public void writeContent(AsnCodec zve) throws PgpException
	{
		// Children are written into a scratch codec first, so the whole body can be wrapped under
		// this node's own tag before it reaches zve.
		AsnCodec obj = new AsnCodec();

		algorithm.write(obj);
		if (parameters.isPresent())
			parameters.write(obj);

		content.write(obj);

		obj.setTag(super.expectedTag);
		zve.writeEncoded(obj.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] buffer, int start)
	{
		int pos = start;

		pos = algorithm.decode(buffer, pos);
		if (algorithm.complete == false)
			return pos;

		if (cbcInit == false)
		{
			// When the algorithm ends exactly at the buffer end, the decision is postponed and the
			// position is returned. A later call with more data then retries it.
			if (pos >= buffer.length)
				return pos;

			readFlagByte(buffer, pos);
		}

		if (parameters.isPresent())
			pos = parameters.decode(buffer, pos);

		pos = content.decode(buffer, pos);
		if (!content.complete)
			return pos;

		pos = readEnd(buffer, pos);
		return pos;
	}

	// Decides from the next tag whether the optional parameters are present.
	private void readFlagByte(byte[] buffer, int start)
	{
		// Tag 1 matches the context tag set on parameters in the constructor. Any other tag means
		// the content follows directly.
		int tag = readTag(buffer, start);
		if (tag == 1)
			parameters.setPresent(true);
		else
			parameters.setPresent(false);

		cbcInit = true;
	}
}
