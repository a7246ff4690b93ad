/*
 * Bit flags meant to be combined with OR, e.g. FLAG_SHORT is 4 and FLAG_LARGE is 512.
 */
package GardeZa;

public class Flags
{
	public static final int FLAG_BASIC = 1;
	public static final int FLAG_SHORT = (FLAG_BASIC << 2);
	public static final int FLAG_LARGE = (FLAG_BASIC << 9);

}
