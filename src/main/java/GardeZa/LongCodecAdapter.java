package GardeZa;

/**
 * Adapter that delegates long encoding and decoding to {@link ByteUtil}.
 */
class LongCodecAdapter extends LongCodec2 {
    /**
     * @see LongCodec2#encodeLong(long, byte[], int, int)
     */
    @Override
    public void encodeLong(long value, byte[] buffer, int offset, int length) {
        // Argument order differs from encodeLong: the value comes first, then the buffer.
        ByteUtil.putLong(value, buffer, offset, length);
    }

    /**
     * @see LongCodec2#decodeLong(byte[], int, int)
     */
    @Override
    public long decodeLong(byte[] buffer, int offset, int length) {
        return ByteUtil.getLong(buffer, offset, length);
    }
}
