/*
 * Element whose content bytes are written under tag 12 when it is encoded to a DerWriter3.
 */
package LanneTro;

class StringTypeWriter extends BerDecoder 
{

	public StringTypeWriter() {
		expectedTag = 12; // ASN.1 UTF8String tag
	}

	@Override
	public void encodeTo(DerWriter3 stream) throws ConfigException {
		stream.writeBytesWithTag(content, expectedTag);
	}

}
