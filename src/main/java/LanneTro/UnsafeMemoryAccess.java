/*
 * Implements ByteAccessor by handing reads and writes of a long spread over len bytes at off to
 * StringUtil3.
 */
package LanneTro;

class UnsafeMemoryAccess extends ByteAccessor 
{
    @Override
    public void writeAt(long value, byte[] buf, int off, int len) {
        StringUtil3.writeLong(value, buf, off, len);
    }

    @Override
    public long readAt(byte[] buf, int off, int len) {
        return StringUtil3.readLong(buf, off, len);
    }
}
