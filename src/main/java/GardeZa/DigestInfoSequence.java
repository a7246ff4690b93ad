package GardeZa;

class DigestInfoSequence extends OidDecoder {

   IndefiniteLengthDecoder hashAlgorithm = new IndefiniteLengthDecoder();
   DigestAlgorithmId signatureAlgorithm = new DigestAlgorithmId();
   IndefiniteLengthDecoder parameters = new IndefiniteLengthDecoder();

   // PUBLIC interface

   public DigestInfoSequence()
   {
      expectedTag = 48;
      hashAlgorithm.tagDecoder.oid = "1.3.14.3.2.26";
   }

   // OVERRIDES

   @Override
   protected void onComplete() 
   {
   }

   @Override
   protected int decodeContent(byte[] data, int pos) 
   {
      if (readByte(data, pos) == 160) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(160);
         pos = filter.readFrom(data, pos);
         hashAlgorithm = new IndefiniteLengthDecoder();
         hashAlgorithm.setContent(filter.content);
      }
      if (readByte(data, pos) == 161) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(161);
         pos = filter.readFrom(data, pos);
         signatureAlgorithm = new DigestAlgorithmId();
         signatureAlgorithm.setContent(filter.content);
      }
      if (readByte(data, pos) == 162) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(162);
         pos = filter.readFrom(data, pos);
         parameters = new IndefiniteLengthDecoder();
         parameters.setContent(filter.content);
      }
      complete = true;
      return pos;
   }

   @Override
   public void encode(BerElement out) throws CodedException2 
   {
      BerElement enc = new BerElement();
      if (!(hashAlgorithm.tagDecoder.oid.equals("1.3.14.3.2.26"))) {
         BerElement temp = new BerElement();
         hashAlgorithm.encode(temp);
         temp.setTagOverride(160);
         enc.writeRaw(temp.buildEncoding());
      }
      if (!(signatureAlgorithm.params.tagDecoder.oid.equals("1.3.14.3.2.26"))) {
         BerElement temp = new BerElement();
         signatureAlgorithm.encode(temp);
         temp.setTagOverride(161);
         enc.writeRaw(temp.buildEncoding());
      }
      BerElement temp = new BerElement();
      parameters.encode(temp);
      temp.setTagOverride(162);
      enc.writeRaw(temp.buildEncoding());
      enc.setTagOverride(expectedTag);
      out.writeRaw(enc.buildEncoding());
   }

} // DigestInfoSequence
