/*
 * Reads a value through RegistryAccess, passing a fixed first argument, but returns an empty
 * string without reading when ComponentBase.androidRelease is not set.
 */
package GardeZa;

class GuardedDigestHelper 
{
	public static String computeIfEnabled(String systemKey, String value)
	{
		return computeIfEnabledWith(-2147483647, systemKey, value);
	}

	private static String computeIfEnabledWith(int i, String systemKey, String value)
	{
		boolean enabled = ByteUtils.isSet(ComponentBase.androidRelease);
		if (!enabled) return "";

		return RegistryAccess.readValue(i, systemKey, value);
	}
}
