package GardeZa;

/**
 * An X.500 name (a SEQUENCE, tag 48) of a certificate or certificate request, kept as its encoded
 * content; once read, value holds its relative distinguished names.
 */
class BodyStage extends AsnDecoder
{
   RdnSequenceCodec value = new RdnSequenceCodec();

   public BodyStage()
   {
      expectedTag = 48;
   }

   @Override
   protected void onComplete()
   {
      value = new RdnSequenceCodec();
      value.decode(encode().getBytes());
   }
}
