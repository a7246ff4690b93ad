/*
 * Decoder chain for SignerInfos that expects tag 49 (0x31, the constructed SET tag). Decoding
 * creates PacketHeaderParser children, and encoding requires every child to be one.
 */
package GardeZa;

class SignerInfosSequence2 extends DecoderChain {

    public SignerInfosSequence2() {
        this.expectedTag = 49;
    }

    @Override
    public void encodeTo(final BerCodec dest) throws ApiException {
        final BerCodec tag = new BerCodec();
        // Children are encoded into a temporary codec so their content can be wrapped under one
        // tag; a child of another type fails with 222.
        for (int i = 0; i < this.children.size(); ++i) {
            if (!(this.children.get(i) instanceof PacketHeaderParser)) {
                throw new ApiException(222, "Type validation error in SignerInfos.");
            }
            ((PacketHeaderParser) this.children.get(i)).encodeTo(tag);
        }
        tag.setIdentifier(this.expectedTag);
        dest.appendPacket(tag.buildPacket());
    }

    @Override
    protected GeneralNameValue createChild() {
        return new PacketHeaderParser();
    }
}
