package LanneTro;

class DefaultSettings3 extends AbstractParamSet {

	/**
	 * Fixed settings of 4 and 5, flag off, and level 3.
	 */
	public DefaultSettings3() {
		configure(4,5, false);
		level = 3;
	}
}
