/*
 * Encodes and decodes a SEQUENCE of three fixed child elements followed by an optional
 * context-specific [0] element, which is written only when enabled. Decoding can resume across
 * calls and returns early while any child is incomplete. Once the three children are read and
 * content remains, one byte is peeked to decide whether the optional element is present.
 */
package LanneTro;

class TaggedSequenceCodec extends Asn1Object
{
   VersionCodec versionCodec = new VersionCodec();
   PlaceholderBase serialCodec = new PlaceholderBase();
   GuidContent signatureCodec = new GuidContent();
   SetOfAttributeValues2 optionalFlag = new SetOfAttributeValues2();

   public TaggedSequenceCodec()
   {
      super();
      tag = 0x30;
      optionalFlag.setEnabled(false);
      optionalFlag.tag = 0xa0;
   }

   @Override
   public void encodeTo(FieldWriter conn) throws ServiceException
   {
      FieldWriter block = new FieldWriter();
      versionCodec.encode(block);
      serialCodec.encode(block);
      signatureCodec.encode(block);

      if (optionalFlag.isEnabled())
      {
         optionalFlag.setExpectedTag(0xa0);
         optionalFlag.encode(block);
      }
      block.setTagByte(tag);
      conn.append(block.buildEncoding());
   }

   private boolean initialized = false;


   @Override
   protected int readContent(byte[] data, int ofs)
   {
      // Marks the end of the definite-length content; reaching it right after the third child
      // means the optional element is absent.
      int target = ofs + length;
      ofs = versionCodec.readNext(data, ofs);
      if (!versionCodec.decoded) return ofs;
      ofs = serialCodec.readNext(data, ofs);
      if (!serialCodec.complete) return ofs;
      ofs = signatureCodec.readNext(data, ofs);
      if (!signatureCodec.complete) return ofs;
      if (ofs == target) return skipEndOfContents(data, ofs);
      if (!initialized)
      {
         // With no byte left to peek, the check waits for a later call that supplies more data.
         if (ofs >= data.length) return ofs;
         detectFlag(data, ofs);
      }
      if (optionalFlag.isEnabled()) ofs = optionalFlag.readNext(data, ofs);
      return skipEndOfContents(data, ofs);
   }

   private void detectFlag(byte[] data, int ofs)
   {
      if (unsignedByte(data, ofs) == 0xa0) optionalFlag.setEnabled(true); // optional [0] element
      initialized = true;
   }

}
