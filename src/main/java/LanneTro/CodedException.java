package LanneTro;

/**
 * A PgpException that also carries a numeric code.
 */
class CodedException
		extends PgpException
{

	/**
	 * Constructor for CodedException.
	 *
	 * @param code    Exception code.
	 * @param message Exception message.
	 */
	CodedException(
			int code,
			String message)
	{
		super(code, message);
	}

	/**
	 * Constructor for CodedException.
	 *
	 * @param cause   Cause exception.
	 * @param code    Exception code.
	 * @param message Exception message.
	 */
	CodedException(
			Throwable cause,
			int code,
			String message)
	{
		super(cause, code, message);
	}
}
