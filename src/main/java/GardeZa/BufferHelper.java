package GardeZa;

/**
 * An ObjectIdentifier that tells, by decoded, when it has been read to its end, and reads under
 * the name read.
 */
class BufferHelper extends ObjectIdentifier {
    boolean decoded = false;

    public int read(byte[] data, int pos) throws ErrorUtil { return decodeFrom(data, pos); }

    @Override
    protected void onComplete() {
        super.onComplete();
        decoded = true;
    }
}
