/*
 * Encodes and decodes a three-part structure under tag 0x30 (a constructed SEQUENCE in BER): a
 * header, a payload and a trailer, always in that order. Encoding writes the parts into a scratch
 * buffer so the outer tag can wrap their combined bytes. Decoding passes each part the offset
 * returned by the part before it.
 */
package GardeZa;

class CompositePacket extends AbstractSequence2 {
    DefaultGroup header;
    RdnSequence5 payload;
    TaggedSequence trailer;

    public CompositePacket() {
        header = new DefaultGroup();
        payload = new RdnSequence5();
        this.expectedTag = 0x30;
        trailer = new TaggedSequence();
    }

    public CompositePacket(ByteSink3 ai) {
        header = new DefaultGroup();
        payload = new RdnSequence5();
        this.expectedTag = 0x30;
        // Only the trailer receives the sink; the header and payload are built as in the
        // no-argument constructor.
        trailer = new TaggedSequence(ai);
    }

    @Override
    public void encodeTo(BerBuffer rab) throws ErrorUtil {
        // The parts go into a separate buffer first so the outer tag is applied once, over all
        // three encodings together.
        BerBuffer tempRab = new BerBuffer();

        header.encodeTo(tempRab);
        payload.encodeTo(tempRab);
        trailer.encodeTo(tempRab);

        tempRab.setTag(expectedTag);
        rab.appendChunk(tempRab.buildEncoded());
    }

    @Override
    protected int decodeContent(byte[] data, int pos) {
        int decodeBytes = header.decodeFrom(data, pos);
        // An incomplete part returns its offset at once and leaves the later parts undecoded; the
        // caller gets that partial position.
        if (!header.complete)
            return decodeBytes;

        decodeBytes = payload.decodeFrom(data, decodeBytes);
        if (!payload.complete)
            return decodeBytes;

        decodeBytes = trailer.decodeFrom(data, decodeBytes);
        if (!trailer.complete)
            return decodeBytes;

        // This is reached only when all three parts are complete; the last offset then goes
        // through skipEoc before it is returned.
        return skipEoc(data, decodeBytes);
    }
}
