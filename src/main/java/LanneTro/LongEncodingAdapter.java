/*
 * Counter codec that writes and reads a long of leng bytes at an offset by delegating to ByteUtil.
 */
package LanneTro;

class LongEncodingAdapter extends ByteStreamCodec {

	@Override
	public void writeCounter(long value, byte[] buf,int offset,int leng) {
		ByteUtil.putLong(value, buf, offset, leng);
		
	}

	@Override
	public long readCounter(byte[] buf,int offset,int leng) {
		return ByteUtil.getLong(buf, offset, leng);
	}


}
