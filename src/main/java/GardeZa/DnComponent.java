package GardeZa;

import java.util.Vector;

/** RelativeDistinguishedName ::= SET OF AttributeTypeAndValue, each a SequenceEncoder. **/
class DnComponent extends ArrayNode {
  // The attribute type and value pairs of this RDN; the same list as items.
  Vector attributes = items;

  public DnComponent() {
    tag = 49;
  }

  @Override
  public void encode(ByteWriter3 enc) throws CodedException2 {
    ByteWriter3 sub = new ByteWriter3();

    for (int i = 0; i < items.size(); i++) {
      ByteFilter2 c = (ByteFilter2) items.get(i);
      // Only SequenceEncoder items may be encoded; any other item type fails with code 222.
      if (c instanceof SequenceEncoder) {
        ((SequenceEncoder) c).encode(sub);
      } else {
        throw new CodedException2(222, "Type validation error in RelativeDistinguishedName.");
      }
    }

    sub.setTagOverride(tag);
    enc.writeEncoded(sub.buildEncoding());
  }

  @Override
  protected ByteFilter2 createItem() {
    return new SequenceEncoder();
  }
}
