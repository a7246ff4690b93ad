package LanneTro;

/**
 * Reads and writes numbers of up to 8 bytes, most significant byte first.
 */
class ByteAccessorImpl extends ByteAccessor
{
    @Override
    public void writeAt(long value, byte[] buf, int off, int len) {
        ByteUtils.putLong(value, buf, off, len);
    }

    @Override
    public long readAt(byte[] buf, int off, int len) {
        return ByteUtils.getLong(buf, off, len);
    }
}
