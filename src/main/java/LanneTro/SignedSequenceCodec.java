package LanneTro;

/**
 * Packet tagged 48 whose body is three sub-records written and parsed in a fixed order; the order
 * must match on both sides.
 */
class SignedSequenceCodec extends CodecBase {
    FullPacketCodec stageOne = new FullPacketCodec();
    AlgorithmParser stageTwo = new AlgorithmParser();
    KeyWritable stageThree = new KeyWritable();

    public SignedSequenceCodec() {
        this.tag = 48;
    }

    @Override
    public void encode(BerCodec output) throws PacketException {
        OutputBuffer body = new OutputBuffer();
        this.stageOne.writeTo(body);
        this.stageTwo.writeTo(body);
        this.stageThree.writeTo(body);
        body.setTag(this.tag);
        output.appendData(body.encode());

    }

    @Override
    protected int decodeContent(byte[] data, int offset) {

        // Each stage stops parsing when incomplete so the caller can retry with more data; the
        // trailer is read only after all three complete.
        offset = this.stageOne.parse(data, offset);
        if (!this.stageOne.decoded) {
            return offset;
        } else {
            offset = this.stageTwo.parse(data, offset);
            if (!this.stageTwo.decoded) {
                return offset;
            } else {
                offset = this.stageThree.parse(data, offset);
                return !this.stageThree.decoded ? offset : this.finishDecode(data, offset);
            }
        }
    }
}
