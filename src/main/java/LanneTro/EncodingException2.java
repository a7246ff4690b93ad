package LanneTro;

import java.io.IOException;

/**
 * An error in reading or writing DER/BER data, with the error code of the ConfigException it is.
 */
class EncodingException2 extends ConfigException
{
	public EncodingException2(int code, String message)
	{
		super(code, message);
	}

	public EncodingException2(String message)
	{
		super(message);
	}

	public EncodingException2(IOException cause)
	{
		super(cause);
	}

	public EncodingException2(Throwable cause, int code, String message)
	{
		super(cause, code, message);
	}
}
