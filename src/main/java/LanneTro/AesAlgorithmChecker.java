package LanneTro;

class AesAlgorithmChecker extends AlgorithmUriMapper {
	/**
	 * A set of settings for (one) algorithm.
	 */
	protected TextBuilder algorithmSettings = new TextBuilder();

	/**
	 * Create an instance.
	 *
	 * @param si
	 *            first object passed to the base class
	 * @param ns
	 *            second object passed to the base class
	 */
	public AesAlgorithmChecker(Object si, Object ns) {
		super(si, ns);
	}

	/**
	 * Check the algorithms settings for AES.
	 *
	 * @return <code>true</code> - if the settings indicate AES cipher, else
	 *         <code>false</code>.
	 */
	protected boolean isAes() {
		// AES128GCM-style names also contain "AES128", so GCM settings already match the first
		// checks.
		return contains(algorithmSettings.getText(), "AES128")
				|| contains(algorithmSettings.getText(), "AES192")
				|| contains(algorithmSettings.getText(), "AES256")
				|| isAesGcm();
	}

	/**
	 * Check the algorithms settings for AESGCM.
	 *
	 * @return <code>true</code> - if the settings indicate AES GCM cipher, else
	 *         <code>false</code>.
	 */
	protected boolean isAesGcm() {
		return contains(algorithmSettings.getText(), "AES128GCM")
				|| contains(algorithmSettings.getText(), "AES192GCM")
				|| contains(algorithmSettings.getText(), "AES256GCM");
	}

	/**
	 * True when the name holds the token, ignoring case: AES192GCM holds AES192.
	 */
	public boolean nameContains(String name, String token) {
		return name.toUpperCase().contains(token.toUpperCase());
	}

	public boolean nameMatches(String name, String other) { return contains(name, other); }

	/**
	 * Takes a chunk of text, as parse(String) does; the tasks override it to take the text
	 * themselves.
	 */
	public void update(String text) { parse(text); }

	/**
	 * Ends the input, as finishParse does; the tasks override it to flush what they hold.
	 */
	public void finish() { finishParse(); }
}
