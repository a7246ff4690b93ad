package GardeZa;

class ObjectIdentifier3 extends AsnDecoder {
  String oid;


  public ObjectIdentifier3() {
    // Tag 6 is the universal ASN.1 tag for OBJECT IDENTIFIER.
    expectedTag = 6;
  }

  @Override
  public void encodeTo(DerBuffer stream) throws ProtocolException {
    stream.writeOidStringWithTag(oid, expectedTag);
  }

  @Override
  protected void onComplete() {
    int[] objIDTemp = decodeSubIds();
    oid = formatOid(objIDTemp);
  }


  /**
   * Decodes base-128 subidentifiers, where a set high bit means another byte follows. Slot 0 is
   * left free so the first value can be split into two arcs. For example, bytes 2A 86 48 decode to
   * 42 and then 840, and 42 becomes arcs 1.2, giving 1.2.840.
   */
  private int[] decodeSubIds() throws ProtocolException {
    int maxSubIds = 255;
    int[] values;
    int[] tmp = new int[maxSubIds];
    int index = 1;
    int tmpIx = 0, nextByte = 0, lenLeft = 0;
    long next = 0;

    // Error if the content length is 0
    if (this.contentLength == 0) throw new ProtocolException(446, "Error decoding.");
    // Build the subid table
    for (tmpIx = 0, lenLeft = this.contentLength; lenLeft > 0; ) {
      int subId = 0;
      // Process one subid
      do {
        // Get a byte
        nextByte = content[tmpIx++] & 0xff;
        // If this will cause the subid to go over int, throw an error
        if ((subId & 0xfe000000) != 0)
          throw new ProtocolException(446, "Error decoding: subidentifier too loong.");
        // Add the byte to the subid
        subId = (subId << 7) + (nextByte & 0x7f);
        // Decrement the data length.
        lenLeft--;
      } while ((nextByte & 0x80) != 0);

      // If the subid data table is full, throw an exception
      if (index == maxSubIds)
        throw new ProtocolException(446, "Error decoding: MaxObjID value (" + maxSubIds + ") has been reached.");
      else {
        // Add subid to table, bump the subid table length up
        tmp[index++] = subId;
      }

    }

    // Save new size of buffer
    values = new int[index];
    System.arraycopy(tmp, 0, values, 0, index);

    // Get the right value for the first two subids;
    next = values[1];

    // Split the first encoded subid into the first two arcs
    values[0] = (next >= 0 && next < 80) ? (int) (next / 40) : 2;
    // The split uses X*40+Y; as X.690 says, a first value of 80 or more is arc 2 with the rest.
    values[1] = (next >= 0 && next < 80) ? (int) (next % 40) : (int) (next - 80);

    return values;
  }

  private static String formatOid(int[] ids) {
    StringBuffer buff = new StringBuffer();
    int length = ids.length;

    for (int i = 0; i < length; i++) {
      // Each value is widened as unsigned, so a subidentifier with bit 31 set prints as a positive
      // number.
      long id = 0x00000000FFFFFFFFL & ids[i];
      buff.append(id);
      if (i < (length - 1)) buff.append('.');
    }
    return (buff.toString());
  }

}
