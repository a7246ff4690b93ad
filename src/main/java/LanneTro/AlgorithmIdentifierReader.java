/*
 * Decodes and encodes a SEQUENCE (tag 0x30) holding an object identifier followed by optional
 * parameters. readContent reads the OID first. On the first pass, checkPadding decides from the
 * remaining length, or from an indefinite-length end marker, whether parameters follow. If they
 * do, the generic parameter decoder is swapped for a structured one chosen by OID before it is
 * read. Decoding can resume across calls: each step returns early while a child is incomplete, and
 * the started flag keeps the padding check to a single run.
 */
package LanneTro;

class AlgorithmIdentifierReader extends BerDecoder
{
   ObjectIdentifier2 algorithmId = new ObjectIdentifier2();
   public BerDecoder paramsDecoder = new BerDecoder();
   private boolean started = false;

   public AlgorithmIdentifierReader()
   {
      super();
      expectedTag = 0x30;
      // The parameter decoder accepts any tag, and its allowEmpty flag also serves as the
      // "parameters present" marker that checkPadding clears.
      paramsDecoder.setCheckTag(false);
      paramsDecoder.setAllowEmpty(true);
   }

   @Override
   public void encodeTo(DerWriter3 wrap) throws ConfigException
   {
      DerWriter3 block = new DerWriter3();
      algorithmId.encodeTo(block);
      // Parameters are written only while allowEmpty is still set, so a value decoded without
      // parameters encodes back without them.
      if (paramsDecoder.isAllowEmpty()) paramsDecoder.encodeTo(block);
      block.setTagNumber(expectedTag);
      wrap.appendBytes(block.finish());
   }


   @Override
   protected int readContent(byte[] bytes, int ofs)
   {
      ofs = algorithmId.readNext(bytes, ofs);
      if (!algorithmId.complete || (indefinite && ofs + 1 >= bytes.length)) return ofs;
      if (!started) checkPadding(algorithmId.headerLength + algorithmId.length, bytes, ofs);
      if (paramsDecoder.isAllowEmpty())
      {
         // Known OIDs swap in a structured parameter decoder; other OIDs keep the generic one. A
         // resumed decode keeps the decoder chosen before.
         if (paramsDecoder.getClass() == BerDecoder.class)
         {
            if (algorithmId.oidString.equals("1.2.840.113549.1.1.10"))
            {
               paramsDecoder = new TaggedAlgorithmSequence();
            }
            else if (algorithmId.oidString.equals("1.2.840.10045.2.1"))
            {
               paramsDecoder = new ObjectIdentifier2();
            }
            else if (algorithmId.oidString.equals("1.2.840.113549.1.1.7"))
            {
               paramsDecoder = new RsaOaepParameters();
            }
            else if (algorithmId.oidString.equals("1.2.840.113549.1.1.9"))
            {
               paramsDecoder = new StreamCipherState();
            }
         }
         ofs = paramsDecoder.readNext(bytes, ofs);
         if (!paramsDecoder.complete) return ofs;
         paramsDecoder.adoptTag();
      }
      return skipEndOfContents(bytes, ofs);
   }


   protected void checkPadding(int before, byte[] data, int ofs)
   {
      if (indefinite)
      {
         // In indefinite form, two zero bytes right after the OID are the end-of-contents marker,
         // so no parameters follow.
         if (unsignedByte(data, ofs) == 0 && unsignedByte(data, ofs + 1) == 0) paramsDecoder.setAllowEmpty(false);
      }
      else if (before >= length)
      {
         paramsDecoder.setAllowEmpty(false);
      }
      started = true;
   }
}
