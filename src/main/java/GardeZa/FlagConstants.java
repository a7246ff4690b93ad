/*
 * Three public int constants, 1, 512 and 4, referenced by name.
 */
package GardeZa;

public class FlagConstants {
    public static final int MODE_ONE = 1;
    public static final int SIZE_512 = 512;
    public static final int MODE_FOUR = 4;
}
