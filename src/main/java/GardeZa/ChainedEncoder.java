/*
 * Encodes two nested parts, firstStage then secondStage, into one BER element whose identifier is
 * expectedTag, and decodes them in the same order starting from a byte offset.
 */
package GardeZa;

class ChainedEncoder extends GeneralNameValue {
  WiredBuilder firstStage = new WiredBuilder();
  PlaceholderBase secondStage = new PlaceholderBase();

  public ChainedEncoder(){
    this.expectedTag = 0x30;
  }

  @Override
  public void encodeTo(BerCodec codec) throws ApiException {
    BerCodec contentCodec = new BerCodec();
    firstStage.encodeTo(contentCodec);
    secondStage.encodeTo(contentCodec);
    contentCodec.setIdentifier(expectedTag);
    codec.appendPacket(contentCodec.buildPacket());
  }

  @Override
  protected int decodeContent(byte[] pduBytes, int start) {
    int result = firstStage.decode(pduBytes, start);
    // If a stage is not done yet, the offset reached so far is returned and decodeEnd is skipped.
    if (!firstStage.done)
      return result;
    result = secondStage.decode(pduBytes, result);
    if (!secondStage.done)
      return result;
    return decodeEnd(pduBytes, result);
  }
}
