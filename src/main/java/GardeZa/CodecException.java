/*
 * Exception that carries an integer code next to its message; getCode returns the code, and
 * codeToByte maps a code to a byte value.
 */
package GardeZa;

public class CodecException extends Exception
{
    public static final int ERR_CODE_0 = 0;
    public static final int ERR_CODE_1 = 1;
    public static final int ERR_CODE_2 = 2;
    public static final int ERR_CODE_3 = 3;
    public static final int ERR_CODE_4 = 4;
    public static final int ERR_CODE_10 = 10;
    public static final int ERR_CODE_11 = 11;
    public static final int ERR_CODE_13 = 13;
    public static final int ERR_CODE_14 = 14;
    public static final int ERR_CODE_15 = 15;
    public static final int ERR_CODE_16 = 16;
    public static final int ERR_CODE_17 = 17;
    public static final int ERR_CODE_19 = 19;
    public static final int ERR_CODE_20 = 20;
    /**
     * Set once by the constructor and never changed.
     */
    private int code;

    public CodecException(int argCautionCode,String argMessage)
    {
        super(argMessage);
        code = argCautionCode;
    }

    /**
     * Returns the code given to the constructor.
     */
    public int getCode()
    {
        return code;
    }

    /**
     * Maps ERR_CODE_3 to 14, and ERR_CODE_1 and ERR_CODE_2 to 16; ERR_CODE_0 and every other code,
     * such as ERR_CODE_10, give 20.
     */
    public static byte codeToByte(int codeError)
    {
        switch(codeError)
        {
        case ERR_CODE_0: 
            return 20;
        case ERR_CODE_3: 
            return 14;
        case ERR_CODE_1: 
            return 16;
        case ERR_CODE_2: 
            return 16;
        default: 
            return 20;
        }
    }
}
