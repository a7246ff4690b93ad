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
	 * Reads the registry value (root handle action, key path value, value name key); on Android,
	 * which has no registry, it returns an empty string.
	 */
	private static String process(int action, String value, String key)
	{
		if (ByteUtils.isSet(ComponentBase.androidVersion))
			return RegistryAccess.readValue(action, value, key); 

		return "";
	}
}
