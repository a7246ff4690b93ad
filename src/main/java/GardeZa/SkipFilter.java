package GardeZa;

/**
 * Filter that passes over a whole content block (a SEQUENCE) at once, keeping none of it.
 */
class SkipFilter extends ByteFilter2 {

    public SkipFilter () {
        tag = 48;
    }

    @Override
    protected int decodeContent (byte[] buffer, int index) throws CodedException2 {
        return finishDecode(buffer, index + contentLength);
    }

}
