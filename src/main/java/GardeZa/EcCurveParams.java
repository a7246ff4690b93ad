package GardeZa;

/**
 * An ASN.1 OBJECT IDENTIFIER value.
 *
 */
class EcCurveParams extends GeneralNameValue {
  String oid;

  public EcCurveParams() {
    expectedTag = 6;
  }

  /**
   *
   * @param buffer BerCodec
   * @throws ApiException
   */
  @Override
  public void encodeTo(BerCodec buffer) throws
      ApiException {
    buffer.writeOidString(oid, expectedTag);
  }

  @Override
  protected void onComplete() {
    int[] theid = decodeArcs();
    String value = formatOid(theid);
    oid = value;
  }

  private int[] decodeArcs() throws ApiException {
    int  i = 1;
    // The 255 slots bound the number of arcs. Slot 0 is left free for the first arc split out at
    // the end.
    int[] arcs = new int[255];

    // check the content.
    if (length == 0) {
      throw new ApiException(446,
          "Error decoding.");
    }

    // slot 0 is kept for the first arc, which is split out below.
    for (int size = length, t = 0; size > 0; ) {
      int val = 0;
      int b = 0;
      do {
        // each byte adds seven bits; the high bit marks a following byte.
        b = content[t++] & 0xFF;
        // If any of the top 7 bits are set, the next shift by 7 would overflow the int, so the
        // subidentifier is rejected.
        if ((val & 0xFE000000) != 0) {
          throw new ApiException(446,
                                       "Error decoding: subidentifier too loong."
              );
        }
        val = (val << 7) + (b & 0x7F);
        size--;
      }
      while ( (b & 0x80) != 0);
      // At most 254 subidentifiers fit, since index 0 is reserved.
      if (i == 255) {
        throw new ApiException(446,
            "Error decoding: MaxObjID value (255) has been reached.");
      }
      arcs[i++] = val;
    }
    int actuallength = i;
    int[] ids = new int[actuallength];
    System.arraycopy(arcs, 0, ids, 0, actuallength);

    // The first two arcs are encoded as 'obj1 * 40 + obj2'
    int obj = ids[1];
    ids[0] = (obj >= 0 && obj < 80) ? obj / 40 : 2;
    ids[1] = (obj >= 0 && obj < 80) ? obj % 40 : obj - 80;
    return ids;
  }

  private static String formatOid(int[] accessIds) {
    StringBuffer buf = new StringBuffer();
    int len = accessIds.length;
    for (int i = 0; i < len; i++) {
      // The mask prints arcs as unsigned values.
      buf.append(accessIds[i] & 0xFFFFFFFFL);
      if (i < len - 1) {
        buf.append('.');
      }
    }
    return buf.toString();
  }
}
