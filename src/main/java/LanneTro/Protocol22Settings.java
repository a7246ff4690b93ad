package LanneTro;

///The protocol22_settings tag
class Protocol22Settings extends OctetStringValue {
  ///Creates a new Protocol22Settings instance
  public Protocol22Settings() {
    super();
    // Decoding expects tag 22 for this octet string.
    expectedTag = 22;
  }
}
