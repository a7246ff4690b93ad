package GardeZa;

/**
 * The serial number of a certificate: an INTEGER (tag 2) kept as its content bytes.
 */
class ByteStreamBase extends AsnDecoder
{
   public ByteStreamBase()
   {
      expectedTag = 2;
   }
}
