package GardeZa;

/**
 * Name ::= CHOICE { rdnSequence RDNSequence }, the issuer or subject of a certificate. The only
 * choice is the SEQUENCE (tag 48) of relative distinguished names, held in name.
 */
class SequenceElementReader extends ByteFilter2 {
	DistinguishedName name = new DistinguishedName();

	public SequenceElementReader() {
		tag = 48;
	}

	/**
	 * The name is written as it is: a CHOICE adds no tag of its own.
	 */
	@Override
	public void encode(ByteWriter3 codec) throws CodedException2 {
		name.encode(codec);
	}

	/**
	 * Reads the name out of the whole encoding decoded.
	 */
	@Override
	public void postDecode() throws CodedException2 {
		name = new DistinguishedName();
		name.decode(rawEncoding);
	}
}
