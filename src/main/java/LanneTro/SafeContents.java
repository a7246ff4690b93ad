/*
 * A sequence whose children are all SafeContentsItem objects. Decoding creates that type for each
 * child, and encoding throws code 222 if any other type is present.
 */
package LanneTro;

class SafeContents extends TlvParser {

	public SafeContents() {
		this.expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec encoder) throws PgpException {
		AsnCodec output = new AsnCodec();
		for (int i = 0; i < this.children.size(); i++) {
			if (!(this.children.get(i) instanceof SafeContentsItem)) {
				throw new PgpException(222, "Type validation error in SafeContents.");
			}
			((SafeContentsItem)this.children.get(i)).encodeTo(output);
		}
		output.setTag(this.expectedTag);
		encoder.writeEncoded(output.buildOutput());
	}

	@Override
	protected Asn1Object2 createChild() {
		return new SafeContentsItem();
	}
}
