package GardeZa;

/**
 * Reads and writes long values in byte arrays through StringUtil4.
 */
class UnsafeByteArrayAccess extends ByteArrayAccess {
	/**
	 * Both methods pass offset, position and length to StringUtil4 unchanged.
	 */
	@Override
	public void writeLong(long offset, byte[] val, int pos, int len) {
		StringUtil4.putLong(offset, val, pos, len);
	}

	@Override
	public long readLong(byte[] val, int pos, int len) {
		return StringUtil4.getLong(val, pos, len);
	}

}
