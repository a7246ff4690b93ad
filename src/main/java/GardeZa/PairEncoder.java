/*
 * Encodes and decodes a constructed element holding two DerFieldB children in order. encode writes
 * both children into a temporary writer, applies tag, and appends the built encoding.
 * decodeContent reads left then right and returns the position reached as soon as either child is
 * incomplete.
 */
package GardeZa;

class PairEncoder extends ByteFilter2 {
    DerFieldB leftEncoder = new DerFieldB();
    DerFieldB rightEncoder = new DerFieldB();

    public PairEncoder() {
        tag = 48;
    }

    @Override
    public void encode(ByteWriter3 writer) throws CodedException2 {
        ByteWriter3 temp = new ByteWriter3();
        leftEncoder.encodeTo(temp);
        rightEncoder.encodeTo(temp);
        temp.setTagOverride(tag);
        writer.writeEncoded(temp.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int pos = offset;
        pos = leftEncoder.decode(data, pos);
        if (!leftEncoder.decoded) {
            return pos;
        }
        pos = rightEncoder.decode(data, pos);
        if (!rightEncoder.decoded) {
            return pos;
        }
        return skipEndOfContents(data, pos);
    }
}
