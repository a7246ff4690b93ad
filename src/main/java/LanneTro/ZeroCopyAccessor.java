/*
 * Encodes and decodes long values within a byte range by delegating to BinaryUtil.writeLong and
 * readLong.
 */
package LanneTro;

class ZeroCopyAccessor extends DefaultIntCodec {
	@Override
	public void encode(long value, byte[] buf, int offset, int length){
		BinaryUtil.writeLong(value, buf, offset, length);
	}
	
	@Override
	public long decode(byte buf[], int offset, int length){
		return BinaryUtil.readLong(buf, offset, length);
	}
}
