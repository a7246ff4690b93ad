package GardeZa;

/**
 * An exception with an associated error code.
 */
public class CodedException extends Exception {

	/**
	 * Can be changed after construction with setErrorCode.
	 */
	private int errorCode;

	/**
	 * Constructor
	 * 
	 * @param errorCode
	 *            The error code
	 */
	public CodedException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	/**
	 * Constructor
	 * 
	 * @param errorCode
	 *            The error code
	 * @param message
	 *            The error message
	 */
	public CodedException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Setter for the errorCode
	 * 
	 * @param errorCode
	 *            The error code
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * The message of an exception, to be carried by a coded exception.
	 */
	public static String describe(Exception e) {
		return e.getMessage();
	}

}
