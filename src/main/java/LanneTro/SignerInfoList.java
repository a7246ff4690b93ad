package LanneTro;

class SignerInfoList extends RepeatedType {
  public SignerInfoList() {
    // Tag 49 is 0x31, the constructed SET tag.
    tag = 49;
  }

  @Override
  public void encode(FieldWriter buf) throws ServiceException {
    FieldWriter buf2 = new FieldWriter();

    for (int i = 0; i < items.size(); i++) {
      if (items.get(i) instanceof CompositeRecordCodec) {
        ((CompositeRecordCodec) items.get(i)).encode(buf2);
      }
      else {
        // Any item that is not a CompositeRecordCodec stops encoding, and nothing is written to
        // the caller's buffer.
        throw new ServiceException(222, "Type validation error in SignerInfos.");
      }
    }

    // The SET tag is set only after every item has been encoded into the inner buffer.
    buf2.setTagByte(tag);
    buf.append(buf2.buildEncoding());
  }

  @Override
  protected Asn1Object createItem() {
    return new CompositeRecordCodec();
  }
}
