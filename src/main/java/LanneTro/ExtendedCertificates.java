/*
 * Repeated collection whose items createItem builds as ExtendedCertificateItem; encode writes each
 * item into a scratch writer.
 */
package LanneTro;

class ExtendedCertificates extends RepeatedType {
  public ExtendedCertificates() {
    tag = (byte)49;
  }

  @Override
  public void encode(FieldWriter buf) throws ServiceException {
    FieldWriter buf2 = new FieldWriter();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) instanceof Asn1Object) {
        ((ExtendedCertificateItem) items.get(i)).encode(buf2);
      }
      else {
        throw new ServiceException(222, "Type validation error in ExtendedCertificatesAndCertificates.");
      }
    }

    // The tag is set only after every item is written, so buf receives the built encoding only
    // when no item has failed.
    buf2.setTagByte(tag);
    buf.append(buf2.buildEncoding());
  }

  @Override
  protected Asn1Object createItem() {
    return new ExtendedCertificateItem();
  }
}
