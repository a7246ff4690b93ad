/*
 * Writes an EC key structure as nested BER sequences. The outer SEQUENCE holds INTEGER 0, then an
 * algorithm SEQUENCE with the EC public key OID and curveOid, then tag-4 bytes wrapping a SEQUENCE
 * of INTEGER 1 and curveParams.
 */
package GardeZa;

 class EcPublicKeyInfo extends ByteFilter2
{
  String curveOid;
  byte[] curveParams;
  public EcPublicKeyInfo()
  {
    tag = 48;
  }

  @Override
  public void encodeTo(ByteWriter3 outputStream) throws CodedException2
  {
    ByteWriter3 pubKeyInfoStream = new ByteWriter3();
    ByteWriter3 algoSequenceStream = new ByteWriter3();
    String pubKeyAlgo = "1.2.840.10045.2.1";
    algoSequenceStream.setSequenceTag();
    algoSequenceStream.writeOid(pubKeyAlgo);
    algoSequenceStream.writeOid(curveOid);
    ByteWriter3 keySequenceStream = new ByteWriter3();
    keySequenceStream.setSequenceTag();
    keySequenceStream.writeInteger(1);
    // Tag 4 is the BER OCTET STRING tag, so curveParams is written as raw octets.
    keySequenceStream.writeBytes(curveParams, 4);
    pubKeyInfoStream.setSequenceTag();
    pubKeyInfoStream.writeInteger(0);
    pubKeyInfoStream.writeRaw(algoSequenceStream.buildEncoding());
    pubKeyInfoStream.writeBytes(keySequenceStream.getEncoded(), 4);
    outputStream.writeRaw(pubKeyInfoStream.buildEncoding());
  }
}
