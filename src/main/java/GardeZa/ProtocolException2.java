/*
 * A CryptoException4 subtype that carries a code and a message, with an optional cause.
 */
package GardeZa;

class ProtocolException2 extends CryptoException4
{
	ProtocolException2(int code, String message)
	{
		super(code, message);
	}

	ProtocolException2(Throwable cause, int code, String message)
	{
		super(cause, code, message);
	}
}
