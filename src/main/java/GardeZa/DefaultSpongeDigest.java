package GardeZa;

public class DefaultSpongeDigest extends SpongeDigest{

	public DefaultSpongeDigest() {
		// SHAKE128: capacity 256 bits, so a 168-byte rate; 256 output bits (as the capacity) unless
		// setDigestBits says otherwise.
		digestBits = 256;
		rateBytes = 168;
		defaultBits = 128;
	}

}
