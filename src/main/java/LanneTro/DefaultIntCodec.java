package LanneTro;

/**
 * Writes and reads the integers of a PacketBuffer in big-endian byte order, most significant byte
 * first; subclasses may use another order.
 */
class DefaultIntCodec {
	/**
	 * Writes the low length bytes of the value.
	 */
	public void encode(long value, byte[] buf, int offset, int length) {
		for (int i = length - 1; i >= 0; i--) {
			buf[offset + i] = (byte) value;
			value >>>= 8;
		}
	}

	/**
	 * Reads length bytes as an unsigned value.
	 */
	public long decode(byte buf[], int offset, int length) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (buf[offset + i] & 0xff);
		}
		return value;
	}
}
