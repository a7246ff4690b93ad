package GardeZa;

/**
 * The SET OF RecipientInfo of a CMS EnvelopedData.
 */
class RecipientInfoSet extends ArrayNode {
	public RecipientInfoSet() {
		tag = 49;
	}

	@Override
	public void encode(ByteWriter3 byteWriter) throws CodedException2 {
		ByteWriter3 conv = new ByteWriter3();
		for (int j = 0; j < elements.size(); ++j) {
			((RecipientInfo) elements.get(j)).encode(conv);
		}
		conv.setTag(tag);
		byteWriter.writeEncoded(conv.buildEncoding());
	}

	@Override
	protected ByteFilter2 createItem() {
		return new RecipientInfo();
	}
}
