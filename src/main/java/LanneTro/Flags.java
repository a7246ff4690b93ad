/*
 * Bit-flag constants, each a distinct single bit, so they can be ORed together.
 */
package LanneTro;

public class Flags
{
	public static final int FLAG_A = 1;

	public static final int FLAG_B = 512;
	
	public static final int FLAG_C = 4;
}
