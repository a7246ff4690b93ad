package LanneTro;

class DefaultSettings2 extends ValueField {
  
  public DefaultSettings2() {
    // The indent is assigned after the subpacket type, so 3 holds.
    setSubpacketAndValueType(25, 5, false);
    indent = 3;
  }
  
}
