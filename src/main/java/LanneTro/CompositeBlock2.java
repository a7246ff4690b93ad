/*
 * Models an ASN.1 SEQUENCE (tag 0x30) of three integer fields: encoding writes them in order into
 * a temporary writer that wraps them with the tag, and decoding reads them back in the same order.
 */
package LanneTro;

class CompositeBlock2 extends Asn1Object {

    IntegerField first = new IntegerField();
    IntegerField second = new IntegerField();
    IntegerField third = new IntegerField();

    public CompositeBlock2() {
       tag = 0x30;
    }

    @Override
    public void encodeTo(FieldWriter out) throws ExceptionUtil {

        FieldWriter temp = new FieldWriter();
        first.writeTo(temp);
        second.writeTo(temp);
        third.writeTo(temp);
        temp.setTagByte(tag);

        out.append(temp.buildEncoding());
    }

    @Override
    protected int readContent(byte[] code, int offset) {

        // stop at the first field that fails to decode
        offset = first.decode(code, offset);
        // An incomplete field returns the offset it reached; skipEndOfContents runs only after all
        // three fields complete.
        if (!first.complete)
            return offset;

        offset = second.decode(code, offset);
        if (!second.complete)
            return offset;

        offset = third.decode(code, offset);
        if (!third.complete)
            return offset;

        offset = skipEndOfContents(code, offset);
        return offset;

    }


}
