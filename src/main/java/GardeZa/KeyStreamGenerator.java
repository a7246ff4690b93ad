package GardeZa;

/**
 * Encodes SafeContents as a SEQUENCE (tag 48) of ContentInfo items.
 */
class KeyStreamGenerator extends ArrayNode {
	public KeyStreamGenerator() {
		this.tagNumber = 48;
	}

	@Override
	public void writeTo(ByteWriter3 writer) throws CryptoException4 {
		ByteWriter3 contentsEncoding = new ByteWriter3();

		for (int i = 0; i < this.items.size(); i++) {
			// Every item must be a ContentInfoCodec; any other item fails the whole encoding.
			if (!(this.items.get(i) instanceof ContentInfoCodec)) {
				throw new CryptoException4(222, "Type validation error in SafeContents.");
			}
			((ContentInfoCodec) this.items.get(i)).encode(contentsEncoding);
		}

		contentsEncoding.setTagOverride(this.tagNumber);
		writer.writeRaw(contentsEncoding.buildEncoding());
	}

	@Override
	protected Asn1Encoder newItem() {
		return new ContentInfoCodec();
	}
}
