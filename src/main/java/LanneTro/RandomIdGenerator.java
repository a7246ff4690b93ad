package LanneTro;

import java.util.UUID;

/*
A utility class for generating random IDs.
 */
class RandomIdGenerator
{
	public static String randomHexId()
	{
		UUID id = UUID.randomUUID();
		// The result is only a 32-bit hash of the UUID, with 1 to 8 hex digits and no leading
		// zeros, so two calls can collide.
		String value = Integer.toHexString(id.hashCode());
		return value;
	}
}
