package GardeZa;

/**
 * PKCS#7 SignedData: SEQUENCE { version INTEGER, digestAlgorithms SET OF AlgorithmIdentifier,
 * encapContentInfo ContentInfo, certificates [0] IMPLICIT SET OF certificates OPTIONAL,
 * crls [1] IMPLICIT OPTIONAL, signerInfos SET OF SignerInfo }.
 */
class SignedData extends AsnDecoder
{
   IntegerField version = new IntegerField();
   DigestAlgorithmSet digestAlgorithms = new DigestAlgorithmSet();
   ContentInfo2 encapContentInfo;
   CertificateSet certificates = new CertificateSet();
   AnyTagCodec crls = new AnyTagCodec();
   SignerInfoSet signerInfos = new SignerInfoSet();
   private boolean certificatesChecked = false;
   private boolean crlsChecked = false;

   public SignedData()
   {
      this((ByteSink3) null);
   }

   public SignedData(ByteSink3 cryptoProvider)
   {
      expectedTag = 0x30;
      version.value = 1;
      encapContentInfo = new ContentInfo2(cryptoProvider);
      crls.setTag(0xA1);
      crls.setStrict(false);
   }

   @Override
   public void encodeTo(DerBuffer out) throws ProtocolException
   {
      DerBuffer buf = new DerBuffer();
      version.encodeTo(buf);
      digestAlgorithms.encodeTo(buf);
      encapContentInfo.encodeTo(buf);
      // The optional fields are written only when they hold something.
      if (certificates.childCount() > 0)
         certificates.encodeTo(buf);
      if (crls.isStrict())
         crls.encodeTo(buf);
      signerInfos.encodeTo(buf);
      buf.setEncodeTag(expectedTag);
      out.appendData(buf.buildEncoding());
   }

   @Override
   protected int decodeContent(byte[] data, int pos)
   {
      pos = version.decodeFrom(data, pos);
      if (!version.complete)
         return pos;
      pos = digestAlgorithms.decodeFrom(data, pos);
      if (!digestAlgorithms.complete)
         return pos;
      pos = encapContentInfo.decodeFrom(data, pos);
      if (!encapContentInfo.complete)
         return pos;
      // Each optional field is probed once by its tag; with the data ended, the probe waits for a
      // later call.
      if (!certificatesChecked)
      {
         if (pos >= data.length)
            return pos;
         certificates.setStrict(readByte(data, pos) == 0xA0);
         certificatesChecked = true;
      }
      if (certificates.isStrict())
      {
         pos = certificates.decodeFrom(data, pos);
         if (!certificates.complete)
            return pos;
      }
      if (!crlsChecked)
      {
         if (pos >= data.length)
            return pos;
         crls.setStrict(readByte(data, pos) == 0xA1);
         crlsChecked = true;
      }
      if (crls.isStrict())
      {
         pos = crls.decodeFrom(data, pos);
         if (!crls.complete)
            return pos;
      }
      pos = signerInfos.decodeFrom(data, pos);
      if (!signerInfos.complete)
         return pos;
      return skipEndOfContents(data, pos);
   }
}
