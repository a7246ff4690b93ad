/*
 * Encodes a tag-48 node whose items must all be ContentInfoCodec objects; each item encodes into a
 * scratch writer whose bytes get this tag and are written raw. createItem supplies
 * ContentInfoCodec as the element type.
 */
package GardeZa;

class KeyStreamGenerator extends ArrayNode {
	public KeyStreamGenerator() {
		this.tag = 48;
	}

	@Override
	public void encode(ByteWriter3 writer) throws CodedException2 {
		ByteWriter3 contentsEncoding = new ByteWriter3();

		for (int i = 0; i < this.items.size(); i++) {
			if (!(this.items.get(i) instanceof ContentInfoCodec)) {
				throw new CryptoException4(222, "Type validation error in SafeContents.");
			}
			((ContentInfoCodec) this.items.get(i)).encode(contentsEncoding);
		}

		contentsEncoding.setTagOverride(this.tag);
		writer.writeRaw(contentsEncoding.buildEncoding());
	}

	@Override
	protected ByteFilter2 createItem() {
		return new ContentInfoCodec();
	}
}
