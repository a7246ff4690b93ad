/*
 * Pairs an integer code with an optional Class; ZERO, ONE and TWO are shared instances with codes
 * 0, 1 and 2 and no type.
 */
package GardeZa;

/**
 * A numeric code paired with an optional type.
 */

public class KindCode {
    public static final int CODE_ZERO = 0;
    public static final int CODE_ONE = 1;
    public static final int CODE_TWO = 2;
    public static KindCode ZERO = new KindCode(CODE_ZERO, null);
    public static KindCode ONE = new KindCode(CODE_ONE, null);
    public static KindCode TWO = new KindCode(CODE_TWO, null);
    
    public final int code;
    public final Class type;
    
    public KindCode(int c, Class t) {
        code = c;
        type = t;
    }
}
