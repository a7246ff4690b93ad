/*
 * Encodes and decodes a tag-48 element made of two SequenceEncoder2 children, left then right,
 * each decoded from where the previous one stopped.
 */
package LanneTro;

class PairEncoder extends AbstractEncoder {
    SequenceEncoder2 leftPart = new SequenceEncoder2();
    SequenceEncoder2 rightPart = new SequenceEncoder2();

    public PairEncoder() {
        expectedTag = 48;
    }

    @Override
    public void encodeTo(DerEncoder buffer) {
        // Children go into a scratch encoder so the outer tag wraps their joined bytes.
        DerEncoder b = new DerEncoder();
        leftPart.encode(b);
        rightPart.encode(b);
        b.setTag(expectedTag);
        buffer.writeEncoded(b.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] bytes, int elementStartOffset) {
        int o = leftPart.decode(bytes, elementStartOffset);
        // An incomplete left part returns early, so the right part is never read and finishDecode
        // never runs.
        if (!leftPart.complete)
            return o;

        o = rightPart.decode(bytes, o);
        if (!rightPart.complete)
            return o;
        return finishDecode(bytes, o);
    }
}
