/*
 * Holds three int flag constants: 0 for none, plus 2 and 8.
 */
package GardeZa;

public class ParamFlags {
    public static final int FLAG_NONE = 0;

    public static final int FLAG_TWO = 2;

    public static final int FLAG_EIGHT = 8;
}
