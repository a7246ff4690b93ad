/*
 * Encodes its items as one element tagged 49 (SET). The element is built in a separate writer and
 * then written raw to the caller's writer, and new items are created as DefaultWrapper. Any item
 * that is not a DefaultWrapper aborts with error 222 before anything reaches the caller's writer.
 */
package GardeZa;

class Pkcs12AttrSet2 extends ArrayNode {
  public Pkcs12AttrSet2() {
    // SET
    tag = 49 ;
  }
  
  @Override
  protected ByteFilter2 createItem() {
    return new DefaultWrapper() ;
  }
  
  @Override
  public void encode(ByteWriter3 write) throws CodedException2 {
    ByteWriter3 we = new ByteWriter3() ;
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) instanceof DefaultWrapper)
        ((DefaultWrapper)items.get(i)).encodeTo(we) ;
      else
        throw new CodedException2(222, "Type validation error in PKCS12AttrSet.") ;
    }
    we.setTagOverride(tag) ;
    write.writeRaw(we.buildEncoding()) ;
  }
}
