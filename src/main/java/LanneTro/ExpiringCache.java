package LanneTro;

/**
 * Single-value codec that sends the EXPIRE command.
 */
class ExpiringCache extends SingleValueCodec {

	/**
	 * Constructor
	 *
	 * @param mbrs members
	 */
	public ExpiringCache(String[] mbrs) {
		super(mbrs);
		commandType = CommandType.EXPIRE;
	}

}
