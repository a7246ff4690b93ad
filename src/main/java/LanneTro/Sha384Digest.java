/*
 * Sha512Base subclass that sets hashBits to 384 and, after the base initialize, overwrites all
 * eight state words with fixed starting values; clone builds a new instance and passes it to
 * copyTo.
 */
package LanneTro;

public class Sha384Digest extends Sha512Base
{
	
	public Sha384Digest() {
		
		hashBits = 384;
		
		try {
			initialize();
		} catch(Exception e) {
			// do nothing;
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Sha384Digest digest = new Sha384Digest();
		copyTo(digest);
		return digest;
	}

	@Override
	public void initialize() throws ProcessingException {
		super.initialize();
		// initialize
		state[0] = 0xcbbb9d5dc1059ed8L;
		state[1] = 0x629a292a367cd507L;
		state[2] = 0x9159015a3070dd17L;
		state[3] = 0x152fecd8f70e5939L;
		state[4] = 0x67332667ffc00b31L;
		state[5] = 0x8eb44a8768581511L;
		state[6] = 0xdb0c2e0d64f98fa7L;
		state[7] = 0x47b5481dbefa4fa4L;
	}
	
}
