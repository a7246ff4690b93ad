/*
 * Encodes its children as one constructed SEQUENCE (tag 0x30). Each child must be a
 * ContentInfoParser and is encoded in list order into an inner buffer, which is then tagged and
 * appended. createChild makes decoding produce ContentInfoParser children.
 */
package GardeZa;

class ContentInfosSequence2 extends DecoderChain {

    public ContentInfosSequence2() {
        expectedTag = 0x10 + 0x20;
    }

    @Override
    public void encodeTo(BerCodec encodingBuffer) throws ApiException {
        int i = 0;
        BerCodec innerBuffer = new BerCodec();
        for (i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof ContentInfoParser == false) {
                throw new ApiException(222, "Type validation error in ContentInfos.");
            }
            ((ContentInfoParser) children.get(i)).encodeTo(innerBuffer);
        }
        innerBuffer.setIdentifier(expectedTag);
        encodingBuffer.appendPacket(innerBuffer.buildPacket());
    }

    @Override
    protected GeneralNameValue createChild() {
        return new ContentInfoParser();
    }
}
