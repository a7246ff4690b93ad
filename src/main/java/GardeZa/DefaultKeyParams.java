package GardeZa;

/**
 * Parameter definition initialized with fixed default values.
 */
class DefaultKeyParams extends EventQueueBase {

	/**
	 * Constructs the definition with the default parameter structure.
	 *
	 */
	public DefaultKeyParams() {
		super();
		// initialize the default parameters
		setup(12, 4);
	}

}
