/*
 * Decodes and encodes a DER SEQUENCE with tag 48 that holds up to four context-tagged fields: an
 * algorithm identifier [0], an optional identifier [1], and two integers [2] and [3]. Decoding
 * checks each tag in order and skips absent ones, so the constructor defaults stay in place.
 * Encoding leaves out either identifier that carries the default OID, but always writes both
 * integers.
 */
package LanneTro;

class TaggedAlgorithmSequence extends BerDecoder
{
	DefaultStub algorithmIdentifier = new DefaultStub();
	OptionalAlgorithmId optionalIdentifier = new OptionalAlgorithmId();
	SignedIntegerPacket lifetime = new SignedIntegerPacket();
	SignedIntegerPacket usage = new SignedIntegerPacket();
	public TaggedAlgorithmSequence()
	{
		// encodeTo compares against this default OID to decide whether to leave out fields [0] and
		// [1].
		algorithmIdentifier.algorithmId.oidString = "1.3.14.3.2.26";
		algorithmIdentifier.paramsDecoder.setAllowEmpty(false);
		// The defaults 20 and 1 remain when fields [2] and [3] are missing from the input.
		lifetime.value = 20;
		usage.value = 1;
		expectedTag = 48;
	}
	@Override
	protected int readContent(byte[] target, int offset)
	{
		// 160 to 163 are tags 0xA0 to 0xA3. Fields must appear in that order, because each check
		// looks only at the byte where the previous field ended.
		if (unsignedByte(target, offset) == 160)
		{
			BerDecoder reader = new BerDecoder();
			reader.setExpectedTag(160);
			// readNext returns the offset just past this element, so the next check reads the
			// following tag.
			offset = reader.readNext(target, offset);
			algorithmIdentifier.decode(reader.content);
		}
		if (unsignedByte(target, offset) == 161)
		{
			BerDecoder reader = new BerDecoder();
			reader.setExpectedTag(161);
			offset = reader.readNext(target, offset);
			optionalIdentifier.decode(reader.content);
		}
		if (unsignedByte(target, offset) == 162)
		{
			BerDecoder reader = new BerDecoder();
			reader.setExpectedTag(162);
			offset = reader.readNext(target, offset);
			lifetime.decode(reader.content);
		}
		if (unsignedByte(target, offset) == 163)
		{
			BerDecoder reader = new BerDecoder();
			reader.setExpectedTag(163);
			offset = reader.readNext(target, offset);
			usage.decode(reader.content);
		}
		// Marked complete even when none of the four tags matched; offset is then returned
		// unchanged.
		this.complete = true;
		return offset;
	}
	@Override
	public void encodeTo(DerWriter3 writer) throws ConfigException
	{
		DerWriter3 container = new DerWriter3();
		if ((algorithmIdentifier != null) && (!algorithmIdentifier.algorithmId.oidString.equals("1.3.14.3.2.26")))
		{
			DerWriter3 tagged = new DerWriter3();
			algorithmIdentifier.encodeTo(tagged);
			tagged.setTagNumber(160);
			container.appendBytes(tagged.finish());
		}
		if ((optionalIdentifier != null) && (optionalIdentifier.identifier != null) && (!optionalIdentifier.identifier.algorithmId.oidString.equals("1.3.14.3.2.26")))
		{
			DerWriter3 tagged = new DerWriter3();
			optionalIdentifier.encodeTo(tagged);
			tagged.setTagNumber(161);
			container.appendBytes(tagged.finish());
		}
		{
			// Written even when it equals the default of 20, unlike the two identifiers above.
			DerWriter3 tagged = new DerWriter3();
			lifetime.encodeTo(tagged);
			tagged.setTagNumber(162);
			container.appendBytes(tagged.finish());
		}
		{
			DerWriter3 tagged = new DerWriter3();
			usage.encodeTo(tagged);
			tagged.setTagNumber(163);
			container.appendBytes(tagged.finish());
		}
		// Wraps the collected fields in this object's expected tag, which the constructor sets to
		// 48.
		container.setTagNumber(this.expectedTag);
		writer.appendBytes(container.finish());
	}
}
