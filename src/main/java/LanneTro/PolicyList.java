package LanneTro;

/**
 * SEQUENCE OF object identifiers, as held by the extended key usage extension (2.5.29.37).
 */
class PolicyList extends RepeatedType {
    public PolicyList() {
        // Tag 48 is the ASN.1 SEQUENCE tag.
        tag = 48;
    }

    @Override
    public void encode(FieldWriter out) throws ServiceException {
        FieldWriter buf = new FieldWriter();

        for (int i = 0; i < items.size(); i++) {
            if (!(items.get(i) instanceof ObjectIdentifier))
                throw new ServiceException(222, "Type validation error in PolicyList.");

            ((ObjectIdentifier) items.get(i)).encode(buf);
        }

        buf.setTagByte(tag);
        out.append(buf.buildEncoding());
    }

    @Override
    protected Asn1Object createItem() {
        return new ObjectIdentifier();
    }

    public void decode(byte[] data) throws ServiceException { decodeAll(data); }

    public void add(ObjectIdentifier oid) { addItem(oid); }

    public byte[] getEncoded() throws ServiceException {
        FieldWriter out = new FieldWriter();
        encode(out);
        return out.getEncoded();
    }
}
