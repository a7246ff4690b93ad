/*
 * Reads and writes a SEQUENCE of three parts in fixed order (hash algorithm, mask generation
 * algorithm, salt length); decoding stops part-way when a part is incomplete.
 */
package GardeZa;

class RsaPssParameters2 extends GeneralNameValue {
    IntegerField2 hashAlgorithm = new IntegerField2();
    RdnSequence4 maskGenAlgorithm = new RdnSequence4();
    BerTaggedSequence saltLength;

    public RsaPssParameters2() {
        // universal SEQUENCE tag
        expectedTag = 48;
        // The no-argument form builds the salt part with its defaults; the other passes the given
        // value to it.
        saltLength = new BerTaggedSequence();
    }

    public RsaPssParameters2(ByteSink3 tag) {
        // universal SEQUENCE tag
        expectedTag = 48;
        saltLength = new BerTaggedSequence(tag);
    }

    @Override
    public void encodeTo(BerCodec out) throws BerException {
        // Parts go into a scratch codec first so the outer header can wrap their finished bytes.
        BerCodec encoder = new BerCodec();
        hashAlgorithm.encodeTo(encoder);
        maskGenAlgorithm.encodeTo(encoder);
        saltLength.encodeTo(encoder);

        // adopt our tag
        encoder.setIdentifier(expectedTag);
        out.appendBytes(encoder.buildPacket());
    }

    @Override
    protected int decodeContent(byte[] frame, int start) {
        start = hashAlgorithm.decodeAt(frame, start);
        // An incomplete part returns the offset reached, leaving later parts undecoded.
        if (!hashAlgorithm.done)
            return start;

        start = maskGenAlgorithm.decodeAt(frame, start);
        if (!maskGenAlgorithm.done)
            return start;

        start = saltLength.decodeAt(frame, start);
        if (!saltLength.done)
            return start;

        return decodeEnd(frame, start);
    }
}
