package LanneTro;

/**
 * Sponge digest configured with a 256-bit output and a 168-byte rate.
 */
public class DefaultSizeConfig extends SpongeDigest {
	/**
	 * Fixed parameters: 256-bit output, 168-byte rate, 128 default bits.
	 */
	public DefaultSizeConfig() {
		outputBits = 256;
		rate = 168;
		defaultBits = 128;
	}
}
