package LanneTro;

/**
 * An encoded SET of attribute values; every element must be an Asn1Object.
 */
class SetOfAttributeValues2 extends RepeatedType {

    /**
     * Class constructor.
     */
    public SetOfAttributeValues2() {
        // 49 is 0x31, the tag of a constructed SET.
        tag = 49; // constructed SET
    }

    /**
     * Encodes this set into an FieldWriter object.
     * @param b the FieldWriter to which the encoding has to be added
     *
     * @throws ServiceException if an element has the wrong type
     */
    @Override
    public void encode(FieldWriter b) throws ServiceException {
        FieldWriter tmpBuf = new FieldWriter();

        // Elements are encoded in stored order, not sorted.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof Asn1Object) {
                ((Asn1Object) items.get(i)).encode(tmpBuf);
            } else {
                // An element of any other type stops encoding with code 222.
                throw new ServiceException(222, "Type validation error in SetOfAttributeValues.");
            }
        }

        tmpBuf.setTagByte(tag);
        b.append(tmpBuf.buildEncoding());
    }

    /**
     * Creates a new element of this set.
     */
    @Override
    protected Asn1Object createItem() {
        return new Asn1Object();
    }
}
