/*
 * Encodes a SET (tag 0x31) of certificate choices by writing each element into one buffer, then
 * tagging that buffer and appending its encoding to the result; createElement supplies
 * CertificateChoice2 as the element type.
 */
package LanneTro;

class ExtendedCertificatesSequence2 extends AbstractExtensionSequence {
    
    /** Instantiates an empty sequence with the SET tag. */  
    public ExtendedCertificatesSequence2() {
      tag = 0x31;
    }
    
    @Override
    public void encode(BerCodec result) throws PacketException {     
      OutputBuffer aBuffer = new OutputBuffer();
      for (int i = 0; i < elements.size(); i++) {
        if (elements.get(i) instanceof Asn1Type) {
          ((CertificateChoice2)elements.get(i)).encodeTo(aBuffer);
        }
        else {
          // Any element that is not an Asn1Type stops encoding with code 222, so nothing is
          // appended to the result.
          throw new PacketException(222, 
            "Type validation error in ExtendedCertificatesAndCertificates.");  
        }
      }
      aBuffer.setTag(tag);
      result.appendData(aBuffer.encode());       
    }
    
    @Override
    protected Asn1Type createElement() {
      return new CertificateChoice2();
    }
}
