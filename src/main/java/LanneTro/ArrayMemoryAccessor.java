package LanneTro;

// Transfers long values to and from byte arrays, most significant byte first.
class ArrayMemoryAccessor extends MemoryAccessor {
	@Override
	public void copyToMemory(long value, byte[] bytes, int boff, int len) {
		ByteUtils.putLong(value, bytes, boff, len);
	}

	@Override
	public long readLongFrom(byte[] bytes, int idx, int len) {
		return ByteUtils.getLong(bytes, idx, len);
	}
}
