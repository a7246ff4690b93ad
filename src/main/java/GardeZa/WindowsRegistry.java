package GardeZa;

/**
 * Reads a string value under the current user's registry root (HKEY_CURRENT_USER), as the proxy
 * settings of Windows are kept there.
 */
class WindowsRegistry
{
    public static String readValue(String key, String value) throws ProtocolException
    {
        return RegistryAccess.readValue(-2147483647, key, value);
    }
}
