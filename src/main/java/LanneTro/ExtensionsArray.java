/*
 * Repeated element list whose items must all be ChecksumCodec values, encoded together under tag
 * 48.
 */
package LanneTro;

class ExtensionsArray extends RepeatedType {

    public ExtensionsArray() {
        tag = 48;
    }

    @Override
    public void encode(FieldWriter buf) throws ServiceException {
        FieldWriter seq = new FieldWriter();

        // Items are written in list order into a separate writer, so the tag and length wrap the
        // whole sequence. Any other item type fails with error 222.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ChecksumCodec) {
                (( ChecksumCodec)items.get(i)).writeTo(seq);
            } else {
                throw new ServiceException(222,"Type validation error in Extensions.");
            }
        }

        seq.setTagByte(tag);
        buf.append(seq.buildEncoding());
    }

    @Override
    protected Asn1Object createItem() {
        return new ChecksumCodec();
    }

}
