package LanneTro;

///A single parameter packet
class ParamPacket extends BerDecoder {
  ///The contents of the param
  String text = "";
  
  ///Creates a new ParamPacket instance
  public ParamPacket() {
    super();
    expectedTag = 23;
    // The tag check is off, so an element with any tag is accepted.
    setCheckTag(false);
  }

  ///Implement abstract method
  @Override
  public void encodeTo(DerWriter3 writer) throws ConfigException {
    writer.writeBytesWithTag(StringUtil3.getBytes(text), expectedTag);
  }

  @Override
  protected void onComplete() {
    text = StringUtil3.fromBytes(content);
    // The tag that was actually read is kept, so re-encoding writes it back unchanged.
    expectedTag = tag;
  }
}
