/*
 * Encodes a list of DnComponent entries into a temporary writer, wraps them under tag 49 and
 * writes the result; any other element type aborts encoding with error 222.
 */
package GardeZa;

/**
 * Sequence of relative distinguished names.
 */
class RdnSequence2 extends ArrayNode {
	public RdnSequence2() {
		tag = 49;
	}

	@Override
	public void encode(ByteWriter3 byteWriter) throws CodedException2 {
		ByteWriter3 conv = new ByteWriter3();

		for (int j = 0; j < elements.size(); ++j) {
			if (!(elements.get(j) instanceof DnComponent)) {
				throw new CodedException2(222, "Type validation error in RDNSequence.");
			}

			DnComponent rdn = (DnComponent) elements.get(j);
			rdn.encode(conv);
		}

		conv.setTag(tag);
		byteWriter.writeEncoded(conv.buildEncoding());
	}

	@Override
	protected ByteFilter2 createItem() {
		return new DnComponent();
	}
}
