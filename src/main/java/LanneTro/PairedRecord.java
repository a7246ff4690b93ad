/*
 * Two-field record with tag 0x30: head and tail are encoded in that order into a sub-writer that
 * is then tagged and appended, and decoded in the same order.
 */
package LanneTro;

class PairedRecord extends Asn1Object {
    BigIntegerField head = new BigIntegerField();
    BigIntegerField tail = new BigIntegerField();
    public PairedRecord() {
        tag = 0x30;
    }
    @Override
    public void encodeTo(FieldWriter buf) throws ServiceException {
        FieldWriter sub = new FieldWriter();
        head.encodeTo(sub);
        tail.encodeTo(sub);
        sub.setTagByte(tag);
        buf.append(sub.buildEncoding());
    }
    @Override
    protected int readContent(byte[] data, int offset) {
        // Returns the current cursor as soon as a field is incomplete; end-of-contents is skipped
        // only after both fields decode.
        int curs = head.decode(data, offset);
        if (!head.complete) return curs;
        curs = this.tail.decode(data, curs);
        if (!this.tail.complete) return curs;
        return skipEndOfContents(data, curs);
    }
}
