/*
 * Encodes and decodes a SEQUENCE (tag 48) made of an optional [0] holder, six required components
 * in fixed order, and optional explicit [1], [2] and [3] elements. Decoding reads the components
 * in that order and returns the current position as soon as one is incomplete. Each optional
 * trailing element is found by peeking once at the next tag, and the _seenTag flags record that
 * the peek has happened. Encoding writes the holder and the tagged elements only when they are
 * marked present.
 */
package LanneTro;

class TaggedSequence2 extends AbstractEncoder
{
	public TaggedSequence2()
	{
		super();
		holder = new ContentInfoHolder(0xa0);
		emptyRecord = new EmptyRecord();
		signatureParser = new SignatureAlgorithmParser();
		digestStage = new DecodingStage();
		pair = new PairEncoder();
		payloadStage = new DecodingStage();
		publicKeyInfo = new PublicKeyInfo2();
		tagged161 = new ResetTask();
		tagged162 = new ResetTask();
		tagged163 = new ResetTask();

		expectedTag = 48;
		tagged161.setContextTag(0xa1);
		tagged162.setContextTag(0xa2);
		tagged163.setContextTag(0xa3);

		tagged161.setPresent(false);
		tagged162.setPresent(false);
		tagged163.setPresent(false);

		// The [0] holder carries a LongEncoder as its element.
		holder.element = new LongEncoder();
	}

	@Override
	public void encodeTo(DerEncoder stream) throws Asn1Exception
	{
		DerEncoder content = new DerEncoder();
		if (holder.isPresent())
			holder.encode(content);

		emptyRecord.encode(content);
		signatureParser.encode(content);
		digestStage.encode(content);
		pair.encode(content);
		payloadStage.encode(content);
		publicKeyInfo.encode(content);

		// Do tagging
		content.setTag(expectedTag);

		// Optional tagged elements
		if (tagged161.isPresent())
		{
			tagged161.setContextTag(0xa1);
			tagged161.encode(content);
		}

		if (tagged162.isPresent())
		{
			tagged162.setContextTag(0xa2);
			tagged162.encode(content);
		}

		if (tagged163.isPresent())
		{
			tagged163.setContextTag(0xa3);
			tagged163.encode(content);
		}

		stream.append(content.getEncoded());
	}

	@Override
	protected int decodeContent(byte[] data, int pos)
	{
		// With no bytes left at pos, nothing is decoded and pos comes back unchanged.
		if (pos >= data.length)
			return pos;

		// Optional [0] element
		if (readTag(data, pos) == 0xa0)
			pos = holder.decode(data, pos);
		else
			holder.setPresent(false);

		// From here on each component must finish; at the first incomplete one the position
		// reached is returned and finishDecode is skipped.
		pos = emptyRecord.decode(data, pos);
		if (!emptyRecord.complete)
			return pos;

		pos = signatureParser.decode(data, pos);
		if (!signatureParser.complete)
			return pos;

		pos = digestStage.decode(data, pos);
		if (!digestStage.complete)
			return pos;

		pos = pair.decode(data, pos);
		if (!pair.complete)
			return pos;

		pos = payloadStage.decode(data, pos);
		if (!payloadStage.complete)
			return pos;

		pos = publicKeyInfo.decode(data, pos);
		if (!publicKeyInfo.complete)
			return pos;

		// The [1] tag is peeked only on the first pass through this point, so later decodes on the
		// same instance reuse the presence decided then. Running out of data here ends decoding
		// without finishDecode.
		if (!_seenTag161)
		{
			if (pos >= data.length)
				return pos;

			// Optional tag 161 component
			readTag161(data, pos);
		}

		if (tagged161.isPresent())
			pos = tagged161.decode(data, pos);

		if (!_seenTag162)
		{
			if (pos >= data.length)
				return pos;

			// Optional tag 162 component
			readTag162(data, pos);
		}

		if (tagged162.isPresent())
			pos = tagged162.decode(data, pos);

		if (!_seenTag163)
		{
			if (pos >= data.length)
				return pos;

			// Optional tag 163 component
			readTag163(data, pos);
		}

		if (tagged163.isPresent())
			pos = tagged163.decode(data, pos);

		return finishDecode(data, pos);
	}

	/**
	 * A match marks [1] present; any other tag leaves presence as it was, which is false from the
	 * constructor, so the decode of tagged161 is skipped.
	 */
	private void readTag161(byte[] data, int pos)
	{
		int tag = readTag(data, pos);
		if (tag == 0xa1)
			tagged161.setPresent(true);

		_seenTag161 = true;
	}

	private void readTag162(byte[] data, int pos)
	{
		int tag = readTag(data, pos);
		if (tag == 0xa2)
			tagged162.setPresent(true);

		_seenTag162 = true;
	}

	private void readTag163(byte[] data, int pos)
	{
		int tag = readTag(data, pos);
		if (tag == 0xa3)
			tagged163.setPresent(true);

		_seenTag163 = true;
	}

	ContentInfoHolder holder;
	EmptyRecord emptyRecord;
	SignatureAlgorithmParser signatureParser;
	DecodingStage digestStage;
	PairEncoder pair;
	DecodingStage payloadStage;
	PublicKeyInfo2 publicKeyInfo;
	ResetTask tagged161;  // Optional, explicit, tag [1]
	ResetTask tagged162;  // Optional, explicit, tag [2]
	ResetTask tagged163;  // Optional, explicit, tag [3]

	/**
	 * Each flag is set once its tag has been peeked and is never reset.
	 */
	private boolean _seenTag161 = false;
	private boolean _seenTag162 = false;
	private boolean _seenTag163 = false;
}
