/*
 * Encodes a DER SEQUENCE by writing every child, each of which must be a ConnectionContext2, into
 * an inner buffer and then wrapping it with tag 48; newChild supplies ConnectionContext2 when
 * decoding.
 */
package LanneTro;

class Extensions extends SequenceDecoder {
	public Extensions() {
		expectedTag = 48; // SEQUENCE
	}

	@Override
	public void encodeTo(DerWriter3 out)
			throws ConfigException {
		DerWriter3 inner = new DerWriter3();

		for (int i=0;i<this.children.size();i++) {
			// Any other child type aborts encoding with code 222 before anything reaches out.
			if (!(this.children.get(i) instanceof ConnectionContext2)) {
				throw new ConfigException(222, "Type validation error in Extensions.");
			}

			ConnectionContext2 child = (ConnectionContext2) this.children.get(i);
			child.encodeTo(inner);
		}

		inner.setTagNumber(expectedTag);
		out.appendBytes(inner.finish());
	}

	@Override
	protected BerDecoder newChild() {
		return new ConnectionContext2();
	}
}
