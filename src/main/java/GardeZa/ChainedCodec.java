/*
 * Encodes and decodes a value built from three stage objects, always in the order first, second,
 * third. Encoding gathers the stages' output in a scratch writer stamped with this object's tag.
 * Decoding threads one offset through the stages and stops early at the first stage that is not
 * done.
 */
package GardeZa;

class ChainedCodec extends ByteFilter2 {
    ItemParser firstStage = new ItemParser();
    IndefiniteLengthDecoder secondStage = new IndefiniteLengthDecoder();
    ByteArrayPayload thirdStage = new ByteArrayPayload();

    public ChainedCodec() {
        tag = 0x30;
    }

    @Override
    public void encode(ByteWriter3 element) throws CodedException2 {
        ByteWriter3 obj = new ByteWriter3();
        firstStage.encodeTo(obj);
        secondStage.encodeTo(obj);
        thirdStage.encodeTo(obj);
        obj.setTagOverride(tag);
        element.writeEncoded(obj.buildEncoding());
    }

    @Override
    protected int decodeContent(byte[] b, int n) {
        n = firstStage.decode(b, n);
        // Later stages are skipped, so the returned offset marks where the unfinished stage
        // stopped.
        if (!firstStage.done) {
            return n;
        }
        n = secondStage.decode(b, n);
        if (!secondStage.done) {
            return n;
        }
        n = thirdStage.decode(b, n);
        if (!thirdStage.done) {
            return n;
        }
        return finishDecode(b, n);
    }
}
