package GardeZa;

/**
 * RSASSA-PSS-params ::= SEQUENCE { hashAlgorithm [0], maskGenAlgorithm [1], saltLength [2]
 * INTEGER, trailerField [3] INTEGER } (PKCS #1), each explicitly tagged and optional. The
 * defaults are SHA-1, MGF1 with SHA-1, a salt of 20 bytes and trailer 1; defaults are not encoded.
 */
class PssParamsDecoder extends ByteFilter2 {

   IndefiniteLengthDecoder hashAlgorithm = new IndefiniteLengthDecoder();
   DigestAlgorithmId maskGenAlgorithm = new DigestAlgorithmId();
   ValueDecoder saltLength = new ValueDecoder();
   ValueDecoder trailerField = new ValueDecoder();

   public PssParamsDecoder()
   {
      tag = 48;
      hashAlgorithm.tagDecoder.oid = "1.3.14.3.2.26";
      saltLength.value = 20;
      trailerField.value = 1;
   }

   /**
    * Parameters to sign with: the hash, the hash MGF1 uses and the salt length, which is the
    * hash's length when negative.
    */
   public PssParamsDecoder(String hashOid, String mgfHashOid, int saltLength)
   {
      this();
      hashAlgorithm.tagDecoder.oid = hashOid;
      maskGenAlgorithm.params.tagDecoder.oid = mgfHashOid;
      if (saltLength < 0)
         saltLength = BinaryCodec.digestSizeBits(OidUtils.hashNameFromOid(hashOid)) / 8;
      this.saltLength.value = saltLength;
   }

   @Override
   protected int decodeContent(byte[] data, int pos)
   {
      if (pos < data.length && unsignedByteAt(data, pos) == 160) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(160);
         pos = filter.readFrom(data, pos);
         hashAlgorithm = new IndefiniteLengthDecoder();
         hashAlgorithm.decode(filter.content);
      }
      if (pos < data.length && unsignedByteAt(data, pos) == 161) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(161);
         pos = filter.readFrom(data, pos);
         maskGenAlgorithm = new DigestAlgorithmId();
         maskGenAlgorithm.decode(filter.content);
      }
      if (pos < data.length && unsignedByteAt(data, pos) == 162) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(162);
         pos = filter.readFrom(data, pos);
         saltLength = new ValueDecoder();
         saltLength.decode(filter.content);
      }
      if (pos < data.length && unsignedByteAt(data, pos) == 163) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(163);
         pos = filter.readFrom(data, pos);
         trailerField = new ValueDecoder();
         trailerField.decode(filter.content);
      }
      return finishDecode(data, pos);
   }

   @Override
   public void encode(ByteWriter3 out) throws CodedException2
   {
      ByteWriter3 enc = new ByteWriter3();
      if (!hashAlgorithm.tagDecoder.oid.equals("1.3.14.3.2.26")) {
         ByteWriter3 temp = new ByteWriter3();
         hashAlgorithm.encode(temp);
         temp.setTagOverride(160);
         enc.writeRaw(temp.buildEncoding());
      }
      if (!maskGenAlgorithm.params.tagDecoder.oid.equals("1.3.14.3.2.26")) {
         ByteWriter3 temp = new ByteWriter3();
         maskGenAlgorithm.encode(temp);
         temp.setTagOverride(161);
         enc.writeRaw(temp.buildEncoding());
      }
      if (saltLength.value != 20) {
         ByteWriter3 temp = new ByteWriter3();
         saltLength.encode(temp);
         temp.setTagOverride(162);
         enc.writeRaw(temp.buildEncoding());
      }
      if (trailerField.value != 1) {
         ByteWriter3 temp = new ByteWriter3();
         trailerField.encode(temp);
         temp.setTagOverride(163);
         enc.writeRaw(temp.buildEncoding());
      }
      enc.setTagOverride(tag);
      out.writeRaw(enc.buildEncoding());
   }
}
