package LanneTro;

class DefaultConfig extends AbstractParamSet {
	public DefaultConfig() {
		// Fixed starting values for this parameter set.
		initialize(7, 5, false);
		this.unused = 3;
	}
}
