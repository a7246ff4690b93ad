/*
 * Abstract factory whose lookup returns a native connection for an address, a name and a block
 * cipher, and may throw ApiException2.
 */
package GardeZa;

public abstract class ResourceFactory
{
	public abstract NativeConnection lookup(String ipAddress, String firstName, BlockCipher cipher) throws ApiException2;
}
