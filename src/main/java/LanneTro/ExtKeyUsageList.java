package LanneTro;

/**
 * ExtKeyUsageSyntax ::= SEQUENCE OF KeyPurposeId (OBJECT IDENTIFIER), the value of the extended
 * key usage extension 2.5.29.37; any child that is not an object identifier fails encoding with
 * error 222.
 */
class ExtKeyUsageList extends TlvParser {

	public ExtKeyUsageList() {
		this.expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec encoder) throws PgpException {
		AsnCodec output = new AsnCodec();
		for (int i = 0; i < this.children.size(); i++) {
			if (!(this.children.get(i) instanceof ObjectIdentifierType)) {
				throw new PgpException(222, "Type validation error in ExtKeyUsage.");
			}
			((ObjectIdentifierType)this.children.get(i)).writeContent(output);
		}
		output.setTag(this.expectedTag);
		encoder.writeEncoded(output.buildOutput());
	}

	@Override
	protected Asn1Object2 createChild() {
		return new ObjectIdentifierType();
	}
}
