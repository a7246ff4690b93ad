package LanneTro;

public class DefaultCoder extends AbstractCoder {

	/**
	 * Construct default coder.
	 */
	public DefaultCoder() {
		// A null configuration is passed through to AbstractCoder.
		this(null);
	}

	/**
	 * Construct default coder with the given configuration.
	 * @param config Codec configuration.
	 */
	public DefaultCoder(CoderConfig config) {
		super(config);
	}
}
