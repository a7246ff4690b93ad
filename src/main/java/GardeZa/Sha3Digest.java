package GardeZa;

public class Sha3Digest extends PermutationSponge {

	public Sha3Digest() {
		// A 1600-bit state minus a capacity of 2 × 256 bits leaves 1088 bits, which is the
		// 136-byte rate.
		digestLength = 256;
		rate = 136;

		try {
			initialize();
		} catch (Exception e) {
			// initialization errors are ignored
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The clone is built through the constructor so initialize runs before the state is copied
		// over.
		Sha3Digest result = new Sha3Digest();
		copyTo(result);
		return result;
	}

}
