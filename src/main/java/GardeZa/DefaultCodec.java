/*
 * Implements LongAccessor by delegating byte packing and unpacking of longs to ByteUtils.writeLong
 * and readLong.
 */
package GardeZa;

class DefaultCodec extends LongAccessor {
    @Override
    public void putBytes(long value, byte[] data, int offset, int size) {
        ByteUtils.writeLong(value, data, offset, size);
    }

    @Override
    public long getLong(byte[] data, int offset, int size) {
        return ByteUtils.readLong(data, offset, size);
    }
}
