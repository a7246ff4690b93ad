package GardeZa;

/**
 * SQLite dialect that reports the given text as its product name.
 */
class FixedText extends SqliteDialect{
	private String text;
	/**
	 * Class constructor.
	 * @param text the text to be returned
	 */
	public FixedText(String text) {
		this.text = text;
	}
	/** Get product name. */
	@Override
	public String getProductName() {
		 return this.text;
	 }
}
