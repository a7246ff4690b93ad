/*
 * Sets KeccakDigest to a 224-bit hash with a block size of 144, ignores reset errors, and clones
 * by copying its state into a new instance.
 */
package LanneTro;

public class Sha3Digest224 extends KeccakDigest {
	public Sha3Digest224() {
		this.hashSize = 224;
		this.blockSize = 144;
		
		try { reset(); } catch (Exception x) { }
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		Sha3Digest224 r = new Sha3Digest224();
		copyTo(r);
		return r;
	}
}
