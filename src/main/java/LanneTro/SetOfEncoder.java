package LanneTro;

class SetOfEncoder extends RepeatedType {
    /** Encodes this tree node to the specified buffer. */
    @Override
    public void encode(FieldWriter out) throws ServiceException {
        FieldWriter buf = new FieldWriter();

        for (int i = 0; i < items.size(); i++) {
            // Each item is checked before it is encoded; one bad item aborts the whole set.
            if (!(items.get(i) instanceof Asn1Object))
                throw new ServiceException(222,
                        "Type validation error in SetOfAttributeValues.");

            ((Asn1Object) items.get(i)).encode(buf);
        }

        buf.setTagByte(tag);
        out.append(buf.buildEncoding());
    }

    /** Creates an Asn1Object instance. */
    @Override
    protected Asn1Object createItem() {
        return new Asn1Object();
    }

    /** Creates a new SetOfAttributeValues instance. */
    public SetOfEncoder() {
        // Tag 49 is the ASN.1 SET tag.
        tag = 49;
    }
}
