/*
 * Encodes its items in order into one content block tagged 48. An item that is not a ValueParser
 * aborts encoding with error 222, and createItem supplies ValueParser instances.
 */
package GardeZa;

class ContentInfosSequence extends ArrayNode {
	public ContentInfosSequence() {
		tag=48;
	}
	
	@Override
	public void encode(ByteWriter3 target) throws CodedException2 {
		ByteWriter3 content=new ByteWriter3();
		for (int i=0; i<items.size(); i++) {
			if (!(items.get(i) instanceof ValueParser)) throw new CodedException2(222, "Type validation error in ContentInfos.");
			((ValueParser) items.get(i)).encodeTo(content);
		}
		content.setTagOverride(tag);
		target.writeEncoded(content.buildEncoding());
	}
	
	@Override
	protected ByteFilter2 createItem() {
		return new ValueParser();
	}
}
