package GardeZa;

/**
 * Mode constants.
 */
public class ModeConstants {
    
    /** Mode A. */
    public static int MODE_A = 0;
    
    /** Mode B. */
    public static int MODE_B = 1;
    
    /** Mode C. */
    public static int MODE_C = 2;

    /** Content encodings of an HTTP response. */
    public static int GZIP = MODE_A;

    public static int DEFLATE = MODE_B;
    
}
