/*
 * Encodes a repeated set under tag 49 whose items must all be BaseAdapter2. Each item encodes into
 * a scratch FieldWriter, and the tagged encoding of that buffer is then appended to the target.
 * Decoding goes through readNext, with createItem supplying new items.
 */
package LanneTro;

class AttrSetWriter extends RepeatedType {

  /** Whether the optional set is there: read from the data when decoding, written only when set. */
  private boolean present = true;

  public AttrSetWriter() {
    tag = 49;
  }

  public boolean isPresent() {
    return present;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

  public int decode(byte[] data, int offset) {
    return readNext(data, offset);
  }

  @Override
  public void encode(FieldWriter target)
    throws ServiceException
  {
    FieldWriter buffer = new FieldWriter();

    for (int i = 0; i < items.size(); i++) {
      // Any other item type stops encoding with error 222 before anything is appended to the
      // target.
      if (! (items.get(i) instanceof BaseAdapter2)) {
        throw new ServiceException(222,
            "Type validation error in PKCS12AttrSet.");
      }
      ((BaseAdapter2) items.get(i)).encode(buffer);
    }

    buffer.setTagByte(tag);
    target.append(buffer.buildEncoding());
  }

  @Override
  protected Asn1Object createItem() {
    return new BaseAdapter2();
  }

}
