/*
 * Wraps one nested ASN.1 object under an outer tag. Encoding writes the inner object into a
 * scratch writer, applies this tag and appends the built bytes. Decoding reads this object's
 * header and then the inner object.
 */
package LanneTro;

class ChainedField
extends Asn1Object {
    Asn1Object nextField = null;

    public ChainedField() {
        // Default tag used when none is given.
        this.tag = 160;
    }

    public ChainedField(int value) {
        this.tag = value;
    }

    @Override
    public void encodeTo(FieldWriter output) throws ServiceException {
        FieldWriter temp = new FieldWriter();
        this.nextField.encodeTo(temp);
        temp.setTagByte(this.tag);
        output.append(temp.buildEncoding());
    }

    @Override
    public int readNext(byte[] buffer, int offset) throws ServiceException {
        // An already complete field consumes nothing.
        if (this.complete) {
            return offset;
        }
        int pos = super.readNext(buffer, offset);
        if (this.nextField == null) {
            this.nextField = new Asn1Object();
        }
        pos = this.nextField.readNext(buffer, pos);
        // While the inner object is incomplete, this returns the position reached without skipping
        // end-of-contents bytes.
        if (!this.nextField.complete) {
            return pos;
        }
        return this.skipEndOfContents(buffer, pos);
    }

    /**
     * Works like readNext, but installs the supplied object as the inner field when none is set,
     * and does not return early for a complete field.
     */
    public int decodeChained(byte[] buffer, int offset, Asn1Object nextField) throws ServiceException {
        int pos = super.readNext(buffer, offset);
        if (this.nextField == null) {
            this.nextField = nextField;
        }
        pos = this.nextField.readNext(buffer, pos);
        if (!this.nextField.complete) {
            return pos;
        }
        return this.skipEndOfContents(buffer, pos);
    }

    @Override
    protected int readContent(byte[] buffer, int offset) {
        return offset;
    }
}
