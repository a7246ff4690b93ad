/*
 * A SEQUENCE OF extensions under tag 48: decoding creates DefaultBooleanSequence items, and
 * encoding writes each item into a sub-writer before wrapping them.
 */
package GardeZa;

/** Extensions ::= SEQUENCE OF Extension **/
class ExtensionsList extends ArrayNode {
   
  public ExtensionsList() {
    tag = 48;
  }
   
  @Override
  public void encode(ByteWriter3 enc) throws CodedException2 {
    ByteWriter3 sub = new ByteWriter3();

    for (int i = 0; i < items.size(); i++) {
      ByteFilter2 c = (ByteFilter2) items.get(i);
      // An item of any other type raises error 222 before anything reaches the outer writer.
      if (c instanceof DefaultBooleanSequence) {
        ((DefaultBooleanSequence) c).encode(sub);
      } else {
        throw new CodedException2(222, "Type validation error in Extensions.");
      }
    }

    sub.setTagOverride(tag);
    enc.writeEncoded(sub.buildEncoding());
  }

  @Override
  protected  ByteFilter2 createItem() {
    return new DefaultBooleanSequence();
  }
}
