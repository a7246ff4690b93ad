package GardeZa;

class DefaultCodec extends Codec {
    @Override
    public void writeValue(long value, byte[] data, int offset, int size) {
        // Both directions go through ByteUtils, so the byte order is whatever those helpers use.
        ByteUtils.writeLong(value, data, offset, size);
    }

    @Override
    public long readValue(byte[] data, int offset, int size) {
        return ByteUtils.readLong(data, offset, size);
    }
}
