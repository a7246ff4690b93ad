package LanneTro;

/**
 * A DER SEQUENCE (tag 48) holding a header followed by a body. Both are required and are decoded
 * in that order.
 */
class FooterStage extends Asn1Object
{
    HeaderEncoder header = new HeaderEncoder();
    SetOfEncoder body = new SetOfEncoder();

    public FooterStage()
    {
        tag = 48;
    }

    // Asn1Object methods

    @Override
    public void encode(FieldWriter out) throws ServiceException
    {
        FieldWriter temp = new FieldWriter();

        header.encode(temp);
        body.encode(temp);

        temp.setSequenceTag();
        out.append(temp.buildEncoding());
    }

    @Override
    protected int decode(byte[] data, int pos)
    {
        // The decode stops at the first child that fails to decode and returns the position
        // reached.
        pos = header.decode(data, pos);
        if (!header.decoded) {
            return pos;
        }
        pos = body.decode(data, pos);
        if (!body.decoded) {
            return pos;
        }

        return decodeTail(data, pos);
    }
}
