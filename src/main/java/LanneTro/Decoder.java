/*
 * Handles content for tag 4 by marking decoding complete and returning the offset past length
 * bytes, without reading them.
 */
package LanneTro;

class Decoder extends AbstractEncoder {


    public Decoder() {
        expectedTag = 4;
    }


    @Override
    protected int decodeContent(byte[] ibuf, int ioffset) {
        complete = true;
        return ioffset + length;
    }
}
