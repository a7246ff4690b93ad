/*
 * Produces keystream bytes that depend only on byteCount. nextByte reads byteCount without
 * changing it; update folds each byte through state and s into byteCount.
 */
package GardeZa;

class KeyStream {
	private int state = 0x12345678;
	private int s=0x23456789;
	private int byteCount=0x34567890;
	
	public KeyStream() {}
		
	public byte nextByte() {
		int x=(byteCount & 0xFFFF) | 2;
		return (byte) (((x * (x^1)) >> 8));
	}
		
	public void update(byte value) {
		state = ChecksumUtil.update(state,value);
		int r=state & 0xFF;
		s+=r;
		s=s*134775813+1;
		byteCount = ChecksumUtil.update(byteCount,(byte)(s>>24));
	}

}
