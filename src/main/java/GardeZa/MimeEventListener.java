package GardeZa;

/**
 * Receives part data, headers, errors, progress and status notifications.
 */
public interface MimeEventListener {	
	
	/**
	 * Fired when MIME part data is available.
	 * @param bytes		Part data bytes
	 * @param path		Location of the part
	 * @param size		Size of the part
	 * @param partNum	Index of the MIME part
	 */
	public void onPartData(byte[] bytes, String path, long size, int partNum);

	/**
	 * Fired when headers are available.
	 * @param statMessages status messages
	 * @param blnStats status flags for the messages
	 */
	public void onHeaders(String[] statMessages, boolean[] blnStats);

	/**
	 * Fired when there's an error.
	 * 
	 * @param severity	Severity
	 * @param code		Error code
	 * @param subcode	Error subcode
	 * @param errMessage Error message
	 * @param blnStats Status flags.
	 */
	public void onError(String severity, int code, int subcode, String errMessage, boolean[] blnStats);
	
	/**
	 * Fired when there's new progress percentage available.
	 * @param percent	Percentage of the progress
	 * @param booleanStats Status flags
	 */
	public void onProgress(int percent, boolean[] booleanStats);
	
	/**
	 * Fired when a status change occurs. 
	 * @param statCode the status value reported.   
	 */
	public void onStatus(int statCode);
}
