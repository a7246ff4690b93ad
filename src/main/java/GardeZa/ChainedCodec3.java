/*
 * Encodes and decodes a SEQUENCE (tag 48, 0x30) whose content is three child codecs in fixed
 * order: a ValueDecoder, a RecipientInfoSet and a TaggedTripleSequence.
 */
package GardeZa;

class ChainedCodec3 extends ByteFilter2 {
    ValueDecoder firstStage = new ValueDecoder();
    RecipientInfoSet secondStage = new RecipientInfoSet();
    TaggedTripleSequence thirdStage;

    public ChainedCodec3() {
        tag = 48;
        thirdStage = new TaggedTripleSequence();
    }

    public ChainedCodec3(ByteSink3 certificate) {
        tag = 48;
        thirdStage = new TaggedTripleSequence(certificate);
    }

    @Override
    public void encode(ByteWriter3 out) throws CodedException2 {
        // Children go into a separate buffer so the outer tag and length wrap their full
        // concatenated content.
        ByteWriter3 inner = new ByteWriter3();
        firstStage.encode(inner);
        secondStage.encode(inner);
        thirdStage.encode(inner);
        inner.setTagOverride(tag);
        out.writeElement(inner.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        // Each stage starts where the previous ended; if one is not done, its position returns at
        // once, so finishDecode runs only after all three finish.
        int pos = firstStage.decodeAt(data, offset);
        if (!firstStage.done) {
            return pos;
        }
        int pos1 = secondStage.decodeAt(data, pos);
        if (!secondStage.done) {
            return pos1;
        }
        int pos2 = thirdStage.decodeAt(data, pos1);
        if (!thirdStage.done) {
            return pos2;
        }
        return finishDecode(data, pos2);
    }
}
