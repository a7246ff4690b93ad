/*
 * Encodes and decodes a tag-48 sequence of two UTC times, notBefore followed by notAfter.
 */
package LanneTro;

class HeaderCodec extends Asn1Object2
{
   AsnUtcTime  notBefore = new AsnUtcTime();
   AsnUtcTime  notAfter = new AsnUtcTime();

   public HeaderCodec()
   {
     this.expectedTag = 48;
   }

   @Override
   public void writeContent(AsnCodec out)
   {
     AsnCodec tmp = new AsnCodec();
     this.notBefore.encode(tmp);
     this.notAfter.encode(tmp);
     tmp.setTag(this.expectedTag);
     out.writeEncoded(tmp.buildOutput());
   }


   @Override
   protected int decodeContent(byte[] buffer, int offset)
   {
     // Decoding stops at the first incomplete time and returns the offset reached; endDecode runs
     // only after both times are complete.
     offset = this.notBefore.decode(buffer, offset);
     if (!this.notBefore.complete)
       return offset;
     offset = this.notAfter.decode(buffer, offset);
     if (!this.notAfter.complete)
       return offset;
     return endDecode(buffer, offset);
   }
}
