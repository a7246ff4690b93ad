/*
 * Encodes and decodes a sequence of an object identifier followed by a set. Encoding writes both
 * into a temporary writer, tags it as a sequence and appends it. Decoding reads the parts in order
 * and returns early while one is incomplete.
 */
package LanneTro;

class FooterStage extends Asn1Object
{
    ObjectIdentifier header = new ObjectIdentifier();
    SetOfEncoder body = new SetOfEncoder();

    public FooterStage()
    {
        tag = 48;
    }

    // Asn1Object methods

    @Override
    public void encodeTo(FieldWriter out) throws ServiceException
    {
        FieldWriter temp = new FieldWriter();

        header.encode(temp);
        body.encode(temp);

        temp.setSequenceTag();
        out.append(temp.buildEncoding());
    }

    @Override
    protected int readContent(byte[] data, int pos)
    {
        pos = header.readNext(data, pos);
        if (!header.complete) {
            return pos;
        }
        pos = body.readNext(data, pos);
        if (!body.complete) {
            return pos;
        }

        return skipEndOfContents(data, pos);
    }
}
