package GardeZa;

/**
 * CertBag ::= SEQUENCE { certId OBJECT IDENTIFIER, certValue [0] EXPLICIT ANY } (PKCS #12), the
 * bag of a certificate in a PFX file. For an X.509 certificate (certId 1.2.840.113549.1.9.22.1)
 * the value is an OCTET STRING holding its DER encoding.
 */
class ObjectIdentifier4 extends AbstractSequence2
{
   BagType bagType = new BagType();
   BagValue bagValue = new BagValue();

   public ObjectIdentifier4()
   {
      expectedTag = 48;
   }

   @Override
   public void encodeTo(BerBuffer out) throws ErrorUtil
   {
      BerBuffer buf = new BerBuffer();
      bagType.encodeTo(buf);
      bagValue.encodeTo(buf);
      buf.setTag(expectedTag);
      out.appendBytes(buf.buildEncoded());
   }

   @Override
   protected int decodeContent(byte[] data, int pos) throws ErrorUtil
   {
      pos = bagType.decodeFrom(data, pos);
      if (!bagType.complete)
         return pos;
      // An X.509 certificate is read as an OCTET STRING; a value of another type keeps its bytes.
      if (bagType.value.equals("1.2.840.113549.1.9.22.1"))
         pos = bagValue.decodeWith(data, pos, new EmptyStage());
      else
         pos = bagValue.decodeFrom(data, pos);
      if (!bagValue.complete)
         return pos;
      bagValue.value = bagValue.child;
      return skipEndOfContents(data, pos);
   }

   /**
    * The certId: an OBJECT IDENTIFIER whose dotted text is value.
    */
   static class BagType extends ObjectIdentifier
   {
      String value = "";

      @Override
      public void encodeTo(BerBuffer buf) throws ErrorUtil
      {
         oid = value;
         super.encodeTo(buf);
      }

      @Override
      protected void onComplete()
      {
         super.onComplete();
         value = oid;
      }
   }

   /**
    * The certValue: [0] EXPLICIT around the element value.
    */
   static class BagValue extends ContextTaggedElement
   {
      AbstractSequence2 value = null;

      public BagValue()
      {
         super(160);
      }

      @Override
      public void encodeTo(BerBuffer out) throws ErrorUtil
      {
         child = value;
         super.encodeTo(out);
      }
   }
}
