/*
 * Event queue value configured with mode 3, whose toString appends each data byte up to
 * getDataLength as two hex digits, each after a comma and a space.
 */
package GardeZa;

class ByteArrayValue extends EventQueueBase{
   
  public ByteArrayValue(){
    configure(11, 4, false);
    mode = 3;    
  }
  
  @Override
  public String toString(){
    String lResult = super.toString();
    
    byte[] lBytes = getData();
    
    for (int i = 0; i < getDataLength(); i++){
      text.append(", ");
      text.append(ByteUtils.toHex(lBytes[i] & 0xff, 2, true));
    }
    
    lResult = text.getText();
    
    return lResult;
  }
}
