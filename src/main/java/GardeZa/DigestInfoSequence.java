/*
 * Decodes and encodes a sequence with tag 48 that holds up to three context-tagged members, tags
 * 160, 161 and 162. Each member present is unwrapped with ByteFilter2 and decoded by a new member
 * object. Encoding leaves out the first two members when their OID equals the default set in the
 * constructor, always writes the third, and wraps the result in the sequence tag.
 */
package GardeZa;

class DigestInfoSequence extends OidDecoder {

   IndefiniteLengthDecoder hashAlgorithm = new IndefiniteLengthDecoder();
   DigestAlgorithmId signatureAlgorithm = new DigestAlgorithmId();
   IndefiniteLengthDecoder parameters = new IndefiniteLengthDecoder();

   // PUBLIC interface

   public DigestInfoSequence()
   {
      tag = 48;
      hashAlgorithm.tagDecoder.oid = "1.3.14.3.2.26";
   }

   // OVERRIDES

   @Override
   public void postDecode() 
   {
   }

   @Override
   protected int decodeContent(byte[] data, int pos) 
   {
      // The members are checked in order; a missing member keeps its existing object.
      if (unsignedByteAt(data, pos) == 160) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(160);
         pos = filter.readFrom(data, pos);
         hashAlgorithm = new IndefiniteLengthDecoder();
         hashAlgorithm.decode(filter.content);
      }
      if (unsignedByteAt(data, pos) == 161) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(161);
         pos = filter.readFrom(data, pos);
         signatureAlgorithm = new DigestAlgorithmId();
         signatureAlgorithm.decode(filter.content);
      }
      if (unsignedByteAt(data, pos) == 162) {
         ByteFilter2 filter = new ByteFilter2();
         filter.setTag(162);
         pos = filter.readFrom(data, pos);
         parameters = new IndefiniteLengthDecoder();
         parameters.decode(filter.content);
      }
      // Marked complete whichever members were present.
      complete = true;
      return pos;
   }

   @Override
   public void encode(ByteWriter3 out) throws CodedException2 
   {
      ByteWriter3 enc = new ByteWriter3();
      // A hash algorithm with the default OID is left out of the output.
      if (!(hashAlgorithm.tagDecoder.oid.equals("1.3.14.3.2.26"))) {
         ByteWriter3 temp = new ByteWriter3();
         hashAlgorithm.encode(temp);
         temp.setTagOverride(160);
         enc.writeRaw(temp.buildEncoding());
      }
      if (!(signatureAlgorithm.params.tagDecoder.oid.equals("1.3.14.3.2.26"))) {
         ByteWriter3 temp = new ByteWriter3();
         signatureAlgorithm.encode(temp);
         temp.setTagOverride(161);
         enc.writeRaw(temp.buildEncoding());
      }
      // The parameters member is written every time, even when empty.
      ByteWriter3 temp = new ByteWriter3();
      parameters.encode(temp);
      temp.setTagOverride(162);
      enc.writeRaw(temp.buildEncoding());
      enc.setTagOverride(tag);
      out.writeRaw(enc.buildEncoding());
   }

} // DigestInfoSequence
