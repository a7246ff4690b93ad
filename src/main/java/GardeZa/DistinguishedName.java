package GardeZa;

import java.util.Vector;

/** Name ::= SEQUENCE OF RelativeDistinguishedName, each a DnComponent. **/
class DistinguishedName extends ArrayNode {
  // The relative distinguished names in order; the same list as items.
  Vector rdns = items;

  public DistinguishedName() {
    tag = 48;
  }

  @Override
  public void encode(ByteWriter3 enc) throws CodedException2 {
    ByteWriter3 sub = new ByteWriter3();

    for (int i = 0; i < items.size(); i++) {
      ByteFilter2 c = (ByteFilter2) items.get(i);
      // Only DnComponent items may be encoded; any other item type fails with code 222.
      if (c instanceof DnComponent) {
        ((DnComponent) c).encode(sub);
      } else {
        throw new CodedException2(222, "Type validation error in RDNSequence.");
      }
    }

    sub.setTagOverride(tag);
    enc.writeEncoded(sub.buildEncoding());
  }

  @Override
  protected ByteFilter2 createItem() {
    return new DnComponent();
  }
}
