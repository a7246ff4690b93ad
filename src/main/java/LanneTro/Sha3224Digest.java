/*
 * A Keccak2 digest with 224-bit output and a 144-byte rate.
 */
package LanneTro;

public class Sha3224Digest extends Keccak2
{
	public Sha3224Digest()
		{
		outputBits = 224;
		rateBytes = 144;
		try {reset();} catch(Exception e) {}
		}
		

	@Override public Object clone() throws CloneNotSupportedException
		{
		Sha3224Digest obj = new Sha3224Digest();
		copyInto(obj);
		return obj;
		}    
}
