/*
 * Encodes and decodes the ASN.1 NULL value, tag 5: encoding writes an empty value, and decoding
 * accepts only a zero length.
 */
package LanneTro;

class NodeValidator extends Asn1Object {
  public NodeValidator() {
    tag = 5;
  }

  @Override
  public void encodeTo(FieldWriter dest) throws ServiceException {
    dest.writeEmptyValue(this.tag);
  }

  @Override
  protected int readContent(byte[] data, int offset) {
    if (this.length != 0) {
      throw new ServiceException(446, "Error decoding: malformed NULL.");
    }

    return offset;
  }
}
