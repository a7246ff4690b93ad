package LanneTro;

/**
 * RSASSA-PSS-params (RFC 8017), the parameters of an rsassa-pss AlgorithmParser:
 * SEQUENCE { hashAlgorithm [0] AlgorithmIdentifier DEFAULT sha1, maskGenAlgorithm [1]
 * AlgorithmIdentifier DEFAULT mgf1SHA1, saltLength [2] INTEGER DEFAULT 20, trailerField [3]
 * INTEGER DEFAULT 1 }. A field whose tag is not there keeps its default; as TaggedAlgorithmSequence
 * does, the hash and mask generation are left out of the encoding while they are SHA-1, and the
 * salt length and trailer while they are 20 and 1.
 */
class RsaPssParameters extends Asn1Type
{
  AlgorithmParser hashAlgorithm = new AlgorithmParser();
  AlgorithmParser maskGenAlgorithm = new AlgorithmParser();
  IntCodec saltLength = new IntCodec();
  IntCodec trailerField = new IntCodec();

  public RsaPssParameters()
  {
    tag = 0x30;
    // SHA-1 without parameters
    hashAlgorithm.decoder.oid = "1.3.14.3.2.26";
    hashAlgorithm.nested.setPresent(false);
    // MGF1 with SHA-1
    AlgorithmParser mgfHash = new AlgorithmParser();
    mgfHash.decoder.oid = "1.3.14.3.2.26";
    mgfHash.nested.setPresent(false);
    maskGenAlgorithm.decoder.oid = "1.2.840.113549.1.1.8";
    maskGenAlgorithm.nested = mgfHash;
    saltLength.v = 20;
    trailerField.v = 1;
  }

  @Override
  protected int decodeContent(byte[] buffer, int offset) throws DriverException
  {
    // Fields must appear in tag order [0] to [3]; one that is out of order is not read and keeps
    // its default.
    if (offset < buffer.length && unsignedByteAt(buffer, offset) == 0xA0)
    {
      Asn1Type t = new Asn1Type();
      t.setTag(0xA0);
      offset = t.decode(buffer, offset);
      if (!t.decoded) return offset;
      hashAlgorithm = new AlgorithmParser();
      hashAlgorithm.decode(t.content, 0);
    }
    if (offset < buffer.length && unsignedByteAt(buffer, offset) == 0xA1)
    {
      Asn1Type t = new Asn1Type();
      t.setTag(0xA1);
      offset = t.decode(buffer, offset);
      if (!t.decoded) return offset;
      maskGenAlgorithm = new AlgorithmParser();
      maskGenAlgorithm.decode(t.content, 0);
    }
    if (offset < buffer.length && unsignedByteAt(buffer, offset) == 0xA2)
    {
      Asn1Type t = new Asn1Type();
      t.setTag(0xA2);
      offset = t.decode(buffer, offset);
      if (!t.decoded) return offset;
      saltLength = new IntCodec();
      saltLength.decode(t.content, 0);
    }
    if (offset < buffer.length && unsignedByteAt(buffer, offset) == 0xA3)
    {
      Asn1Type t = new Asn1Type();
      t.setTag(0xA3);
      offset = t.decode(buffer, offset);
      if (!t.decoded) return offset;
      trailerField = new IntCodec();
      trailerField.decode(t.content, 0);
    }
    return finishDecode(buffer, offset);
  }

  @Override
  public void encode(BerCodec dest) throws DriverException
  {
    BerCodec data = new BerCodec();
    if (!hashAlgorithm.decoder.oid.equals("1.3.14.3.2.26"))
      encodeTagged(data, hashAlgorithm, 0xA0);
    if (!(maskGenAlgorithm.nested instanceof AlgorithmParser)
        || !((AlgorithmParser) maskGenAlgorithm.nested).decoder.oid.equals("1.3.14.3.2.26"))
      encodeTagged(data, maskGenAlgorithm, 0xA1);
    if (saltLength.v != 20)
      encodeTagged(data, saltLength, 0xA2);
    if (trailerField.v != 1)
      encodeTagged(data, trailerField, 0xA3);
    data.setTag(tag);
    dest.writeChunk(data.encode());
  }

  private static void encodeTagged(BerCodec data, Asn1Type field, int contextTag) throws DriverException
  {
    BerCodec temp = new BerCodec();
    field.encode(temp);
    temp.setTag(contextTag);
    data.writeChunk(temp.encode());
  }
}
