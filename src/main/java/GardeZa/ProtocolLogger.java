package GardeZa;

class ProtocolLogger
{
	public static String encrypt(String value, String key)
	{
		return process(-2147483646, value, key); 
	}	

	public static String decrypt(String value, String key)
	{
		return process(-2147483647, value, key); 
	}	

	/**
	 * Returns an empty string, never the input, when ByteUtil.isEnabled is false.
	 */
	private static String process(int action, String value, String key)
	{
		if (ByteUtil.isEnabled(ShellSession.androidVersion))
			return SocketFactoryCache.transform(action, value, key); 

		return "";
	}
}
