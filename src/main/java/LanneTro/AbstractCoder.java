package LanneTro;

/**
 * Base of the coders; keeps the configuration a coder is built with, which may be null.
 */
public abstract class AbstractCoder {
	protected CoderConfig config;

	protected AbstractCoder(CoderConfig config) {
		this.config = config;
	}
}
