/*
 * Holds a byte array that starts empty and is replaced by a copy on each setBytes call.
 */
package LanneTro;

abstract class ByteArrayHolder extends Digest {

	// Bytes supplied through setBytes.
	protected byte[] buffer;

	public ByteArrayHolder() {
		buffer = new byte[0];
	}

	public void setBytes(byte[] data)
		throws CryptoException2 {
		// Cloning the array means later changes the caller makes to data do not reach buffer.
		buffer = data.clone();
	}

}
