/*
 * Three integer level constants: none at 0, low at 2, high at 8.
 */
package LanneTro;

public class DnsLookupFlags
{
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_LOW = 2;
	public static final int LEVEL_HIGH = 8;
}
