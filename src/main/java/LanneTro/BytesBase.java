/*
 * Hash base that keeps a cloned copy of the payload, initially empty.
 */
package LanneTro;

abstract class BytesBase extends HashAlgorithm {
	protected byte[] payload = new byte[0];
	public void setPayload(byte[] bytes) throws CryptoException3 {
		payload = bytes.clone();
	}
}
