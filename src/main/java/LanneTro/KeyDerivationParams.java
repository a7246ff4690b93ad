/*
 * Holds a SEQUENCE of four context-tagged fields: prf [0], encryptionScheme [1], keyLength [2] and
 * iterationCount [3]. The constructors set defaults: a fixed prf OID, keyLength 20 and
 * iterationCount 1. Decoding overwrites only the fields actually present. Encoding always writes
 * all four fields in tag order, each wrapped in its own writer.
 */
package LanneTro;

// SEQUENCE of four explicitly tagged fields: [0] and [1] algorithm
// identifiers, [2] and [3] integers.
class KeyDerivationParams extends Asn1Object {

  ResponseBase prf;
  RsaOaepAlgorithmId encryptionScheme;
  IntegerField keyLength;
  IntegerField iterationCount;

  public KeyDerivationParams() {
    prf = new ResponseBase();
    encryptionScheme = new RsaOaepAlgorithmId();
    keyLength = new IntegerField();
    iterationCount = new IntegerField();
    prf.parser.value = "1.3.14.3.2.26";
    prf.delegate.setAllowEmpty(false);
    keyLength.value = 20;
    iterationCount.value = 1;
    tag = 0x30;
  }

  /**
   * Starts from the same defaults as the no-argument constructor, then overrides the prf and
   * encryptionScheme OIDs. A negative bytes derives the length from the digest that
   * ObjectIds.hashNameFromOid maps prfOid to: getDigestLength divided by 8, so 256 gives a
   * keyLength of 32. A failed lookup is rethrown as ServiceException.
   */
  public KeyDerivationParams(String prfOid, String encOid, int bytes) {
    prf = new ResponseBase();
    encryptionScheme = new RsaOaepAlgorithmId();
    keyLength = new IntegerField();
    iterationCount = new IntegerField();
    prf.parser.value = "1.3.14.3.2.26";
    prf.delegate.setAllowEmpty(false);
    keyLength.value = 20;
    iterationCount.value = 1;
    tag = 0x30;

    prf.parser.value = prfOid;
    encryptionScheme.params.parser.value = encOid;
    if (bytes < 0) {
      try {
        bytes = CryptoUtils2.getDigestLength(Digest3.lookup(ObjectIds.hashNameFromOid(prfOid))) / 8;
      } catch (QueryException e) {
        throw new ServiceException(e);
      }
    }
    keyLength.value = bytes;
  }

  @Override
  protected int readContent(byte[] inBfr, int nextPos) {
    // Each field is optional and is read only if its tag (160 to 163, that is 0xa0 to 0xa3) sits
    // at the current position. The fields must therefore appear in this order, and an absent one
    // keeps its constructor default.
    if (unsignedByte(inBfr,
        nextPos) == 160) {
      Asn1Object element = new Asn1Object();
      element.setTag(160);
      nextPos = element.readNext(inBfr, nextPos);
      // The content bytes of the tagged wrapper are decoded as the inner value.
      prf.decodeAll(element.content);
    }
    if (unsignedByte(inBfr,
        nextPos) == 161) {
      Asn1Object element = new Asn1Object();
      element.setTag(161);
      nextPos = element.readNext(inBfr, nextPos);
      encryptionScheme.decodeAll(element.content);
    }
    if (unsignedByte(inBfr,
        nextPos) == 162) {
      Asn1Object element = new Asn1Object();
      element.setTag(162);
      nextPos = element.readNext(inBfr, nextPos);
      keyLength.decodeAll(element.content);
    }
    if (unsignedByte(inBfr,
        nextPos) == 163) {
      Asn1Object element = new Asn1Object();
      element.setTag(163);
      nextPos = element.readNext(inBfr, nextPos);
      iterationCount.decodeAll(element.content);
    }
    complete = true;
    return nextPos;
  }

  @Override
  public void encodeTo(FieldWriter buffer)
      throws ServiceException {
    FieldWriter seq = new FieldWriter();

    FieldWriter element = new FieldWriter();
    prf.encode(element);
    // The explicit tags written here, 0xa0 to 0xa3, are the same values readContent checks for as
    // 160 to 163.
    element.setTagByte(0xa0);
    seq.append(element.buildEncoding());

    element = new FieldWriter();
    encryptionScheme.encode(element);
    element.setTagByte(0xa1);
    seq.append(element.buildEncoding());

    element = new FieldWriter();
    keyLength.encode(element);
    element.setTagByte(0xa2);
    seq.append(element.buildEncoding());

    element = new FieldWriter();
    iterationCount.encode(element);
    element.setTagByte(0xa3);
    seq.append(element.buildEncoding());

    seq.setTagByte(tag);
    buffer.append(seq.buildEncoding());
  }
}
