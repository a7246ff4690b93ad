/*
 * Collects bytes one at a time in an XmlWriter and returns them as an array or as text. equals
 * compares against a String by that text, with null treated as empty, and appendByte always
 * returns 0.
 */
package GardeZa;

public class ByteSequence{
  private XmlWriter buffer = new XmlWriter();

  
  public int appendByte(byte b){
    buffer.writeByte(b);
    return 0;
  }

  
  public boolean equalsText(String pText){
    if (pText == null){
      pText = "";
    }
    return toText().equals(pText);
  }

  
  public String toText(){
    return StringUtil4.fromBytes(buffer.toByteArray());
  }

  
  public byte[] toBytes(){
    return buffer.toByteArray();
  }

  
  @Override
  public boolean equals(Object pObj){
    if ((pObj instanceof String)){
      return equalsText((String)pObj);
    }

    return super.equals(pObj);
  }
}
