package LanneTro;

/**
 * Default settings for a driver instance.
 */
public class DefaultOptions extends BaseExtendedSettings {

	/**
	 * Construct settings.
	 */
	public DefaultOptions() {
		super();

		// Output size (224 bits) and rate (144 bytes) are set before applyDefaults, which may
		// override them; exceptions from it are ignored.
		outputBits = 0xe0;
		rate = 0x90;

		try {
			// apply default settings
			applyDefaults();
		} catch (Exception eConfig) {}
	}  // end of constructor

	/**
	 * Make a replica of this object.
	 */
	@Override
	public Object clone()
			throws CloneNotSupportedException {
		// Cloning builds a fresh default object and copies current settings into it instead of
		// calling super.clone().
		DefaultOptions settings = new DefaultOptions();

		// replicate current settings
		copyTo(settings);

		return settings;
	} // end of clone()

}
