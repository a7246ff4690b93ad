package GardeZa;

public class DefaultSpongeDigest extends SpongeDigest{

	public DefaultSpongeDigest() {
		// Sets the fixed capacity, rate and default output size used by this sponge digest.
		capacity = 256;
		rate = 168;
		defaultBits = 128;
	}

}
