package LanneTro;

/**
 * ExtendedCertificateOrCertificate ::= CHOICE { certificate Certificate, extendedCertificate [0]
 * IMPLICIT ExtendedCertificate }, one member of ExtendedCertificates. The tag read (0x30 or 0xA0)
 * picks the choice; the content is kept as read and written back under that tag.
 */
class ExtendedCertificateItem extends Asn1Object {
  public ExtendedCertificateItem() {
    tag = 0x30;
  }

  @Override
  public int readNext(byte[] data, int offset) throws ServiceException {
    if (!headerRead && !complete && offset < data.length) {
      int found = unsignedByte(data, offset);
      if (found != 0x30 && found != 0xA0) {
        throw new ServiceException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
      }
      tag = found;
    }
    return super.readNext(data, offset);
  }
}
