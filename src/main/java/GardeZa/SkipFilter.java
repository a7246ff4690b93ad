package GardeZa;

/**
 * Filter in mode 4 that passes over a whole content block at once.
 */
class SkipFilter extends ByteFilter2 {

    public SkipFilter () {
        mode = 4;
    }

    @Override
    protected int skip (byte[] buffer, int index) {
        complete = true;
        return index + contentLength;
    }

}
