package LanneTro;

/**
 * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue, one element of an RDN sequence. Each
 * attribute is kept whole as an element with the tag read.
 */
class RelativeDistinguishedName extends BaseSequence {

	public RelativeDistinguishedName() {
		// SET
		expectedTag = 0x31;
	}

	@Override
	public void encodeTo(DerEncoder output) throws SshException {
		DerEncoder temp = new DerEncoder();
		for (int i = 0; i < children.size(); i++)
			((AbstractEncoder) children.get(i)).encodeTo(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildEncoded());
	}

	@Override
	protected AbstractEncoder createChild() {
		return new AbstractEncoder();
	}
}
