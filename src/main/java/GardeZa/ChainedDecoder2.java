/*
 * Handles a SEQUENCE (tag 48) holding a HeadCodec2 followed by a GeneralNameValue, whose second
 * child is built with setCheckType(false).
 */
package GardeZa;

class ChainedDecoder2 extends GeneralNameValue {
    HeadCodec2 firstStage = new HeadCodec2();
    GeneralNameValue secondStage = new GeneralNameValue();

    public ChainedDecoder2() {
        tag = 48;
        secondStage.setCheckType(false);
    }

    @Override
    public void encodeTo(BerCodec out) throws ApiException {
        BerCodec inner = new BerCodec();
        firstStage.encodeTo(inner);
        secondStage.encodeTo(inner);
        inner.beginSequence();
        out.appendPacket(inner.buildPacket());
    }

    @Override
    protected int decodeContent(byte[] data, int offset) {
        int pos = firstStage.decodeAt(data, offset);
        if (!firstStage.done) {
            return pos;
        }
        int pos1 = secondStage.decodeAt(data, pos);
        if (!secondStage.done) {
            return pos1;
        }
        // adoptTag runs only once both children report done, just before decodeEnd closes the
        // outer element.
        secondStage.adoptTag();
        return decodeEnd(data, pos1);
    }
}
