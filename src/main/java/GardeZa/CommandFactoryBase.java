package GardeZa;

/**
 * EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm AlgorithmIdentifier, encryptedData
 * OCTET STRING } (PKCS #8), the shrouded key bag of a PFX file.
 */
class CommandFactoryBase extends AbstractSequence2
{
   RecordBase encryptionAlgorithm = new RecordBase();
   ControlFrameBase encryptedData = new ControlFrameBase();

   public CommandFactoryBase()
   {
      expectedTag = 48;
   }

   @Override
   public void encodeTo(BerBuffer out) throws ErrorUtil
   {
      BerBuffer buf = new BerBuffer();
      encryptionAlgorithm.encodeTo(buf);
      encryptedData.encodeTo(buf);
      buf.setTag(expectedTag);
      out.appendBytes(buf.buildEncoded());
   }

   @Override
   protected int decodeContent(byte[] data, int pos) throws ErrorUtil
   {
      // Decoding stops at the first part not read yet and returns the position reached, so a
      // later call can resume.
      pos = encryptionAlgorithm.decodeFrom(data, pos);
      if (!encryptionAlgorithm.complete)
         return pos;
      pos = encryptedData.decodeFrom(data, pos);
      if (!encryptedData.complete)
         return pos;
      return skipEndOfContents(data, pos);
   }
}
