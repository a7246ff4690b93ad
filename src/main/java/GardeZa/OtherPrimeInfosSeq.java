/*
 * Holds BER SEQUENCE items, creating a KeyedTriplet for each new item and encoding all of them
 * inside one sequence element.
 */
package GardeZa;

class OtherPrimeInfosSeq extends ArrayNode {
	public OtherPrimeInfosSeq() {
		// universal constructed SEQUENCE tag
		tag = 48;
	}

	@Override
	protected ByteFilter2 createItem() {
		return new KeyedTriplet();
	}

	@Override
	public void encode(ByteWriter3 berEncoding) throws CodedException2 {
		ByteWriter3 berSequenceItems = new ByteWriter3();
		// Items go into a separate buffer, so a non-KeyedTriplet item stops encoding before
		// anything reaches the output.
		for (int i = 0; i < items.size(); i++) {
			if (!(items.get(i) instanceof KeyedTriplet))
				throw new CodedException2(
					222,
					"Type validation error in OtherPrimeInfos.");
			((KeyedTriplet)items.get(i)).writeTo(berSequenceItems);
		}
		berSequenceItems.setTagOverride(tag);
		berEncoding.writeElement(berSequenceItems.buildEncoding());
	}
}
