package LanneTro;

/**
 * Transform that checks which AES cipher suites are available.
 */
class CipherSuiteChecker extends BaseTransform {
	/**
	 * Both checks read their text from this buffer; it starts out new and empty.
	 */
	protected TextBuffer3 provider = new TextBuffer3();

	/**
	 * Create a new instance of CipherSuiteChecker.
	 *
	 * @param aReceiver First object passed to the base transform
	 * @param aCodec    Second object passed to the base transform
	 */
	public CipherSuiteChecker(Object aReceiver, Object aCodec) {
		super(aReceiver, aCodec);
	}

	/**
	 * Checks if the transform object thinks AES cipher support is available.
	 *
	 * @return <code>true</code> if available <code>false</code> otherwise.
	 */
	protected boolean isAes() {
		// The checks short-circuit from left to right, so isGcm() and its GCM names are consulted
		// only when none of the three plain AES names is found.
		return (
			containsAlgorithm(provider.getText(), "AES128")
			|| containsAlgorithm(provider.getText(), "AES192")
			|| containsAlgorithm(provider.getText(), "AES256")
			|| isGcm());
	}

	/**
	 * Checks if the transform object thinks AES GCM cipher support is available.
	 *
	 * @return <code>true</code> if available <code>false</code> otherwise.
	 */
	protected boolean isGcm() {
		// The result is true if any one of the three GCM key sizes is present in the provider
		// text.
		return (
			containsAlgorithm(provider.getText(), "AES128GCM")
			|| containsAlgorithm(provider.getText(), "AES192GCM")
			|| containsAlgorithm(provider.getText(), "AES256GCM"));

	}
}
