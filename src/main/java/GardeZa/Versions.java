/*
 * Holds two version string constants and cannot be instantiated.
 */
package GardeZa;

final class Versions
{
	public static final String VERSION_1_1 = "1.1";
	public static final String VERSION_1_0 = "1.0";

	/**
	 * Inhibit instantiation
	 */
	private Versions()
	{
	};

}
