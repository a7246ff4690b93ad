package GardeZa;

/**
 * An X.500 name (a SEQUENCE, tag 48) of a certificate or certificate request, kept as its encoded
 * content.
 */
class BodyStage extends AsnDecoder
{
   public BodyStage()
   {
      expectedTag = 48;
   }
}
